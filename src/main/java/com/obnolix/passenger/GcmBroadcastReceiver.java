/*
 * Checks the notification type extra of each incoming message and acts on it before passing the
 * intent to GcmReceiver. Type 1 posts a notification that opens a URL, type 2 broadcasts
 * "GCM_MESSAGE", and type 5 rebroadcasts the body as "PassengerNewMsg". Type 6, while a transit is
 * set, broadcasts a close request to the map and edit screens, resets the transit info and starts
 * the splash screen. Each broadcast is limited to the app's own package.
 */
package com.obnolix.passenger;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;

import com.obnolix.passenger.DataUtils.Passenger;
import com.google.android.gms.gcm.GcmReceiver;

import java.util.Random;

public class GcmBroadcastReceiver extends GcmReceiver {

    private Handler handler;
    HttpHandler httpHandler;
    /**
     * Set at the start of each onReceive so the helper methods use the current context.
     */
    Context mContext;

    @Override
    public void onReceive(Context context, Intent intent) {

        mContext = context;

        Bundle bundle = intent.getExtras();

        // A message without a type (a registration or token broadcast, a plain data message) is
        // left to GcmReceiver alone.
        String typeStr = "" + bundle.get("gcm.notification.type");
        String bodyStr = "" + bundle.get("gcm.notification.body");

        // The null check comes first because "" + null gives the text "null", which parseInt
        // cannot read. An absent type maps to 0, which matches no case.
        int type = bundle.get("gcm.notification.type") == null ? 0 : Integer.parseInt(typeStr);

        switch (type) {
            case 1:
                String urlStr = "" + bundle.get("gcm.notification.url");
                sendNotificationToOpenBrowser(bodyStr, urlStr);
                break;
            case 2:
                sendNewMessageBroadcast();
                break;
            case 5:
                Intent intentNewMsg = new Intent("PassengerNewMsg");
                intentNewMsg.setPackage(mContext.getPackageName());
                // A fixed prefix is removed from the body before it is forwarded.
                intentNewMsg.putExtra("msg", bodyStr.replace("\u0631\u0627\u0646\u0646\u062f\u0647:", ""));
                mContext.sendBroadcast(intentNewMsg);
                break;
            case 6:
                if (Passenger.TTransitInfo.id > 0) {
                    Intent resetIntent = new Intent("Map_broadcast_receiver");
                    resetIntent.setPackage(context.getPackageName());
                    resetIntent.putExtra("action", "closeMapActivity");
                    // Both extras ride one broadcast, so the map screen reads "action" and EditDst
                    // reads "actionEdit".
                    resetIntent.putExtra("actionEdit", "closeEditTransitActivity");
                    context.sendBroadcast(resetIntent);
                    Passenger.TTransitInfo.resetTTransitInfo();
                    Intent splashIntent = new Intent(mContext, SplashActivity.class);
                    // NEW_TASK is needed to start an activity from a receiver's context.
                    splashIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(splashIntent);
                }

        }

        // Runs for every message, handled or not, so GcmReceiver still does its own processing.
        super.onReceive(context, intent);
    }

    private void sendNewMessageBroadcast() {

        Intent intent = new Intent("GCM_MESSAGE");
        intent.setPackage(mContext.getPackageName());
        mContext.sendBroadcast(intent);

    }

    private void sendNotificationToOpenBrowser(String message, String urlStr) {

        // Gives an id from 10 to 79, used as both the notification id and the PendingIntent
        // request code, so successive notifications usually neither replace each other nor share
        // an intent.
        int notificationId = new Random().nextInt(70) + 10;
        Intent notificationIntent = new Intent(android.content.Intent.ACTION_VIEW);
        notificationIntent.setData(Uri.parse(urlStr));
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext,
                notificationId, notificationIntent, PendingIntent.FLAG_ONE_SHOT);
        // Points the notification sound at the app's raw resource.
        Uri sound = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + mContext.getPackageName() + "/" + R.raw.obnolix);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mContext)
                .setSmallIcon(R.mipmap.notif)
                .setContentTitle("OBNOLIX")
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(sound)
                .setContentIntent(pendingIntent);

        // On Jelly Bean and later, the big-text style shows the whole message when expanded.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.setBigContentTitle("OBNOLIX");
            bigTextStyle.bigText(message);
            notificationBuilder.setStyle(bigTextStyle);
        }

        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(notificationId, notificationBuilder.build());

    }

}
