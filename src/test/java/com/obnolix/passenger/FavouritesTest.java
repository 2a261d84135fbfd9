/*
 * Robolectric tests that drive the passenger app's favourite places and paths end to end and check
 * each result in three places: the screen's views, the application's cached lists, and the
 * server's own list replies read through Host.post. Every test starts on a new install through the
 * rule, reaches the map through Host helpers, and moves from screen to screen with Host.next,
 * which starts whatever activity the app last launched. returnTo brings an earlier screen back
 * once a later one finishes. Points are kept as "lat,lng" strings with four decimals, the same
 * form camera() produces, so a saved place and the map's camera can be compared as strings.
 * Private helpers seed favourites on the server only, log in by SMS code, pin points on the
 * chooser maps and read the launcher shortcut broadcasts.
 */
package com.obnolix.passenger;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.mukesh.OtpView;
import com.obnolix.passenger.DataUtils.Choosed_place;
import com.obnolix.passenger.DataUtils.Passenger;
import com.obnolix.passenger.custom.InsertPlaceCustomDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import standin.server.TaxiServer;

import static com.obnolix.passenger.DrawerScreensTest.menu;
import static com.obnolix.passenger.DrawerScreensTest.returnTo;
import static com.obnolix.passenger.DrawerScreensTest.row;
import static com.obnolix.passenger.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Favourite places and paths (J38): the drawer's list, the map's quick strip, adding, deleting, shortcuts. */
@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {

    /**
     * Four decimals, so these compare equal to camera()'s "%.4f,%.4f" output; pinAt also splits
     * them at the comma into two doubles.
     */
    private static final String VANAK = "35.7575,51.4107";
    private static final String TAJRISH = "35.8041,51.4331";

    /**
     * Before each test the statics, preferences and server state are reset; after it the push
     * service is stopped and its threads joined, so no test sees another's data.
     */
    @Rule
    public final TestRule freshInstall = Host.freshInstallForEachTest();

    /** J38: a place is added on the map chooser, kept by server and phone, and chosen: the camera goes there. */
    @Test
    public void placeIsAddedAndChosen() throws Exception {
        String tel = "09120800201";
        MapActivity map = Host.toMap(tel);
        // Drawer item 4 opens the favourites screen, as the cast shows. On a new account both
        // lists start empty, so both empty views must be visible.
        PathPlacesActivity favourites = (PathPlacesActivity) menu(map, 4);
        assertEquals(View.VISIBLE, favourites.findViewById(R.id.placeEmptyView).getVisibility());
        assertEquals(View.VISIBLE, favourites.findViewById(R.id.pathEmptyView).getVisibility());

        favourites.findViewById(R.id.insertPlace).performClick();
        ChoosePlaceActivity choose = (ChoosePlaceActivity) Host.next();
        // pinAt waits for a valid address before it confirms the pin, and that confirmation is
        // what opens the title dialog read on the next line.
        pinAt(choose, VANAK);
        Dialog insert = ShadowDialog.getLatestDialog();
        ((EditText) insert.findViewById(R.id.titleEt)).setText("Home");
        insert.findViewById(R.id.insertBtn).performClick();
        // The chooser finishes only after the save completes, so waiting here covers the server
        // round trip; returnTo then resumes favourites so its list is reloaded.
        Host.until(choose::isFinishing);
        returnTo(favourites, choose);

        RecyclerView places = favourites.findViewById(R.id.placeRecyclerView);
        assertEquals(1, places.getAdapter().getItemCount());
        assertEquals(View.GONE, favourites.findViewById(R.id.placeEmptyView).getVisibility());
        // The server's list is read over HTTP with the stored password, apart from the app's
        // cache; the id check below ties the phone's cached entry to that server record.
        JSONObject saved = new JSONArray(Host.post("favorites/places/list/", "tel", tel, "password", SharedPreferencesManager.readPass())).getJSONObject(0);
        assertEquals("Home", saved.getString("title"));
        assertEquals(VANAK, saved.getString("latlng"));
        List<Choosed_place> stored = app().getPlacesList();
        assertEquals(saved.getLong("id"), stored.get(0).getId());

        // Tapping the row's card sends the place back to the map. The camera reaches Vanak only
        // after it has panned, so until polls instead of asserting at once.
        row(places, 0).findViewById(R.id.placeRowCardview).performClick();
        returnTo(map, favourites);
        Host.until(() -> VANAK.equals(camera(map)));
        assertEquals(View.VISIBLE, map.findViewById(R.id.pathesView).getVisibility());
    }

    /** J38: an address reply that comes while the map is already panning elsewhere neither names nor allows a pin there. */
    @Test
    public void lateAddressReplyIsDropped() throws Exception {
        PathPlacesActivity favourites = (PathPlacesActivity) menu(Host.toMap("09120800207"), 4);
        favourites.findViewById(R.id.insertPlace).performClick();
        ChoosePlaceActivity choose = (ChoosePlaceActivity) Host.next();
        // googleMap is set once the chooser's map is ready; settle lets the first camera events
        // run out, so that the move below is the one that asks for an address.
        Host.until(() -> ReflectionHelpers.getField(choose, "googleMap") != null);
        Host.settle(500);
        // The camera is moved directly rather than through Host.pan, because pan's settle would
        // idle the looper and deliver the address reply too early.
        ReflectionHelpers.<GoogleMap>getField(choose, "googleMap").moveCamera(CameraUpdateFactory.newLatLng(new LatLng(35.7575, 51.4107)));
        // one task at a time, up to Vanak's request: a fast reply must not be taken in the same idle
        while (!choose.getString(R.string.please_wait).equals(text(choose, R.id.addressTxt)))
            shadowOf(Looper.getMainLooper()).runOneTask();
        // Vanak's address reply waits on the main looper while the camera moves on
        for (long end = System.currentTimeMillis() + 20000; shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end; )
            Thread.sleep(10);
        // The camera now goes elsewhere while Vanak's reply is still queued; the idle that follows
        // delivers that reply after the move, so the chooser must ignore it.
        choose.onCameraChange(new CameraPosition(new LatLng(35.9, 51.9), 15));
        shadowOf(Looper.getMainLooper()).idle();

        // The address text still reads please_wait, so the late reply was not shown; pressing
        // select then sets no marker, because no address is valid for the new centre.
        assertEquals(choose.getString(R.string.please_wait), text(choose, R.id.addressTxt));
        choose.findViewById(R.id.selectMarkerButton).performClick();
        assertNull(ReflectionHelpers.getField(choose, "placeMarker"));
    }

    /** J38: after a failed save, pressing insert (not retry) with no title still asks for one. */
    @Test
    public void titlePromptShowsAfterAFailedSave() throws Exception {
        PathPlacesActivity favourites = (PathPlacesActivity) menu(Host.toMap("09120800208"), 4);
        favourites.findViewById(R.id.insertPlace).performClick();
        ChoosePlaceActivity choose = (ChoosePlaceActivity) Host.next();
        pinAt(choose, VANAK);
        InsertPlaceCustomDialog insert = (InsertPlaceCustomDialog) ShadowDialog.getLatestDialog();
        // Runs the dialog's handling of a save that got a null reply, with title "Home". The title
        // field itself was never filled, so pressing insert has no title to send.
        insert.getNullHttpResponse("Home");
        insert.findViewById(R.id.insertBtn).performClick();
        String prompt = choose.getString(R.string.enter_place_title);
        // runUntil advances the clock in 50 ms steps, in case the prompt appears after a delay or
        // an animation. The search runs in the dialog's own window, since a dialog's views are not
        // under the activity's decor view.
        Host.runUntil(() -> Host.viewWithText(insert.getWindow().getDecorView(), prompt) != null);
    }

    /** J38: a path is added on the map chooser, and chosen reversed: the route runs the other way. */
    @Test
    public void pathIsAddedAndChosenReversed() throws Exception {
        String tel = "09120800202";
        MapActivity map = Host.toMap(tel);
        PathPlacesActivity favourites = (PathPlacesActivity) menu(map, 4);
        ((ViewPager) favourites.findViewById(R.id.viewpager)).setCurrentItem(1);
        favourites.findViewById(R.id.insertPath).performClick();
        ChoosePathActivity choose = (ChoosePathActivity) Host.next();
        // The first pin becomes the source and the second the destination, as the src and dst
        // checks on the server record show.
        pinAt(choose, VANAK);
        pinAt(choose, TAJRISH);
        Dialog insert = ShadowDialog.getLatestDialog();
        ((EditText) insert.findViewById(R.id.titleEt)).setText("To work");
        insert.findViewById(R.id.insertBtn).performClick();
        Host.until(choose::isFinishing);
        returnTo(favourites, choose);

        JSONObject saved = new JSONArray(Host.post("favorites/path/list/", "tel", tel, "password", SharedPreferencesManager.readPass())).getJSONObject(0);
        assertEquals(VANAK, saved.getString("src"));
        assertEquals(TAJRISH, saved.getString("dst"));
        assertEquals(saved.getLong("id"), app().getTransitList().get(0).getId());
        RecyclerView paths = favourites.findViewById(R.id.pathRecyclerView);
        assertEquals("To work", text(row(paths, 0), R.id.pathTitleTxt));

        // Reverse asks for confirmation in a dialog; after agreeing, the route starts at Tajrish
        // and ends at Vanak.
        row(paths, 0).findViewById(R.id.reverseBtn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.agreeBtn).performClick();
        returnTo(map, favourites);
        // form1Fragment appears once the map has taken the route; only then are the TTransitInfo
        // statics checked.
        Host.until(() -> map.getSupportFragmentManager().findFragmentByTag("form1Fragment") != null);
        assertEquals(TAJRISH, Passenger.TTransitInfo.srcCoord);
        assertEquals(VANAK, Passenger.TTransitInfo.dstCoord);
    }

    /** J38 (with J06): favourites downloaded at the code login fill the map's strip; a place moves the camera, a path makes the route. */
    @Test
    public void quickStripChoosesPlaceAndPath() throws Exception {
        String tel = "09120800203";
        // These favourites exist on the server only; codeLogin is what downloads them, so the
        // strip is filled even though the app never added any itself.
        favourites(tel);
        MapActivity map = codeLogin(tel);
        RecyclerView strip = map.findViewById(R.id.pathAndPlRecy);
        // The strip holds the path in row 0 ("To work") and the place "Work", at Tajrish, in row
        // 1.
        assertEquals(2, strip.getAdapter().getItemCount());
        assertEquals("To work", text(row(strip, 0), R.id.addressTitleTxt));

        row(strip, 1).performClick();
        Host.until(() -> TAJRISH.equals(camera(map)));

        // A path, like a reversed one, asks for agreement first; unreversed, the route runs from
        // Vanak to Tajrish.
        row(strip, 0).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.agreeBtn).performClick();
        Host.until(() -> map.getSupportFragmentManager().findFragmentByTag("form1Fragment") != null);
        assertEquals(VANAK, Passenger.TTransitInfo.srcCoord);
        assertEquals(TAJRISH, Passenger.TTransitInfo.dstCoord);
    }

    /** J38: deleting a place and a path asks, removes them on the server and the phone, and leaves the empty views. */
    @Test
    public void placeAndPathAreDeleted() throws Exception {
        String tel = "09120800204";
        favourites(tel);
        PathPlacesActivity favourites = (PathPlacesActivity) menu(codeLogin(tel), 4);
        RecyclerView places = favourites.findViewById(R.id.placeRecyclerView);
        // The single place's delete asks in a dialog. Waiting for that dialog to close lets the
        // delete finish before the adapter, the cache and the server are checked.
        row(places, 0).findViewById(R.id.delBtn).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        ask.findViewById(R.id.agreeBtn).performClick();
        Host.until(() -> !ask.isShowing());
        assertEquals(0, places.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, favourites.findViewById(R.id.placeEmptyView).getVisibility());
        assertTrue(app().getPlacesList().isEmpty());
        assertEquals(0, new JSONArray(Host.post("favorites/places/list/", "tel", tel, "password", SharedPreferencesManager.readPass())).length());

        ((ViewPager) favourites.findViewById(R.id.viewpager)).setCurrentItem(1);
        RecyclerView paths = favourites.findViewById(R.id.pathRecyclerView);
        row(paths, 0).findViewById(R.id.delBtn).performClick();
        Dialog askPath = ShadowDialog.getLatestDialog();
        askPath.findViewById(R.id.agreeBtn).performClick();
        Host.until(() -> !askPath.isShowing());
        assertEquals(View.VISIBLE, favourites.findViewById(R.id.pathEmptyView).getVisibility());
        assertTrue(app().getTransitList().isEmpty());
        assertEquals(0, new JSONArray(Host.post("favorites/path/list/", "tel", tel, "password", SharedPreferencesManager.readPass())).length());
    }

    /** J38: while a driver has the trip, a path can be neither shown nor reversed. */
    @Test
    public void pathIsRefusedDuringATrip() throws Exception {
        String tel = "09120800205";
        favourites(tel);
        codeLogin(tel);
        // The trip is called and accepted on the server directly; openMap then shows the map with
        // that trip restored, so driverId is positive.
        Host.callNewTaxi(tel, VANAK, TAJRISH, "Vanak", "Tajrish");
        TaxiServer.accept(tel);
        MapActivity map = DrawerScreensTest.openMap();
        assertTrue(Passenger.TTransitInfo.driverId > 0);
        PathPlacesActivity favourites = (PathPlacesActivity) menu(map, 4);
        ((ViewPager) favourites.findViewById(R.id.viewpager)).setCurrentItem(1);
        RecyclerView paths = favourites.findViewById(R.id.pathRecyclerView);
        // The latest dialog is kept so the identity check below can show that reverse opened no
        // new one.
        Dialog before = ShadowDialog.getLatestDialog();
        row(paths, 0).findViewById(R.id.pathRowCardview).performClick();
        assertEquals(favourites.getString(R.string.you_in_transit), ShadowToast.getTextOfLatestToast());
        // Clearing the toasts keeps the second check from passing on the first toast.
        ShadowToast.reset();
        row(paths, 0).findViewById(R.id.reverseBtn).performClick();
        assertEquals(favourites.getString(R.string.you_in_transit), ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog() == before);
        // A refused path leaves the favourites screen open rather than returning to the map.
        assertFalse(favourites.isFinishing());
    }

    /** J38 with J14: a launcher shortcut of a place or a path opens the app on that route. */
    @Test
    public void shortcutsOpenTheirRoute() throws Exception {
        String tel = "09120800206";
        favourites(tel);
        PathPlacesActivity favourites = (PathPlacesActivity) menu(codeLogin(tel), 4);
        // The place's shortcut is named by the go_to_place text followed by its title, and it
        // carries only an end point.
        row(favourites.<RecyclerView>findViewById(R.id.placeRecyclerView), 0).findViewById(R.id.shortCutBtn).performClick();
        Intent place = launch(shortcut(favourites.getString(R.string.go_to_place) + " Work"));
        assertEquals(TAJRISH, place.getStringExtra("endPosStr"));
        assertFalse(place.hasExtra("startPosStr"));

        ((ViewPager) favourites.findViewById(R.id.viewpager)).setCurrentItem(1);
        row(favourites.<RecyclerView>findViewById(R.id.pathRecyclerView), 0).findViewById(R.id.shortCutBtn).performClick();
        Intent path = launch(shortcut("To work"));
        assertEquals(VANAK, path.getStringExtra("startPosStr"));
        assertEquals(TAJRISH, path.getStringExtra("endPosStr"));
    }

    /** The shortcut intent of the last INSTALL_SHORTCUT broadcast, checked by its name. */
    private static Intent shortcut(String name) {
        // getBroadcastIntents lists every broadcast sent so far, in order. Only the last one is
        // taken, so this must be called straight after the click that sent it.
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent install = sent.get(sent.size() - 1);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", install.getAction());
        assertEquals(name, install.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        // The intent the launcher would start when the shortcut is tapped.
        return install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
    }

    /** Starts the shortcut's intent as the launcher does (an intent without an action gets ACTION_VIEW); returns the intent the map screen gets. */
    private static Intent launch(Intent shortcut) {
        // Without an action the intent would reach SplashActivity differently from a launcher
        // start, so ACTION_VIEW is set as the launcher does.
        if (shortcut.getAction() == null)
            shortcut.setAction(Intent.ACTION_VIEW);
        // Splash is started with the shortcut's intent, and the next activity must be the map.
        // Returning its intent shows which extras splash passed on.
        Host.start(SplashActivity.class, shortcut);
        Activity next = Host.next();
        assertTrue(next instanceof MapActivity);
        return next.getIntent();
    }

    /** A signed-up passenger with a saved place "Work" at Tajrish and a saved path "To work", kept on the server only. */
    private static void favourites(String tel) throws Exception {
        // The password goes only into the two server calls; the app stores nothing, so it has no
        // favourites until it logs in.
        String pass = Host.signUp(tel, "Sara", "Karimi");
        Host.addFavouritePlace(tel, pass, TAJRISH, "Tajrish Sq.", "Work");
        Host.addFavouritePath(tel, pass, VANAK, TAJRISH, "Vanak", "Tajrish", "To work");
    }

    /** J05-J06 on a new install: the number, the code from the SMS, then the map. */
    private static MapActivity codeLogin(String tel) {
        // A new install has no stored credentials, so splash leads to the login screen.
        Host.start(SplashActivity.class, null);
        Login login = (Login) Host.next();
        ((EditText) login.findViewById(R.id.mobileEt)).setText(tel);
        login.findViewById(R.id.getCodeBtn).performClick();
        VerificationActivity verification = (VerificationActivity) Host.next();
        ((OtpView) verification.findViewById(R.id.otp_view)).setText(TaxiServer.lastCode(tel));
        assertTrue(Host.next() instanceof SplashActivity);
        return DrawerScreensTest.mapShown((MapActivity) Host.next());
    }

    /** Once the chooser's map is ready, pins the point ("lat,lng") on it as Host.pinAt does. */
    private static void pinAt(Activity chooser, String latlng) {
        // Waiting for googleMap in particular means Host.pinAt takes its Google branch.
        Host.until(() -> ReflectionHelpers.getField(chooser, "googleMap") != null);
        // For example, "35.7575,51.4107" splits into "35.7575" and "51.4107", parsed as 35.7575
        // and 51.4107.
        String[] point = latlng.split(",");
        Host.pinAt(chooser, Double.parseDouble(point[0]), Double.parseDouble(point[1]));
    }

    /**
     * Formats the camera target with Locale.ROOT, so the decimal separator is always a dot
     * whatever the default locale; for example, a target of 35.80412, 51.43309 gives
     * "35.8041,51.4331".
     */
    private static String camera(MapActivity map) {
        LatLng target = ReflectionHelpers.<GoogleMap>getField(map, "googleMap").getCameraPosition().target;
        return String.format(java.util.Locale.ROOT, "%.4f,%.4f", target.latitude, target.longitude);
    }

    /**
     * Casts the application to the app's own class, whose getPlacesList and getTransitList hold
     * the favourites cached on the phone.
     */
    private static ObnolixApplication app() {
        return (ObnolixApplication) RuntimeEnvironment.getApplication();
    }
}
