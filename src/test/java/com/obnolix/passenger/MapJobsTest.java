/*
 * Exercises MapActivity's pin steps, place search, view links, nearby taxis, display options and
 * drawer under Robolectric, with TaxiServer answering the app's requests. Tests reach the map
 * through map(tel), move the camera and set pins with Host.pan and Host.pinAt, and feed location
 * fixes through fix. They read the activity's private fields (googleMap, mapirMap, srcMarker,
 * dstMarker, taxiList, sheetBehavior) by reflection. The screen's choices land in the static
 * Passenger.TTransitInfo fields, which the assertions read directly. The static helpers at the end
 * turn those fields into comparable values: camera target, marker list, icon source, style JSON
 * and raw resource text.
 */
package com.obnolix.passenger;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.obnolix.passenger.DataUtils.Passenger;
import com.obnolix.passenger.DataUtils.TaxiObject;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.List;

import standin.server.TaxiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The map screen's jobs J12-J14, J21, J44 and its drawer, on both map stand-ins, with the stand-in server answering. */
@RunWith(RobolectricTestRunner.class)
public class MapJobsTest {

    /**
     * Latitude at index 0 and longitude at index 1 of the two points the server geocodes as Vanak
     * Square and Tajrish Square.
     */
    static final double[] VANAK = {35.7574, 51.4100};
    static final double[] TAJRISH = {35.8040, 51.4336};

    /**
     * Each test gets a fresh install through Host.
     */
    @Rule
    public final TestRule freshInstall = Host.freshInstallForEachTest();

    /** J12: the centre pin is geocoded where the map rests; source, then destination; Form1 prices the route. */
    @Test
    public void sourceThenDestinationOpensForm1() throws Exception {
        MapActivity map = map("09120600001");
        TextView button = map.findViewById(R.id.selectMarkerButton);
        // Before any pin, the button asks the passenger to confirm the source.
        assertEquals(map.getString(R.string.verify_src), button.getText().toString());

        Host.pinAt(map, VANAK[0], VANAK[1]);
        assertEquals("Vanak Square", Passenger.TTransitInfo.srcTitle);
        // The coordinate is stored as "lat,lng" text with trailing zeros dropped: 51.4100 becomes
        // 51.41.
        assertEquals("35.7574,51.41", Passenger.TTransitInfo.srcCoord);
        // Once the source is set, the same button asks for the destination.
        assertEquals(map.getString(R.string.verify_dst), button.getText().toString());
        assertNotNull(ReflectionHelpers.getField(map, "srcMarker"));

        Host.pinAt(map, TAJRISH[0], TAJRISH[1]);
        assertEquals("Tajrish Square", Passenger.TTransitInfo.dstTitle);
        assertTrue(markers(map).contains(ReflectionHelpers.getField(map, "srcMarker")));
        assertTrue(markers(map).contains(ReflectionHelpers.getField(map, "dstMarker")));
        // The second pin expands the bottom sheet and shows the price text; runUntil keeps going
        // until both hold, and the centre pin image is then hidden.
        Host.runUntil(() -> sheet(map).getState() == BottomSheetBehavior.STATE_EXPANDED && shown(map, R.id.dingP_PriceTxt));
        assertTrue(map.getSupportFragmentManager().findFragmentByTag("form1Fragment").isVisible());
        assertEquals(View.INVISIBLE, map.findViewById(R.id.centerImg).getVisibility());
    }

    /** J12 on the ir.map stand-in (login map_index 1): the same steps; back undoes them on this map too; day/night (J44) switches its taxi icons. */
    @Test
    public void irMapCarriesThePinSteps() throws Exception {
        String tel = "09120600002";
        Host.loggedIn(tel);
        // map_index 1 on the server's passenger record makes the splash open MapActivity on the
        // ir.map view instead of the Google map.
        TaxiServer.setPassenger(tel, "map_index", "1");
        Host.start(SplashActivity.class, null);
        MapActivity map = (MapActivity) Host.next();
        Host.until(() -> ReflectionHelpers.getField(map, "mapirMap") != null);
        Host.dismissIntros(map);
        // Gives the screen time to settle after its intros are dismissed.
        Host.runFor(2500);
        // On the ir.map path no Google map is kept, and the Google map fragment's view is GONE.
        assertNull(ReflectionHelpers.getField(map, "googleMap"));
        assertEquals(View.GONE, map.getSupportFragmentManager().findFragmentById(R.id.map).getView().getVisibility());
        List<TaxiObject> taxis = ReflectionHelpers.getField(map, "taxiList");
        Host.until(() -> !taxis.isEmpty());
        // Toggling day/night must restyle the ir.map taxi markers: the icon bitmap comes from a
        // drawable/light_ resource exactly when isNight is true after the click.
        Host.viewWithText(map, map.getString(R.string.day_night_str)).performClick();
        Object bitmap = ReflectionHelpers.getField(ReflectionHelpers.getField(taxis.get(0).getMarkerIr(), "icon"), "bitmap");
        assertEquals(ReflectionHelpers.getField(map, "isNight"), shadowOf((Bitmap) bitmap).getDescription().contains("drawable/light_"));

        Host.pinAt(map, VANAK[0], VANAK[1]);
        assertEquals("Vanak Square", Passenger.TTransitInfo.srcTitle);
        Host.pinAt(map, TAJRISH[0], TAJRISH[1]);
        assertEquals("Tajrish Square", Passenger.TTransitInfo.dstTitle);
        // ir.map pins are kept in mapirMap's own markers list, not in googleMap's.
        List<?> pins = ReflectionHelpers.getField(ReflectionHelpers.getField(map, "mapirMap"), "markers");
        assertTrue(pins.contains(ReflectionHelpers.getField(map, "srcMarkerIr")));
        assertTrue(pins.contains(ReflectionHelpers.getField(map, "dstMarkerIr")));
        Host.runUntil(() -> sheet(map).getState() == BottomSheetBehavior.STATE_EXPANDED && shown(map, R.id.dingP_PriceTxt));
        Host.dismissIntros(map);

        // The first back lifts the destination pin and clears dstCoord; the second lifts the
        // source and clears srcCoord.
        map.onBackPressed();
        Host.runUntil(() -> ReflectionHelpers.getField(map, "dstMarkerIr") == null);
        assertNull(Passenger.TTransitInfo.dstCoord);
        map.onBackPressed();
        assertNull(ReflectionHelpers.getField(map, "srcMarkerIr"));
        assertNull(Passenger.TTransitInfo.srcCoord);
    }

    /** J44: a fix that comes before the Google map is ready leaves the screen up. */
    @Test
    public void fixBeforeTheMapIsReady() throws Exception {
        Host.loggedIn("09120600010");
        Host.start(SplashActivity.class, null);
        // Builds the map screen from the splash's started intent and runs only create, so the fix
        // below arrives before the map is ready.
        MapActivity map = Robolectric.buildActivity(MapActivity.class, Host.nextStartedActivity()).create().get();
        fix(map, 35.7003, 51.4200);
        // Even so, the screen gets a googleMap and stays up.
        assertNotNull(ReflectionHelpers.getField(map, "googleMap"));
        assertFalse(map.isFinishing());
    }

    /** J12: a point the geocoder marks index -1 (outside the service area) takes no pin; a served one does. */
    @Test
    public void pointOutsideTheServiceAreaTakesNoPin() throws Exception {
        MapActivity map = map("09120600003");
        // This point lies outside the service area; once the address text says so, pressing the
        // button sets no source marker and no srcCoord.
        Host.pan(map, 36.3500, 51.4000);
        Host.until(() -> address(map).equals("Outside the service area"));
        map.findViewById(R.id.selectMarkerButton).performClick();
        assertNull(ReflectionHelpers.getField(map, "srcMarker"));
        assertNull(Passenger.TTransitInfo.srcCoord);

        // A served point afterwards still takes the source pin, so the refusal leaves nothing
        // behind.
        Host.pinAt(map, VANAK[0], VANAK[1]);
        assertNotNull(ReflectionHelpers.getField(map, "srcMarker"));
    }

    /** J12: back closes Form1 and lifts the destination, then the source, then warns, then leaves. */
    @Test
    public void backUndoesOneStepAtATime() throws Exception {
        MapActivity map = map("09120600004");
        Host.pinAt(map, VANAK[0], VANAK[1]);
        Host.pinAt(map, TAJRISH[0], TAJRISH[1]);
        Host.runUntil(() -> sheet(map).getState() == BottomSheetBehavior.STATE_EXPANDED && shown(map, R.id.dingP_PriceTxt));
        Host.dismissIntros(map);
        TextView button = map.findViewById(R.id.selectMarkerButton);

        // The first back removes the destination marker, collapses the sheet, clears dstCoord and
        // restores the destination prompt, while the camera stays on Tajrish.
        map.onBackPressed();
        Host.runUntil(() -> ReflectionHelpers.getField(map, "dstMarker") == null);
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheet(map).getState());
        assertNull(Passenger.TTransitInfo.dstCoord);
        assertEquals(map.getString(R.string.verify_dst), button.getText().toString());
        assertEquals(TAJRISH[0], camera(map).latitude, 1e-6);

        // Kept so the next step can check that this marker has left the map's list.
        Marker source = ReflectionHelpers.getField(map, "srcMarker");
        map.onBackPressed();
        assertNull(ReflectionHelpers.getField(map, "srcMarker"));
        assertFalse(markers(map).contains(source));
        assertNull(Passenger.TTransitInfo.srcCoord);
        assertEquals(map.getString(R.string.verify_src), button.getText().toString());

        // With no pins left, the first back only toasts the exit warning; the second back finishes
        // the screen.
        map.onBackPressed();
        assertEquals(map.getString(R.string.exit_alert_str), ShadowToast.getTextOfLatestToast());
        assertFalse(map.isFinishing());
        map.onBackPressed();
        assertTrue(map.isFinishing());
    }

    /** J13: a search on places_api.php lists places; the picked row's latLng comes back and the camera goes there. */
    @Test
    public void searchedPlaceMovesTheCamera() throws Exception {
        MapActivity map = map("09120600005");
        map.findViewById(R.id.searchView).performClick();
        SearchAddressActivity search = (SearchAddressActivity) Host.next();
        ((EditText) search.findViewById(R.id.searchEt)).setText("tajrish");
        RecyclerView rows = search.findViewById(R.id.recyclerView);
        Host.runUntil(() -> rows.getChildCount() > 0);
        View row = rows.getChildAt(0);
        assertEquals("Tajrish Square", Host.text(row, R.id.firstAddressTxt));
        assertEquals("Shariati St., District 1", Host.text(row, R.id.secondAddressTxt));
        row.findViewById(R.id.searchRowLayout).performClick();
        assertTrue(search.isFinishing());
        Intent result = shadowOf(search).getResultIntent();
        // The result carries latLng as "lat,lng" text: 35.8040 becomes 35.804.
        assertEquals("35.804,51.4336", result.getStringExtra("latLng"));

        // The result is handed back to the map against the search screen's intent; the camera then
        // moves and the address resolves to Tajrish Square.
        shadowOf(map).receiveResult(search.getIntent(), Activity.RESULT_OK, result);
        Host.until(() -> address(map).equals("Tajrish Square"));
        assertEquals(TAJRISH[0], camera(map).latitude, 1e-6);
        assertEquals(TAJRISH[1], camera(map).longitude, 1e-6);
    }

    /** J14: a view link with src and dst reaches the map with both pins and Form1; with dst alone the fix is the source. */
    @Test
    public void linkedRouteArrivesWithBothPins() throws Exception {
        Host.loggedIn("09120600006");
        Host.start(SplashActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("waze://?src=35.7574,51.41&dst=35.804,51.4336")));
        MapActivity map = (MapActivity) Host.next();
        Host.runUntil(() -> ReflectionHelpers.getField(map, "dstMarker") != null);
        assertNotNull(ReflectionHelpers.getField(map, "srcMarker"));
        assertEquals("Vanak Square", Passenger.TTransitInfo.srcTitle);
        assertEquals("Tajrish Square", Passenger.TTransitInfo.dstTitle);
        Host.runUntil(() -> shown(map, R.id.dingP_PriceTxt));

        // With an empty src, the next location fix becomes the source: the fix at 35.7117,51.4066
        // turns into srcCoord and is geocoded as Vali-Asr Square.
        Host.start(SplashActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("waze://?src=&dst=35.804,51.4336")));
        MapActivity dstOnly = (MapActivity) Host.next();
        // The wait for googleMap comes before the fix, so the fix lands on a ready map.
        Host.until(() -> ReflectionHelpers.getField(dstOnly, "googleMap") != null);
        fix(dstOnly, 35.7117, 51.4066);
        Host.runUntil(() -> ReflectionHelpers.getField(dstOnly, "dstMarker") != null);
        assertEquals("35.7117,51.4066", Passenger.TTransitInfo.srcCoord);
        assertEquals("Vali-Asr Square", Passenger.TTransitInfo.srcTitle);
        assertEquals("Tajrish Square", Passenger.TTransitInfo.dstTitle);
    }

    /** J21: get/taxisList around the resting map gives the server's free taxis, one marker each, icon by class. */
    @Test
    public void nearbyTaxisAreDrawnByClass() throws Exception {
        String tel = "09120600007";
        MapActivity map = map(tel);
        Host.pan(map, 35.7100, 51.4050);
        // Asks the server directly with the resting centre 35.71,51.405 and the same taxi query
        // fields, which gives the reference list the map must match.
        JSONArray served = new JSONArray(Host.post("get/taxisList/", "tel", tel, "password", SharedPreferencesManager.readPass(),
                "location", "35.71,51.405", "car_mode", "0", "status", "0", "action", "gettaxislist"));
        List<TaxiObject> taxis = ReflectionHelpers.getField(map, "taxiList");
        // Builds "id id ... " with a trailing space, the format ids() produces, so the two strings
        // are equal only when the members and their order match.
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < served.length(); i++) {
            ids.append(served.getJSONObject(i).getInt("id")).append(' ');
        }
        // The map must hold exactly one marker per served taxi at this point, besides the ids
        // matching.
        Host.runUntil(() -> ids.toString().equals(ids(taxis)) && markers(map).size() == served.length());
        for (int i = 0; i < served.length(); i++) {
            TaxiObject taxi = taxis.get(i);
            assertTrue(markers(map).contains(taxi.getMarker()));
            // service_type 1, 2 and 3 pick purple, red and gold; for example, type 2 needs a
            // drawable/red source, and a value outside 1..3 throws ArrayIndexOutOfBoundsException.
            String icon = new String[]{"purple", "red", "gold"}[served.getJSONObject(i).getInt("service_type") - 1];
            assertTrue(icon(taxi.getMarker()).contains("drawable/" + icon));
        }
    }

    /** J44: day/night switches the map style and the taxi icons; traffic toggles; my location re-centres on the next fix. */
    @Test
    public void mapDisplayOptions() throws Exception {
        MapActivity map = map("09120600008");
        GoogleMap google = ReflectionHelpers.getField(map, "googleMap");
        Host.pan(map, 35.7100, 51.4050);
        List<TaxiObject> taxis = ReflectionHelpers.getField(map, "taxiList");
        Host.until(() -> !taxis.isEmpty());
        // The starting mode is read from isNight rather than fixed; both the style JSON and the
        // light_ icons must agree with it.
        boolean night = ReflectionHelpers.getField(map, "isNight");
        assertEquals(raw(night ? R.raw.night : R.raw.daystyle), style(google));
        assertEquals(night, icon(taxis.get(0).getMarker()).contains("drawable/light_"));

        // One click flips both the map style and the taxi icons.
        Host.viewWithText(map, map.getString(R.string.day_night_str)).performClick();
        assertEquals(raw(night ? R.raw.daystyle : R.raw.night), style(google));
        assertEquals(!night, icon(taxis.get(0).getMarker()).contains("drawable/light_"));

        // Traffic turns on with the first click and off with the second.
        Host.viewWithText(map, map.getString(R.string.traffic_str)).performClick();
        assertTrue((Boolean) ReflectionHelpers.getField(google, "trafficEnabled"));
        Host.viewWithText(map, map.getString(R.string.traffic_str)).performClick();
        assertFalse((Boolean) ReflectionHelpers.getField(google, "trafficEnabled"));

        // After a pin, a fix must leave the camera where it was; only after my location is clicked
        // does the next fix re-centre it.
        Host.pinAt(map, VANAK[0], VANAK[1]);
        LatLng aimed = camera(map);
        fix(map, 35.7003, 51.4200);
        assertEquals(aimed, camera(map));
        Host.viewWithText(map, map.getString(R.string.my_location_str)).performClick();
        fix(map, 35.7003, 51.4200);
        assertEquals(35.7003, camera(map).latitude, 1e-6);
        assertEquals(51.4200, camera(map).longitude, 1e-6);
    }

    /**
     * The drawer: the header and each row open the screen MapActivity's click handler names. The
     * information and support rows (DrawerScreensTest) and logout (AccountTest) are driven there.
     */
    @Test
    public void drawerRowsOpenTheirScreens() throws Exception {
        MapActivity map = map("09120600009");
        map.findViewById(R.id.menuImage).performClick();
        Host.runFor(500);
        ListView menu = map.findViewById(R.id.menu_list);
        // The three arrays line up by index: drawer position, expected screen, expected request
        // code; -1 is the code recorded for a screen started without a request code.
        int[] positions = {0, 1, 2, 3, 4, 5, 6, 8, 10};
        Class<?>[] screens = {PassengerProfileActivity.class, FinanceActivity.class, ReservesActivity.class,
                TravelListActivity.class, PathPlacesActivity.class, InvitePeopleActivity.class, OfferActivity.class,
                MessagesListActivity.class, SettingPassengerActivity.class};
        int[] requestCodes = {6000, 5000, -1, -1, 4000, -1, -1, -1, -1};
        for (int i = 0; i < positions.length; i++) {
            int position = positions[i];
            menu.performItemClick(menu.getChildAt(position), position, menu.getItemIdAtPosition(position));
            // Each call consumes one started intent, so each row's click is checked only against
            // the screen it opened.
            ShadowActivity.IntentForResult started = shadowOf(map).getNextStartedActivityForResult();
            assertEquals(screens[i].getName(), started.intent.getComponent().getClassName());
            assertEquals(requestCodes[i], started.requestCode);
            // Position 4, PathPlacesActivity, also gets the map's mapCenter string as an extra.
            if (position == 4) {
                assertEquals(ReflectionHelpers.getField(map, "mapCenter"), started.intent.getStringExtra("mapCenter"));
            }
        }
    }

    // ---------------------------------------------------------------------------------------------

    /** A signed-up passenger on the map screen, the map resting where it starts with no fix. */
    static MapActivity map(String tel) throws Exception {
        MapActivity map = Host.toMap(tel);
        // Lets the map come to rest before the test touches it.
        Host.runFor(2500);
        return map;
    }

    /**
     * A location fix, as Play services' fused provider hands it to the app's LocationCallback (the
     * provider itself can't run on this host, so its settings check never answers).
     */
    static void fix(Activity screen, double lat, double lng) {
        // "fused" is only the provider name on the Location; the fix reaches the screen through
        // its private mLocationCallback field.
        Location location = new Location("fused");
        location.setLatitude(lat);
        location.setLongitude(lng);
        LocationCallback callback = ReflectionHelpers.getField(screen, "mLocationCallback");
        callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
        // Gives the screen time to act on the fix before the caller checks.
        Host.settle(300);
    }

    static BottomSheetBehavior<?> sheet(MapActivity map) {
        return ReflectionHelpers.getField(map, "sheetBehavior");
    }

    /**
     * True only if the view exists, is VISIBLE itself, and every ancestor is visible too, as
     * isShown checks.
     */
    static boolean shown(Activity activity, int id) {
        View view = activity.findViewById(id);
        return view != null && view.getVisibility() == View.VISIBLE && view.isShown();
    }

    static String address(MapActivity map) {
        return Host.text(map, R.id.addressTxt);
    }

    /**
     * Reads the Google map's camera target; on the ir.map path googleMap is null and this throws
     * NullPointerException.
     */
    static LatLng camera(MapActivity map) {
        GoogleMap google = ReflectionHelpers.getField(map, "googleMap");
        return google.getCameraPosition().target;
    }

    static List<Marker> markers(MapActivity map) {
        return ReflectionHelpers.getField(ReflectionHelpers.getField(map, "googleMap"), "markers");
    }

    /** Where a marker's image came from, as the graphics host records it. */
    static String icon(Marker marker) {
        // Follows the marker's icon descriptor to its bitmap; the shadow's description names the
        // drawable it came from, such as one containing drawable/light_ for night icons.
        Object descriptor = ReflectionHelpers.getField(marker, "icon");
        return shadowOf((android.graphics.Bitmap) ReflectionHelpers.getField(descriptor, "bitmap")).getDescription();
    }

    /**
     * Uses the same trailing-space format as the expected string built in
     * nearbyTaxisAreDrawnByClass.
     */
    static String ids(List<TaxiObject> taxis) {
        StringBuilder ids = new StringBuilder();
        for (TaxiObject taxi : taxis) {
            ids.append(taxi.get_id()).append(' ');
        }
        return ids.toString();
    }

    /**
     * Returns null when no style was set; otherwise returns the JSON text given to the map.
     */
    static String style(GoogleMap google) {
        Object options = ReflectionHelpers.getField(google, "mapStyle");
        return options == null ? null : ReflectionHelpers.getField(options, "json");
    }

    /**
     * Reads a raw resource as UTF-8 text for comparison with style(); try-with-resources closes
     * the stream.
     */
    static String raw(int id) throws Exception {
        try (java.io.InputStream in = RuntimeEnvironment.getApplication().getResources().openRawResource(id)) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }
}
