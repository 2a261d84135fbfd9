package com.obnolix.passenger;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.obnolix.passenger.DataUtils.ChatMessageObject;
import com.obnolix.passenger.DataUtils.Passenger;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import standin.server.TaxiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push jobs J46-J52: the old GCM receiver, the token refresh, RObnolixService on the real broker, the boot receiver. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Rule
    public final TestRule freshInstall = Host.freshInstallForEachTest();

    private final Application app = RuntimeEnvironment.getApplication();
    private RObnolixService service;

    /** J46, a type the receiver does not know and a message with none: type 1 posts "OBNOLIX" with the body, its tap opens the URL. */
    @Test
    public void gcmNotificationOpensTheUrl() {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        gcm("3", "Nothing to show", "");
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName()).putExtra("from", "ap"));
        Host.settle(200);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        gcm("1", "New offers this week", "http://taxi-service.example/offer/2");
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("OBNOLIX", shadowOf(shown).getContentTitle());
        assertEquals("New offers this week", shadowOf(shown).getContentText());
        Intent tap = target(shown);
        assertEquals(Intent.ACTION_VIEW, tap.getAction());
        assertEquals(Uri.parse("http://taxi-service.example/offer/2"), tap.getData());
    }

    /** J47, J48: a GCM trip change makes the ride ask trips/info again; a driver's message reaches the open chat. */
    @Test
    public void gcmTripChangeAndChatReachTheRide() throws Exception {
        String tel = "09120700021";
        MapActivity map = Host.toRide(tel);
        View form = Host.driverForm(map).getView();

        TaxiServer.setPassenger(tel, "credit", "9000");
        gcm("2", "", "");
        Host.until(() -> "9000".equals(Host.text(form, R.id.creditTxt)));

        form.findViewById(R.id.messageCardView).performClick();
        ListView rows = ShadowDialog.getLatestDialog().findViewById(R.id.message_listview);
        Host.until(() -> rows.getAdapter() != null);
        gcm("5", "\u0631\u0627\u0646\u0646\u062f\u0647:I'm outside", "");
        ChatMessageObject last = (ChatMessageObject) rows.getItemAtPosition(rows.getCount() - 1);
        assertEquals("I'm outside", last.getBody());
        assertFalse(last.isPassenger());
    }

    /** J49: type 6 is ignored with no trip; during a trip it closes the map, clears the trip and restarts at Splash. */
    @Test
    public void gcmResetOnlyDuringATrip() throws Exception {
        gcm("6", "", "");
        assertNull(shadowOf(app).getNextStartedActivity());

        MapActivity map = Host.toRide("09120700022");
        gcm("6", "", "");
        assertTrue(map.isFinishing());
        assertEquals(0, Passenger.TTransitInfo.id);
        assertEquals(SplashActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** J50: a new token is stored and the job the dispatcher starts logs in again, so the server learns it. */
    @Test
    public void tokenRefreshLogsInAgain() throws Exception {
        String tel = "09120700023";
        Host.loggedIn(tel);
        SharedPreferencesManager.writeToken("null");
        String token = FirebaseInstanceId.getInstance().getToken();

        Robolectric.buildService(TokenService.class).create().get().onTokenRefresh();
        assertEquals(token, SharedPreferencesManager.readToken());
        Intent job = shadowOf(app).getNextStartedService();
        assertEquals(PFCMJobService.class.getName(), job.getComponent().getClassName());
        assertTrue(job.getBooleanExtra("doLogin", false));

        // the host's part: the started service runs
        PFCMJobService service = Robolectric.buildService(PFCMJobService.class, job).create().startCommand(0, 1).get();
        assertTrue(shadowOf(service).isStoppedBySelf());
        Object passenger = Host.serverPassenger(tel);
        Host.until(() -> token.equals(ReflectionHelpers.getField(passenger, "token")));
        assertEquals("android_5f3a9c1e2b7d4a60", ReflectionHelpers.getField(passenger, "deviceId"));
    }

    /** J50: when the job's login is refused, Login opens from the job, which is no screen. */
    @Test
    public void refusedTokenLoginOpensLogin() throws Exception {
        Host.loggedIn("09120700032");
        SharedPreferencesManager.writePass("not-the-password");
        Robolectric.buildService(PFCMJobService.class, new Intent().putExtra("doLogin", true)).create().startCommand(0, 1);
        assertEquals(Login.class.getName(), Host.nextStartedActivity().getComponent().getClassName());
    }

    /** J51 types 0 and 1, and a message missing a key, which is dropped while the next one is handled. */
    @Test
    public void rabbitNotificationsAndActivities() throws Exception {
        String tel = "09120700024";
        Host.toMap(tel);
        service = Host.consumePushes();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        TaxiServer.push(tel, 0, "Weekend offer", "Half price on Friday", "", "Offer");
        Host.until(() -> !shadowOf(notifications).getAllNotifications().isEmpty());
        Notification offer = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(OfferActivity.class.getName(), target(offer).getComponent().getClassName());

        publish("{\"type\":\"1\",\"title\":\"\",\"body\":\"\",\"url\":\"\",\"icon\":\"\",\"notify_id\":\"0\","
                + "\"activityName\":\"Reserves\",\"message\":\"\"}");
        TaxiServer.push(tel, 1, "", "", "http://taxi-service.example/offer/3", "TravelList");
        Intent opened = Host.nextStartedActivity();
        assertEquals(TravelListActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("http://taxi-service.example/offer/3", opened.getStringExtra("url"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** J51 type 0: two notifications close together each keep their own target, the first one's icon still loading. */
    @Test
    public void closeNotificationsKeepTheirOwnTargets() throws Exception {
        Host.toMap("09120700030");
        service = Host.consumePushes();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        try (ServerSocket icons = new ServerSocket(0)) {
            publish(notice("http://localhost:" + icons.getLocalPort() + "/icon.png", 7, "/offer/1"));
            Socket firstIcon = icons.accept();
            publish(notice("", 8, "/offer/2"));
            Host.until(() -> shadowOf(notifications).getNotification(8) != null);
            firstIcon.close();
        }
        Host.until(() -> shadowOf(notifications).getNotification(7) != null);
        assertEquals("/offer/1", target(shadowOf(notifications).getNotification(7)).getStringExtra("url"));
    }

    /** J51: when the broker's connection drops, the service connects again and goes on consuming. */
    @Test
    public void droppedConnectionIsOpenedAgain() throws Exception {
        String tel = "09120700031";
        Host.toMap(tel);
        service = Host.consumePushes();
        Connection dropped = service.connection;
        dropped.abort();
        Host.until(() -> service.connection != dropped && service.channel.isOpen());
        TaxiServer.push(tel, 1, "", "", "", "TravelList");
        assertEquals(TravelListActivity.class.getName(), Host.nextStartedActivity().getComponent().getClassName());
    }

    /** J51 types 2 and 5: a trip change refreshes the credit shown; a booking's chat message goes to the bookings screen. */
    @Test
    public void rabbitTripChangeAndBookingChat() throws Exception {
        String tel = "09120700025";
        MapActivity map = Host.toMap(tel);
        service = Host.consumePushes();

        TaxiServer.setPassenger(tel, "credit", "12345");
        TaxiServer.push(tel, 2, "", "Your credit changed", "", "Map");
        TextView credit = map.findViewById(R.id.crediTxt);
        // grouped in the app's language, as the drawer shows credit
        Host.until(() -> credit.getText().toString().contains(String.format("%,d", 12345)));

        Host.addBooking(tel, "35.7003,51.4200", "35.7117,51.4066", "", "", "2099-05-03 08:00:00");
        int bookingId = Host.serverBookings(tel).getJSONObject(0).getInt("id");
        TaxiServer.acceptBooking(bookingId);
        TaxiServer.writeBooking(bookingId, "I'll be early");
        Intent[] sent = new Intent[1];
        Host.until(() -> (sent[0] = broadcast("RESERVE_RESERVE_NEW_MESSAGE")) != null);
        JSONObject message = new JSONObject(sent[0].getStringExtra("msg_json"));
        assertEquals("I'll be early", message.getString("msg"));
        assertEquals(bookingId, message.getInt("trip_id"));
        assertNull(broadcast("PassengerNewMsg"));
    }

    /** J51 type 6: a reset closes the map and restarts at Splash, trip or not. */
    @Test
    public void rabbitResetRestartsTheApp() throws Exception {
        String tel = "09120700026";
        MapActivity map = Host.toMap(tel);
        service = Host.consumePushes();

        TaxiServer.push(tel, 6, "", "", "", "Map");
        Host.until(map::isFinishing);
        assertEquals(SplashActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** J51 stop action: with FCM chosen the map stops the service; it connects once, stops and deletes its queue. */
    @Test
    public void stopActionDeletesTheQueue() throws Exception {
        String tel = "09120700027";
        Host.loggedIn(tel);
        TaxiServer.setPassenger(tel, "push_item", "fcm");
        Host.start(SplashActivity.class, null);
        Host.next();
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals(ConstantsURL.STOPFOREGROUND_ACTION, stop.getAction());
        // a message waits in the queue while the app is away
        TaxiServer.push(tel, 0, "", "Half price on Friday", "", "Offer");
        String queue = SharedPreferencesManager.read("PassengerId", "") + "_android_5f3a9c1e2b7d4a60";
        assertTrue(queueExists(queue));

        service = Host.runPushService(stop);
        Host.until(() -> shadowOf(service).isStoppedBySelf());
        Host.stopPushService();
        assertFalse(queueExists(queue));
    }

    /** J51 start action as the boot receiver sends it: the service it starts opens its channel with no screen needed. */
    @Test
    public void bootStartedServiceOpensItsChannel() throws Exception {
        Host.toMap("09120700029");
        assertEquals(RObnolixService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        service = Host.runPushService(boot());
        Host.until(() -> service.channel != null && service.channel.isOpen());
    }

    /** J52: after a boot the service starts only with saved credentials and MQTT chosen or no usable token. */
    @Test
    public void bootStartsTheServiceOnlyWhenItShould() {
        assertNull(boot());

        SharedPreferencesManager.writeTel("09120700028");
        SharedPreferencesManager.writePass("secret");
        SharedPreferencesManager.write("push_item", "mqtt");
        SharedPreferencesManager.writeToken("a-token");
        Intent started = boot();
        assertEquals(RObnolixService.class.getName(), started.getComponent().getClassName());
        assertEquals(ConstantsURL.STARTFOREGROUND_ACTION, started.getAction());

        SharedPreferencesManager.write("push_item", "fcm");
        assertNull(boot());
        SharedPreferencesManager.writeToken("null");
        assertEquals(ConstantsURL.STARTFOREGROUND_ACTION, boot().getAction());
        SharedPreferencesManager.writeToken(" ");
        assertEquals(ConstantsURL.STARTFOREGROUND_ACTION, boot().getAction());
    }

    // helpers -----------------------------------------------------------------------------------

    /** The host's part: a GCM message as Google's service delivers it, its custom keys under gcm.notification. */
    private void gcm(String type, String body, String url) {
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
        push.addCategory(app.getPackageName());
        push.putExtra("gcm.notification.type", type);
        push.putExtra("gcm.notification.body", body);
        push.putExtra("gcm.notification.url", url);
        app.sendBroadcast(push);
        Host.settle(200);
    }

    /** The host's part: BOOT_COMPLETED sent; the service the app starts for it, or null. */
    private Intent boot() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Host.settle(100);
        return shadowOf(app).getNextStartedService();
    }

    /** A message put on the app's queue by hand, as a faulty backend would. */
    private void publish(String body) throws Exception {
        Connection connection = broker();
        try {
            Channel channel = connection.createChannel();
            String queue = SharedPreferencesManager.read("PassengerId", "") + "_" + service.generateClientId();
            channel.basicPublish("", queue, null, body.getBytes(StandardCharsets.UTF_8));
        } finally {
            connection.abort();
        }
    }

    private static String notice(String icon, int id, String url) {
        return "{\"type\":\"0\",\"title\":\"\",\"body\":\"Offer\",\"url\":\"" + url + "\",\"icon\":\"" + icon
                + "\",\"image\":\"\",\"notify_id\":\"" + id + "\",\"activityName\":\"Offer\",\"message\":\"\"}";
    }

    private static boolean queueExists(String queue) throws Exception {
        Connection connection = broker();
        try {
            connection.createChannel().queueDeclarePassive(queue);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            connection.abort();
        }
    }

    private static Connection broker() throws Exception {
        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost("localhost");
        return factory.newConnection();
    }

    /** What a tap on the notification opens. */
    private static Intent target(Notification notification) {
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    private Intent broadcast(String action) {
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }
}
