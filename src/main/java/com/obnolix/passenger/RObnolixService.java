/*
 * Keeps a RabbitMQ consumer running for the logged-in passenger and turns each JSON message it
 * receives into a notification, an activity launch or a broadcast. Each start command rebuilds the
 * connection factory and restarts a background subscribe thread. That thread connects, declares a
 * queue named from the stored passenger id and a device-derived client id, and passes each
 * delivery to handleIncomingMessage. The message "type" picks the action, and notifications are
 * posted from a second thread once any remote icon and image downloads finish. The connection and
 * channel fields are shared between the subscribe thread and the teardown thread started in
 * onDestroy.
 */
package com.obnolix.passenger;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.obnolix.passenger.DataUtils.Passenger;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.QueueingConsumer;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class RObnolixService extends Service {
    private static final String TAG = RObnolixService.class.getSimpleName();
    /**
     * The subscribe thread writes connection and channel on each reconnect, and the teardown
     * thread in onDestroy reads them, so teardown sees whichever pair was opened last.
     */
    Connection connection = null;
    Channel channel = null;

    private ConnectionFactory factory;
    /**
     * setupSubscription interrupts the thread held here before replacing it, so one subscribe loop
     * is kept per service instance.
     */
    private Thread subscribeThread;
    /**
     * Set on each start command and true only when the intent carries the stop action; the
     * subscribe thread reads it to choose between consuming and stopping the service.
     */
    Boolean shouldStopService = false;

    @Override
    public void onCreate() {
        super.onCreate();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restart under START_STICKY delivers a null intent, which takes the else branch, so a
        // restarted service resumes consuming.
        if (intent != null && intent.getAction() != null && intent.getAction().equals(ConstantsURL.STOPFOREGROUND_ACTION)) {
            shouldStopService = true;
        } else {
            shouldStopService = false;
        }

        ((ObnolixApplication) getApplication()).changeLanguage(this);
        // The factory must exist before setupSubscription runs, because the new thread calls
        // factory.newConnection() on it.
        setupConnectionFactory();
        setupSubscription();
        // START_STICKY asks the system to recreate the service after it is killed, which calls
        // this method again with a null intent.
        return START_STICKY;
    }




    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        Log.e("onStartCommand", "onDestroy" + shouldStopService);



        // Force close the rabbitmq connection if user logout or not
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The queue delete and the closes are network calls, so they run on their own
                // thread instead of the main thread that calls onDestroy.
                if (channel != null) {
                    try {
                        String passengerId = SharedPreferencesManager.read("PassengerId", null);
                        if (passengerId != null) {
                            // Rebuilds the same name the subscribe thread declared, so the delete
                            // targets this device's queue for the current passenger.
                            String passengerIdRoutingKey = passengerId + "_" + generateClientId();
                            channel.queueDelete(passengerIdRoutingKey); // Remove this id if it exist
                        }
                        channel.close();
                        if (connection != null) connection.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();


        // Interrupting unblocks consumer.nextDelivery(), which throws InterruptedException and
        // ends the subscribe loop.
        subscribeThread.interrupt();
        super.onDestroy();
    }

    /**
     * Nothing connects here; the connection opens only when the subscribe thread calls
     * newConnection on this factory.
     */
    private void setupConnectionFactory() {
        factory = new ConnectionFactory();
        factory.setHost(ConstantsURL.dingRaUrl);
        factory.setUsername(ConstantsURL.RU);
        factory.setPassword(ConstantsURL.RAP);
    }

    private void setupSubscription() {
        // Each start command restarts the subscription, so the old thread is interrupted to keep
        // two loops from consuming the same queue.
        if (subscribeThread != null) {
            subscribeThread.interrupt();
            Log.e("hghghghgh", "interrupt");
        }

        subscribeThread = new Thread(new Runnable() {
            @Override
            public void run() {

                // Each pass opens a fresh connection and channel; any failure other than an
                // interrupt lands in the catch below, which waits 4 seconds and loops to
                // reconnect.
                while (true) {
                    try {
                        final String passengerId = SharedPreferencesManager.read("PassengerId", null);
                        // With no stored passenger id and no stop request the thread ends; when a
                        // stop is requested it goes on to connect so the stop branch below can
                        // run.
                        if (passengerId == null && !shouldStopService) break; // Stop subscribing if user not logged in

                        // Closes whatever a previous pass left open before the fields are
                        // replaced, so a reconnect does not keep the old connection alive.
                        if (channel != null && channel.isOpen()) channel.close();
                        if (connection != null && connection.isOpen()) connection.close();

                        connection = factory.newConnection();
                        channel = connection.createChannel();

                        // The stop branch is reached only after a fresh connection opens; it ends
                        // the service and leaves the loop without declaring or consuming.
                        if (shouldStopService) {
                            RObnolixService.this.stopForeground(true);
                            RObnolixService.this.stopSelf();
                            break;
                        }


                        // Example: passenger id 42 on a device whose client id is android_abc
                        // gives the queue 42_android_abc.
                        String passengerIdRoutingKey = passengerId + "_" + generateClientId();

                        // The queue is durable, not exclusive and not auto-deleted, so it and its
                        // waiting messages outlive this connection until onDestroy deletes it.
                        channel.queueDeclareNoWait(passengerIdRoutingKey, true, false, false, null);
                        QueueingConsumer consumer = new QueueingConsumer(channel);
                        // autoAck is true, so a message counts as delivered once it is handed
                        // over, even if handling it then fails.
                        channel.basicConsume(passengerIdRoutingKey, true, consumer);

                        Log.e("onStartCommand", "before check");

                        // Blocks in nextDelivery for each message; this loop ends only through an
                        // exception, either an interrupt or a broken connection.
                        while (true) {
                            QueueingConsumer.Delivery delivery = consumer.nextDelivery();
                            delivery.getEnvelope().getRoutingKey();
                            String message = new String(delivery.getBody());
                            handleIncomingMessage(message);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        break;
                    } catch (Exception e1) {
                        if (e1.getClass().equals(InterruptedException.class)) {
                            Log.e(TAG, "thread interrupted");
                            break;
                        } else {
                            Log.e(TAG, "connection broke");
                            e1.printStackTrace();
                            try {
                                // An interrupt during this wait ends the thread instead of
                                // reconnecting.
                                Thread.sleep(4000); //sleep and then try again
                            } catch (InterruptedException e) {
                                break;
                            }
                        }
                    }
                }
            }
        });
        subscribeThread.start();
    }


    /**
     * Every listed key must be present, because a missing one throws JSONException, which is
     * caught at the end and drops the whole message. "Activity" is appended to activityName, so
     * "Main" names MainActivity in this package.
     */
    void handleIncomingMessage(String message) {
        JSONObject jsonObject = null;

        try {
            jsonObject = new JSONObject(message);

            // org.json getString also accepts numeric values and returns their text, which lets
            // type and notify_id be parsed with Integer.parseInt below.
            final String messageStr = "" + jsonObject.getString("body");
            final String type = "" + jsonObject.getString("type");
            final String urlStr = "" + jsonObject.getString("url");
            final String imageStr = "" + jsonObject.getString("image");
            final String iconStr = "" + jsonObject.getString("icon");
            final String notifyId = "" + jsonObject.getString("notify_id");
            final String activityName = "" + jsonObject.getString("activityName");
            final String title = "" + jsonObject.getString("title");
            final String msgObject = "" + jsonObject.getString("message");
            final String activityFullClassName = activityName + "Activity";

            // A type with no matching case, such as 3 or 4, is ignored.
            switch (Integer.parseInt(type)) {
                case 0: {
                    // A notify_id of "0" asks for a random id, so each such notification shows
                    // separately; any other value is parsed and reused, replacing an earlier
                    // notification with that id.
                    sendCustomNotification(messageStr, urlStr,
                            notifyId.trim().equals("0") ? getRandomId() : Integer.parseInt(notifyId.trim()),
                            iconStr, imageStr, title, activityFullClassName);
                    break;
                }
                case 1: {
                    if (!activityFullClassName.trim().equals("")) {
                        openActivity(activityFullClassName, urlStr);
                    }
                    break;
                }
                case 2: {
                    // Every message of this type uses id 2, so a newer one replaces the older one
                    // in the shade.
                    sendCustomNotification(messageStr, urlStr, 2, iconStr, imageStr, title, activityFullClassName);
                    sendNewMessageBroadcast();
                    break;
                }
                case 5: {
                    // The "message" field holds a nested JSON string with "msg" and "is_booking".
                    // An is_booking of 0 sends only msg to the passenger chat receiver, and any
                    // other value sends the whole nested JSON to the reservation receiver.
                    JSONObject msgObjectJson = new JSONObject(msgObject);
                    String msgString = msgObjectJson.getString("msg");
                    int isBooking = msgObjectJson.getInt("is_booking");
                    sendCustomNotification(msgString, urlStr, Integer.parseInt(notifyId.trim()), iconStr, imageStr, title, activityFullClassName);

                    if (isBooking == 0) {
                        Intent i = new Intent("PassengerNewMsg");
                        i.putExtra("msg", msgString);
                        this.sendBroadcast(i);
                    } else {
                        Intent i = new Intent("RESERVE_RESERVE_NEW_MESSAGE");
                        i.putExtra("msg_json", msgObject);
                        this.sendBroadcast(i);
                    }
                    break;
                }
                case 6: {
                    // Asks the map and edit-transit screens to close, then resets transit info and
                    // restarts the app from the splash screen.
                    Intent i = new Intent("Map_broadcast_receiver");
                    i.putExtra("action", ConstantsURL.CloseMapActivity);
                    i.putExtra("actionEdit", "closeEditTransitActivity");
                    this.sendBroadcast(i);
                    Passenger.TTransitInfo.resetTTransitInfo();

                    //open splash activity
                    Intent intentSplashActivity = new Intent(RObnolixService.this, SplashActivity.class);
                    // Starting an activity from a service context needs FLAG_ACTIVITY_NEW_TASK.
                    intentSplashActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intentSplashActivity);
                    break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * nextInt(Integer.MAX_VALUE - 3) returns 0 to 2147483643, and adding 3 gives 3 to 2147483646,
     * so the result is never 0 and never the fixed id 2.
     */
    int getRandomId() {
        Random r = new Random();
        return r.nextInt(Integer.MAX_VALUE - 3) + 3;
    }

    /**
     * Takes ANDROID_ID, cuts it to MAX_MQTT_CLIENT_ID_LENGTH characters, then picks a prefix from
     * the stored TOKEN. Example: an id abc under the limit with token xyz gives android_abc, while
     * a blank, absent or "null" token gives ios_abc.
     */
    public String generateClientId() {
        String clientId = Settings.System.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        if (clientId.length() > ConstantsURL.MAX_MQTT_CLIENT_ID_LENGTH)
            clientId = clientId.substring(0, ConstantsURL.MAX_MQTT_CLIENT_ID_LENGTH);

        // A missing token, a blank one and the literal text "null" all count as having no token.
        if (SharedPreferencesManager.read("TOKEN", "").equals("null") ||
                SharedPreferencesManager.read("TOKEN", null) == null || SharedPreferencesManager.read("TOKEN", "").trim().equals(""))
            clientId = "ios_" + clientId;
        else
            clientId = "android_" + clientId;

        return clientId;
    }

    /**
     * The broadcast carries no extras, so receivers learn only that a new message arrived.
     */
    private void sendNewMessageBroadcast() {
        Intent broadCast = new Intent("GCM_MESSAGE");
        sendBroadcast(broadCast);
    }


    /**
     * Opens the given activity of this package, passing urlStr as the "url" extra,
     * if the activity component is enabled.
     *
     * @param activityFullClassName activity class name relative to the app package
     * @param urlStr                url passed to the opened activity
     */
    private void openActivity(String activityFullClassName, String urlStr) {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("url", urlStr);
        // The relative class name is joined to the package, so "ChatActivity" becomes
        // com.obnolix.passenger.ChatActivity.
        intent.setComponent(new ComponentName("com.obnolix.passenger", "com.obnolix.passenger." + activityFullClassName));

        //isComponentEnabled
        if (isComponentEnabled(this.getPackageManager(), "com.obnolix.passenger", "com.obnolix.passenger." + activityFullClassName)) {
            startActivity(intent);
        } else {
            Log.e("isComponentEnabled", "activity not found");
        }
    }

    public static boolean isComponentEnabled(PackageManager pm, String packageName,
                                             String componentClassName) {
        // First check the state from package manager.
        // There is really only three interesting states a component
        // can be in: unknown (whatever is declared in its manifest),
        // explicitly enabled, and explicitly disabled.
        int enabledSetting = pm.getComponentEnabledSetting(new ComponentName(packageName, componentClassName));

        try {
            switch (enabledSetting) {
                case PackageManager.COMPONENT_ENABLED_STATE_ENABLED:
                    return true;
                case PackageManager.COMPONENT_ENABLED_STATE_DISABLED:
                    return false;
                // In the default state the manifest decides, so the package's declared activities,
                // services and providers are searched by name, and the first match's enabled
                // attribute is returned.
                default:
                    final int sharedFlags = PackageManager.GET_ACTIVITIES
                            | PackageManager.GET_RECEIVERS
                            | PackageManager.GET_SERVICES
                            | PackageManager.GET_PROVIDERS
                            | PackageManager.GET_DISABLED_COMPONENTS;
                    // GET_DISABLED_COMPONENTS keeps disabled components in the lists, so a
                    // disabled match returns false instead of going unfound.
                    PackageInfo pi = pm.getPackageInfo(packageName, sharedFlags);

                    List<ComponentInfo> matchFound = new ArrayList<ComponentInfo>();
                    if (pi.activities != null) Collections.addAll(matchFound, pi.activities);
                    if (pi.services != null) Collections.addAll(matchFound, pi.services);
                    if (pi.providers != null) Collections.addAll(matchFound, pi.providers);
                    for (ComponentInfo info : matchFound) {
                        if (info.name.equals(componentClassName)) {
                            return info.enabled;
                        }
                    }
                    break;
            }
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        // Reached when no declared component has the name, so an unknown class counts as not
        // enabled.
        return false;
    }


    /**
     * Returns a copy cut to a circle: the circle is drawn first, then SRC_IN keeps bitmap pixels
     * only where the circle covers. The radius is half the width, so on a 100x80 bitmap the circle
     * at (50,40) with radius 50 is clipped by the top and bottom edges.
     */
    Bitmap getCroppedBitmap(Bitmap bitmap) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

        paint.setAntiAlias(true);
        // Clears the new bitmap to transparent, so the area outside the circle stays see-through.
        canvas.drawARGB(0, 0, 0, 0);
        // Only the circle's coverage matters under SRC_IN; its color never shows in the output.
        int color = 0xff424242;
        paint.setColor(color);
        canvas.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2, bitmap.getWidth() / 2, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }


    /**
     * Builds the collapsed and expanded views, the tap target and the builder on the calling
     * thread. A new thread then downloads the optional icon and image and posts the notification.
     */
    void sendCustomNotification(String messageStr, final String urlStr, final int notificationID, final String iconStr, final String imageStr, final String title, final String activityFullClassName) {
        final RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.custom_notification_view);
        contentView.setTextViewText(R.id.titleTxt, messageStr);

        // large
        final RemoteViews notificationLayoutExpanded = new RemoteViews(getPackageName(), R.layout.custom_large_notification_view);
        // A blank title falls back to the app name in the expanded view; the collapsed view shows
        // only the message.
        notificationLayoutExpanded.setTextViewText(R.id.titleTxt, title.trim().equals("") ? getString(R.string.app_name) : title);
        notificationLayoutExpanded.setTextViewText(R.id.msgTxt, messageStr);


        Intent intent;
        // An empty url opens the named activity, or SplashActivity when no such class exists; a
        // non-empty url opens WebViewActivity with it.
        if (urlStr.trim().equals("")) {
            try {
                Class<?> targetActivity = Class.forName("com.obnolix.passenger." + activityFullClassName);
                intent = new Intent(this, targetActivity);
            } catch (ClassNotFoundException e) {
                Log.e("sendCustomNotification", "" + e.toString());
                intent = new Intent(this, SplashActivity.class);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else {
            Log.e("sendCustomNotification", "urlStr not empty");
            intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("url", urlStr);
        }


        // notificationID is also the request code, so notifications with different ids keep
        // separate pending intents, and FLAG_ONE_SHOT lets each be used once.
        PendingIntent pIntent = PendingIntent.getActivity(this, notificationID, intent, PendingIntent.FLAG_ONE_SHOT);


        final String NOTIFICATION_CHANNEL_ID = getString(R.string.default_notification_channel_id);

        Uri alarmSound = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE +
                "://" + getPackageName() + "/" + R.raw.basic);
        final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
        notificationBuilder.setSmallIcon(R.mipmap.notif);
        notificationBuilder.setColor(getResources().getColor(R.color.purple800));
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setSound(alarmSound);
        notificationBuilder.setContentIntent(pIntent);
        notificationBuilder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
        notificationBuilder.setCustomContentView(contentView);
        notificationBuilder.setCustomBigContentView(notificationLayoutExpanded);
        notificationBuilder.setVibrate(new long[]{1000, 1000});
        notificationBuilder.setLights(Color.RED, 3000, 3000);

        // The downloads run off the main thread. The builder already holds
        // notificationLayoutExpanded, so bitmaps set on it here appear in the posted notification.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Bitmap icon, image;

                    // An empty icon or image string skips that download, and a failed decode
                    // returns null and only logs.
                    if (!iconStr.trim().equals("")) {
                        URL icon_url = new URL(iconStr);
                        HttpURLConnection connection;
                        connection = (HttpURLConnection) icon_url.openConnection();
                        connection.setDoInput(true);
                        connection.connect();
                        InputStream input = connection.getInputStream();
                        icon = BitmapFactory.decodeStream(input);
                        input.close();
                        connection.disconnect();

                        if (icon != null) {
                            Bitmap rounded_icon = getCroppedBitmap(icon);
                            notificationLayoutExpanded.setImageViewBitmap(R.id.largeIconImg, rounded_icon);
                        } else Log.e("ObnolixUniversalFCM", "icon is null");
                    }

                    if (!imageStr.trim().equals("")) {
                        URL img_url = new URL(imageStr);
                        HttpURLConnection connection;
                        connection = (HttpURLConnection) img_url.openConnection();
                        connection.setDoInput(true);
                        connection.connect();
                        InputStream input = connection.getInputStream();
                        image = BitmapFactory.decodeStream(input);
                        input.close();
                        connection.disconnect();

                        if (image != null) {
                            notificationLayoutExpanded.setImageViewBitmap(R.id.imageview, image);
                        } else Log.e("ObnolixUniversalFCM", "image is null");
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    //send notification now
                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                    // This runs in finally, so a failed download still posts the notification,
                    // only without that picture. Channels exist only from Android O onward, and
                    // creating one again with the same id does not add a second channel.
                    int importance = NotificationManager.IMPORTANCE_DEFAULT;
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "obnolix_channel", importance);
                        notificationManager.createNotificationChannel(mChannel);
                    }

                    // Posting with an id that is already showing replaces that notification.
                    notificationManager.notify(notificationID, notificationBuilder.build());
                    Log.e("sendCustomNotification", "notificatoion notify");
                }
            }
        }).start();
    }
}
