package com.obnolix.passenger;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.obnolix.passenger.DataUtils.Passenger;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Set;

import standin.server.TaxiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start-up jobs J01-J04, J10, J11 from SplashActivity, with the stand-in server answering. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    @Rule
    public final TestRule freshInstall = Host.freshInstallForEachTest();

    @Before
    public void setUp() {
        TaxiServer.setVersions(27, 27);
    }

    /** J01 with nothing to update and J02: token stored, "ap" subscribed; a new install ends on Login. */
    @Test
    public void newInstallRegistersPushAndEndsOnLogin() {
        Set<String> topics = ReflectionHelpers.getField(FirebaseMessaging.getInstance(), "topics");
        topics.clear();
        Host.start(SplashActivity.class, null);
        assertTrue(Host.next() instanceof Login);
        assertEquals(FirebaseInstanceId.getInstance().getToken(), SharedPreferencesManager.readToken());
        assertTrue(topics.contains("ap"));
        assertEquals("https://taxi-service.example/searching.html", SharedPreferencesManager.read("search_url", ""));
    }

    /** J01: an optional update asks; "no" goes on. */
    @Test
    public void optionalUpdateCanBeSkipped() {
        TaxiServer.setVersions(28, 27);
        Host.start(SplashActivity.class, null);
        Dialog ask = updateDialog();
        ask.findViewById(R.id.disagreeBtn).performClick();
        assertTrue(Host.next() instanceof Login);
    }

    /** J01: an update reply that lacks its fields shows the retry button, which runs the chain again. */
    @Test
    public void incompleteUpdateReplyOffersRetry() {
        SplashActivity splash = Host.start(SplashActivity.class, null);
        Host.nextStartedActivity();
        splash.getHttpResponse("checkUpdate", "{\"updatemode\":0}");
        Host.until(() -> splash.findViewById(R.id.retrybtn).getVisibility() == View.VISIBLE);
        splash.findViewById(R.id.retrybtn).performClick();
        assertTrue(Host.next() instanceof Login);
    }

    /** J01: a forced update closes the app on "no" and opens the store on "yes". */
    @Test
    public void forcedUpdateClosesOrOpensTheStore() {
        TaxiServer.setVersions(29, 28);
        SplashActivity splash = Host.start(SplashActivity.class, null);
        updateDialog().findViewById(R.id.disagreeBtn).performClick();
        assertTrue(splash.isFinishing());

        splash = Host.start(SplashActivity.class, null);
        updateDialog().findViewById(R.id.agreeBtn).performClick();
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(splash.isFinishing());
    }

    /** J03 and J04 without a trip: saved credentials log in and the map opens with the profile. */
    @Test
    public void savedLoginOpensTheMap() throws Exception {
        Host.loggedIn("09120000301");
        Host.start(SplashActivity.class, null);
        assertTrue(Host.next() instanceof MapActivity);
        assertEquals("Sara", Passenger.TPassenger.fName);
        assertEquals("0", SharedPreferencesManager.read("last_transit", ""));
    }

    /** J10 (and J03 refused): a 401 clears the credentials and opens Login. */
    @Test
    public void refusedCredentialsGoToLogin() throws Exception {
        Host.loggedIn("09120000302");
        SharedPreferencesManager.writePass("not-the-password");
        Host.start(SplashActivity.class, null);
        assertTrue(Host.next() instanceof Login);
        assertNull(SharedPreferencesManager.read("USERNAME", null));
        assertNull(SharedPreferencesManager.read("PASSWORDUSER", null));
    }

    /** J04: an open trip with a driver is restored: trip, then driver info, then the map. */
    @Test
    public void activeTripIsRestored() throws Exception {
        String tel = "09120000303";
        Host.loggedIn(tel);
        Host.callNewTaxi(tel, "35.7000,51.4000", "35.7500,51.4200", "A", "B");
        int tripId = TaxiServer.accept(tel);
        Host.start(SplashActivity.class, null);
        assertTrue(Host.next() instanceof MapActivity);
        assertEquals(tripId, Passenger.TTransitInfo.id);
        assertTrue(Passenger.TTransitInfo.driverId > 0);
        assertEquals(4, Passenger.TTransitInfo.driverPelak.split(" ").length);
        assertEquals("35.7500,51.4200", Passenger.TTransitInfo.dstCoord);
    }

    /** J11: a reply carrying msg_type shows its msg as a toast (0) or a dialog (1). */
    @Test
    public void serverNoticesShowAsToastOrDialog() throws Exception {
        Host.loggedIn("09120000304");
        TaxiServer.notice("09120000304", 0, "Rain today: expect delays");
        Host.start(SplashActivity.class, null);
        Host.next();
        assertEquals("Rain today: expect delays", ShadowToast.getTextOfLatestToast());

        TaxiServer.notice("09120000304", 1, "New prices from Monday");
        Host.start(SplashActivity.class, null);
        Host.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        TextView text = ShadowDialog.getLatestDialog().findViewById(R.id.titleTxt);
        assertEquals("New prices from Monday", text.getText().toString());
    }

    /** J14's entry: a view link's src/dst reach the map when they are valid pairs, and only then. */
    @Test
    public void viewLinkPairsAreCheckedBeforeTheMap() throws Exception {
        Host.loggedIn("09120000305");
        Intent both = link("waze://?src=35.70, 51.40&dst=35.75,51.42");
        assertEquals("35.70,51.40", both.getStringExtra("startPosStr"));
        assertEquals("35.75,51.42", both.getStringExtra("endPosStr"));

        Intent dstOnly = link("waze://?src=&dst=35.75,51.42");
        assertFalse(dstOnly.hasExtra("startPosStr"));
        assertEquals("35.75,51.42", dstOnly.getStringExtra("endPosStr"));

        Intent bad = link("waze://?src=north,51.40&dst=35.75,51.42");
        assertFalse(bad.hasExtra("startPosStr") || bad.hasExtra("endPosStr"));
    }

    private Intent link(String uri) {
        Host.start(SplashActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        Activity map = Host.next();
        assertTrue(map instanceof MapActivity);
        return map.getIntent();
    }

    private Dialog updateDialog() {
        Host.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }
}
