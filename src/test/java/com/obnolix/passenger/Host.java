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

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.obnolix.passenger.DataUtils.Passenger;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.wooplr.spotlight.SpotlightView;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

import standin.server.TaxiServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for tests: the stand-in server, granted permissions, the main looper stepped
 * while replies arrive on HttpHandler's threads, and the next screen started as a phone would.
 */
public final class Host {

    private static ServiceController<RObnolixService> pushService;

    private Host() {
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

    public static <T extends Activity> T start(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Waits until the app starts an activity, then starts it and returns it. */
    public static Activity next() {
        Intent[] intent = new Intent[1];
        until(() -> (intent[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        try {
            return start(Class.forName(intent[0].getComponent().getClassName()).asSubclass(Activity.class), intent[0]);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** A passenger signed up on the server the way the app does it; returns the password. */
    public static String signUp(String tel, String fName, String lName) throws Exception {
        post("login/getCode/", "tel", tel, "action", "getkey");
        String code = TaxiServer.lastCode(tel);
        return new JSONObject(post("add/", "tel", tel, "f_name", fName, "l_name", lName, "ref", "", "email", "",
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

    /** Taps away the intro overlays a first start shows, as the user does. */
    public static void dismissIntros(Activity activity) {
        settle(300);
        for (View overlay = intro(activity.getWindow().getDecorView()); overlay != null;
                overlay = intro(activity.getWindow().getDecorView())) {
            long now = SystemClock.uptimeMillis();
            overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
            overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
            settle(300);
        }
    }

    private static View intro(View view) {
        if (view instanceof SpotlightView) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = intro(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Pans the Google map so its centre rests on the point, as a user's drag does. */
    public static void pan(Activity activity, double lat, double lng) {
        GoogleMap map = ReflectionHelpers.getField(activity, "googleMap");
        map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(lat, lng)));
        settle(300);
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
