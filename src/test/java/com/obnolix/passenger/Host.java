package com.obnolix.passenger;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.contrarywind.view.WheelView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.obnolix.passenger.DataUtils.Passenger;
import com.obnolix.passenger.fragments.DriverFormFragment;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.wooplr.spotlight.SpotlightView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import ir.map.sdk_map.maps.MapirMap;
import standin.server.TaxiServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for tests: the stand-in server, granted permissions, the main looper stepped
 * while replies arrive on HttpHandler's threads, and the next screen started as a phone would.
 */
public final class Host {

    private static ServiceController<RObnolixService> pushService;

    /** Where toRide's trip starts: Ferdowsi Square. */
    public static final String RIDE_SRC = "35.7003,51.4200";
    /** Where toRide's trip ends: Vali-Asr Square. */
    public static final String RIDE_DST = "35.7117,51.4066";

    private Host() {
    }

    /** A test class's rule: each test starts on a new install (fresh()) and ends with stopPushService(). */
    public static TestRule freshInstallForEachTest() {
        return new ExternalResource() {
            @Override
            protected void before() {
                fresh();
            }

            @Override
            protected void after() {
                try {
                    stopPushService();
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        };
    }

    /**
     * A new install on a phone that has just started the app's process: permissions granted, the
     * process-wide statics as a new process has them, the stand-in server up.
     */
    public static Application fresh() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECEIVE_SMS);
        // the device's id; a phone also answers it from the System table, where it used to live
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c1e2b7d4a60");
        Settings.System.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c1e2b7d4a60");
        ReflectionHelpers.setStaticField(SharedPreferencesManager.class, "mSharedPref", null);
        SharedPreferencesManager.init(app);
        Passenger.TPassenger.resetTPassenger();
        Passenger.TTransitInfo.resetTTransitInfo();
        // the phone plays the app's raw sounds
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        TaxiServer.start();
        TaxiServer.reset();
        return app;
    }

    /** Runs RObnolixService from an intent the app started it with, as the phone would. */
    public static RObnolixService runPushService(Intent intent) {
        pushService = Robolectric.buildService(RObnolixService.class, intent).create().startCommand(0, 1);
        return pushService.get();
    }

    /** Runs the push service the app last started, and waits until it consumes on the broker. */
    public static RObnolixService consumePushes() {
        Intent intent;
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!intent.getComponent().getClassName().equals(RObnolixService.class.getName()));
        RObnolixService service = runPushService(intent);
        until(() -> service.channel != null && service.channel.isOpen());
        return service;
    }

    /** Destroys the push service and waits for its threads, so none runs on into the next test's phone. */
    public static void stopPushService() throws InterruptedException {
        if (pushService != null) {
            RObnolixService service = pushService.get();
            Thread consumer = ReflectionHelpers.getField(service, "subscribeThread");
            pushService.destroy();
            pushService = null;
            while (consumer.isAlive()) {
                consumer.interrupt();
                consumer.join(100);
            }
            until(() -> service.connection == null || !service.connection.isOpen());
        }
    }

    /** Steps the main looper until the condition holds. */
    public static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Steps the main looper for the given time. */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        until(() -> System.currentTimeMillis() > end);
    }

    /** How many threads of a kind are alive, to see that a closed screen leaves none of its own running. */
    public static long liveThreads(Predicate<Thread> kind) {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.isAlive() && kind.test(t)).count();
    }

    /** Lets the phone's clock run in 50 ms steps (animations, delayed posts) until the condition holds. */
    public static void runUntil(BooleanSupplier condition) {
        until(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return condition.getAsBoolean();
        });
    }

    /** Lets the phone's clock run for the given time, in runUntil's steps. */
    public static void runFor(long millis) {
        long end = SystemClock.uptimeMillis() + millis;
        runUntil(() -> SystemClock.uptimeMillis() >= end);
    }

    public static <T extends Activity> T start(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Waits until the app starts an activity and returns the intent it was started with. */
    public static Intent nextStartedActivity() {
        Intent[] intent = new Intent[1];
        until(() -> (intent[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return intent[0];
    }

    /** Waits until the app starts an activity, then starts it and returns it. */
    public static Activity next() {
        Intent intent = nextStartedActivity();
        try {
            return start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** A passenger signed up on the server the way the app does it; returns the password. */
    public static String signUp(String tel, String fName, String lName) throws Exception {
        return signUp(tel, fName, lName, "");
    }

    /** The same sign-up with an invitation code (another passenger's hash) in ref. */
    public static String signUp(String tel, String fName, String lName, String ref) throws Exception {
        post("login/getCode/", "tel", tel, "action", "getkey");
        String code = TaxiServer.lastCode(tel);
        return new JSONObject(post("add/", "tel", tel, "f_name", fName, "l_name", lName, "ref", ref, "email", "",
                "verify_code", code, "action", "addNewPassenger")).getString("pass");
    }

    /** A signed-up passenger whose credentials the app has stored, as after J06/J07. */
    public static void loggedIn(String tel) throws Exception {
        SharedPreferencesManager.writeTel(tel);
        SharedPreferencesManager.writePass(signUp(tel, "Sara", "Karimi"));
    }

    /** A signed-up passenger started from SplashActivity: the map screen, its map ready and intro tapped away. */
    public static MapActivity toMap(String tel) throws Exception {
        loggedIn(tel);
        start(SplashActivity.class, null);
        MapActivity map = (MapActivity) next();
        until(() -> ReflectionHelpers.getField(map, "googleMap") != null || ReflectionHelpers.getField(map, "mapirMap") != null);
        dismissIntros(map);
        return map;
    }

    /** A ride a driver has accepted, restored at start (J04): the map with the driver form, its intro tapped away. */
    public static MapActivity toRide(String tel) throws Exception {
        return toRide(tel, "0");
    }

    /**
     * The same ride (a trip from RIDE_SRC to RIDE_DST), hourly when inOrder is "1": the map with the
     * driver form, its intro tapped away.
     */
    public static MapActivity toRide(String tel, String inOrder) throws Exception {
        loggedIn(tel);
        callNewTaxi(tel, RIDE_SRC, RIDE_DST, "", "", inOrder);
        TaxiServer.accept(tel);
        start(SplashActivity.class, null);
        MapActivity map = (MapActivity) next();
        until(() -> driverForm(map) != null && driverForm(map).getView() != null);
        dismissIntros(map);
        return map;
    }

    /** The driver form the map screen shows during a ride, or null. */
    public static DriverFormFragment driverForm(MapActivity map) {
        return ReflectionHelpers.getField(map, "driverFormFragment");
    }

    /** Taps away the intro overlays a first start shows, as the user does. */
    public static void dismissIntros(Activity activity) {
        settle(300);
        for (View overlay = intro(activity.getWindow().getDecorView()); overlay != null;
                overlay = intro(activity.getWindow().getDecorView())) {
            tap(overlay, 1, 1);
            settle(300);
        }
    }

    private static View intro(View root) {
        return firstView(root, view -> view instanceof SpotlightView);
    }

    /** Pans the Google map so its centre rests on the point, as a user's drag does. */
    public static void pan(Activity activity, double lat, double lng) {
        GoogleMap map = ReflectionHelpers.getField(activity, "googleMap");
        map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(lat, lng)));
        settle(300);
    }

    /** Pans either map (Google or ir.map) so its centre rests on the point, waits for the address, and confirms the pin. */
    public static void pinAt(Activity activity, double lat, double lng) {
        GoogleMap google = ReflectionHelpers.getField(activity, "googleMap");
        if (google != null) {
            pan(activity, lat, lng);
        } else {
            MapirMap mapir = ReflectionHelpers.getField(activity, "mapirMap");
            mapir.animateCamera(ir.map.sdk_map.camera.CameraUpdateFactory.newLatLngZoom(
                    new ir.map.sdk_map.geometry.LatLng(lat, lng), 15));
            settle(300);
        }
        until(() -> Boolean.TRUE.equals(ReflectionHelpers.getField(activity, "hasValidAddress")));
        activity.findViewById(R.id.selectMarkerButton).performClick();
    }

    /** A tap on the wheel's row the given number of rows below its current one (rows are twice the 16dp text). */
    public static void tapWheelRow(WheelView wheel, int rowsDown) {
        float y = wheel.getHeight() / 2f + rowsDown * 32 * wheel.getResources().getDisplayMetrics().density;
        tap(wheel, wheel.getWidth() / 2f, y);
    }

    /** A finger put down and lifted at the point of the view. */
    public static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The text the view shows. */
    public static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** The text the view of the id under the root shows. */
    public static String text(View root, int id) {
        return text(root.findViewById(id));
    }

    /** The text the view of the id on the screen shows. */
    public static String text(Activity activity, int id) {
        return text(activity.findViewById(id));
    }

    /** The first view under the root whose text is the given one, as the user finds it; null if none. */
    public static View viewWithText(View root, String text) {
        return firstView(root, view -> view instanceof TextView && text.equals(text(view)));
    }

    /** The first view on the screen whose text is the given one; fails when none shows it. */
    public static View viewWithText(Activity activity, String text) {
        View found = viewWithText(activity.getWindow().getDecorView(), text);
        if (found == null) {
            throw new AssertionError("no view shows " + text);
        }
        return found;
    }

    /** The views under the root whose text contains the given one in any case, as the phone's own text search finds them. */
    public static List<View> viewsContainingText(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found;
    }

    /** The first view on the screen whose text contains the given one, as the phone's own text search finds it. */
    public static View viewContainingText(Activity activity, String text) {
        return viewsContainingText(activity.getWindow().getDecorView(), text).get(0);
    }

    /** The first view on the screen whose content description is the given text, as a screen reader finds it. */
    public static View viewDescribedAs(Activity activity, String description) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found.get(0);
    }

    /** The first view under the root, itself included and depth first, that passes the test; null if none. */
    private static View firstView(View root, Predicate<View> test) {
        if (test.test(root)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = firstView(((ViewGroup) root).getChildAt(i), test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A trip called on the server the way the app calls it, by the passenger whose password is stored; returns the reply. */
    public static String callNewTaxi(String tel, String src, String dst, String srcTitle, String dstTitle) throws Exception {
        return callNewTaxi(tel, src, dst, srcTitle, dstTitle, "0");
    }

    /** The same call, for an hourly trip when inOrder is "1". */
    public static String callNewTaxi(String tel, String src, String dst, String srcTitle, String dstTitle, String inOrder)
            throws Exception {
        return post("trips/callNewTaxi/", "tel", tel, "password", SharedPreferencesManager.readPass(),
                "src", src, "dst", dst, "src_title", srcTitle, "dst_title", dstTitle,
                "pause_minutes", "0", "even_and_odd_range", "0", "traffic_range", "0", "valuable", "0",
                "worker", "0", "car_mode", "0", "in_order", inOrder, "service_status", "1", "returned", "0",
                "action", "requestNewTaxi");
    }

    /** A booking made on the server the way the app makes it (J18), by the passenger whose password is stored. */
    public static void addBooking(String tel, String src, String dst, String srcTitle, String dstTitle, String startTime)
            throws Exception {
        post("bookings/add/", "tel", tel, "password", SharedPreferencesManager.readPass(),
                "src", src, "dst", dst, "src_title", srcTitle, "dst_title", dstTitle,
                "pause_minutes", "0", "even_and_odd_range", "0", "traffic_range", "0", "valuable", "0",
                "worker", "0", "car_mode", "0", "in_order", "0", "service_status", "1", "returned", "0",
                "start_time", startTime, "action", "addNewBooking");
    }

    /** A favourite place saved on the server the way the app saves it. */
    public static void addFavouritePlace(String tel, String password, String location, String address, String title)
            throws Exception {
        post("favorites/places/add/", "tel", tel, "password", password, "location", location, "address", address,
                "title", title, "action", "addNewElectedPlace");
    }

    /** A favourite path saved on the server the way the app saves it. */
    public static void addFavouritePath(String tel, String password, String src, String dst, String srcTitle,
            String dstTitle, String title) throws Exception {
        post("favorites/path/add/", "tel", tel, "password", password, "src", src, "dst", dst,
                "src_title", srcTitle, "dst_title", dstTitle, "title", title, "action", "addNewElectedTrip");
    }

    /** The server's login reply for the passenger whose password is stored: what it holds of them. */
    public static JSONObject serverLogin(String tel) throws Exception {
        return new JSONObject(post("login/", "tel", tel, "password", SharedPreferencesManager.readPass()));
    }

    /** The passenger's bookings as the server lists them. */
    public static JSONArray serverBookings(String tel) throws Exception {
        return new JSONArray(post("bookings/list/", "tel", tel, "password", SharedPreferencesManager.readPass()));
    }

    /** The passenger's settings as the server keeps them. */
    public static JSONObject serverSettings(String tel) throws Exception {
        return new JSONObject(post("settings/get/", "tel", tel, "password", SharedPreferencesManager.readPass()));
    }

    /** The server's trips/info reply for one of the passenger's trips. */
    public static JSONObject serverTripInfo(String tel, int id) throws Exception {
        return new JSONObject(post("trips/info/", "tel", tel, "password", SharedPreferencesManager.readPass(),
                "trip_id", String.valueOf(id)));
    }

    /** What the stand-in server keeps under the name in its state (trips, passengers, bugReports, ...), read directly. */
    public static <T> T serverRecords(String name) {
        return ReflectionHelpers.getField(ReflectionHelpers.getStaticField(TaxiServer.class, "state"), name);
    }

    /** The server's record of the trip, for what the app sends but no reply shows. */
    public static Object serverTrip(int id) {
        for (Object trip : Host.<List<?>>serverRecords("trips")) {
            if ((int) ReflectionHelpers.getField(trip, "id") == id) {
                return trip;
            }
        }
        throw new AssertionError("no trip " + id);
    }

    /** The server's record of the passenger, for what the app sends but no reply shows. */
    public static Object serverPassenger(String tel) {
        return Host.<Map<?, ?>>serverRecords("passengers").get(tel);
    }

    static String post(String path, String... fields) throws Exception {
        MultipartBuilder form = new MultipartBuilder().type(MultipartBuilder.FORM);
        for (int i = 0; i < fields.length; i += 2) {
            form.addFormDataPart(fields[i], fields[i + 1]);
        }
        Request request = new Request.Builder().url(ConstantsURL.dingBaseUrl + path).post(form.build()).build();
        return new OkHttpClient().newCall(request).execute().body().string();
    }
}
