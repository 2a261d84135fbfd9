package com.obnolix.passenger;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.TextView;

import com.obnolix.passenger.DataUtils.Choosed_place;
import com.obnolix.passenger.DataUtils.Choosed_transit;
import com.obnolix.passenger.DataUtils.Passenger;
import com.wooplr.spotlight.SpotlightView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

/**
 * Process-wide setup (preferences, default font) and what the screens share: the chosen language,
 * the non-Persian texts from the login's e_config, the intro spotlight, the "driver accepted"
 * notification and the local store of favourite paths and places.
 */
public class ObnolixApplication extends Application {

    private FavoritesDbHelper favoritesDbHelper;

    @Override
    public void onCreate() {
        super.onCreate();
        // Every SharedPreferencesManager read and write needs this first.
        SharedPreferencesManager.init(this);
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/iransans.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build());
        favoritesDbHelper = new FavoritesDbHelper(this);
    }

    // Language --------------------------------------------------------------------------------------

    /**
     * Applies the stored "localekey" ("fa" when none is stored) to the given context's resources
     * and to the application's. When that changes the language in force, a "change_lang" broadcast
     * tells the open map screen to refresh its texts.
     */
    public void changeLanguage(Context context) {
        Locale locale = new Locale(SharedPreferencesManager.read("localekey", "fa"));
        Locale before = getResources().getConfiguration().locale;
        Locale.setDefault(locale);

        applyLocale(context.getResources(), locale);
        if (context.getResources() != getResources()) {
            applyLocale(getResources(), locale);
        }

        if (before == null || !before.getLanguage().equals(locale.getLanguage())) {
            Intent intent = new Intent("change_lang");
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
        }
    }

    private void applyLocale(Resources resources, Locale locale) {
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    /**
     * Name of the language stored in "localetag" (0 fa, 1 en, 2 ar), as the settings screen shows
     * it.
     */
    public String getSelectedLangName() {
        switch (SharedPreferencesManager.read("localetag", 0)) {
            case 1:
                return getString(R.string.english_str);
            case 2:
                return getString(R.string.arabic_str);
            default:
                return getString(R.string.farsi_str);
        }
    }

    /**
     * Sets the non-Persian texts that the login's e_config holds for this screen. The config is
     * keyed by the activity's class simple name, and each entry maps a view's id name to its text.
     * Views are looked up in root, or in the activity when root is null. Nothing happens for
     * Persian (localetag 0), nor for a screen or id the config or the layout does not have.
     */
    public void changeView(Activity activity, View root) throws JSONException {
        JSONObject enConfig = Passenger.TPassenger.enConfig;
        String screenName = activity.getClass().getSimpleName();
        if (SharedPreferencesManager.read("localetag", 0) == 0 || enConfig == null || !enConfig.has(screenName))
            return;

        JSONObject screenTexts = enConfig.getJSONObject(screenName);
        Iterator<String> idNames = screenTexts.keys();
        while (idNames.hasNext()) {
            String idName = idNames.next();
            int id = getResources().getIdentifier(idName, "id", getPackageName());
            if (id == 0)
                continue;
            View view = root != null ? root.findViewById(id) : activity.findViewById(id);
            if (view instanceof TextView)
                ((TextView) view).setText(screenTexts.getString(idName));
        }
    }

    /**
     * Same spotlight as the map screen's intro, without a follow-up step. usageId makes it show
     * once. The returned view lets callers check isShown().
     */
    public SpotlightView showIntro(View view, String usageId, String header, String body, Activity activity) {
        return new SpotlightView.Builder(activity)
                .introAnimationDuration(400)
                .enableRevealAnimation(true)
                .performClick(true)
                .fadeinTextDuration(200)
                .setTypeface(Typeface.createFromAsset(getAssets(), "fonts/iransans.ttf"))
                .headingTvColor(Color.parseColor("#FFFFFF"))
                .headingTvSize(16)
                .headingTvText(header)
                .subHeadingTvColor(Color.parseColor("#ffffff"))
                .subHeadingTvSize(14)
                .subHeadingTvText(body)
                .maskColor(Color.parseColor("#dc000000"))
                .target(view)
                .lineAnimDuration(200)
                .lineAndArcColor(Color.parseColor("#1b426b"))
                .dismissOnTouch(true)
                .dismissOnBackPress(true)
                .enableDismissAfterShown(false)
                .usageId(usageId) //UNIQUE ID
                .show();
    }

    // Notification ----------------------------------------------------------------------------------

    /**
     * Tells the passenger which driver and car accepted the trip. Tapping it opens the map screen.
     */
    public void sendAcceptDriverNotification(int notificationId, String driverFullName, String carName, String pelak) {
        Intent intent = new Intent(this, MapActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        int flags = PendingIntent.FLAG_ONE_SHOT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            flags |= PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pIntent = PendingIntent.getActivity(this, notificationId, intent, flags);

        String NOTIFICATION_CHANNEL_ID = getString(R.string.default_notification_channel_id);
        String message = getString(R.string.driver_accepted_notif_body, driverFullName, carName, pelak);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.mipmap.notif)
                .setColor(getResources().getColor(R.color.purple800))
                .setContentTitle(getString(R.string.driver_accepted_notif_title))
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setAutoCancel(true)
                .setContentIntent(pIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "obnolix_channel", NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(mChannel);
        }
        notificationManager.notify(notificationId, notificationBuilder.build());
    }

    // Favourite paths and places --------------------------------------------------------------------

    /**
     * Stores a favourite path under the server's id, replacing a row with the same id. extraStr and
     * extraLong are kept as given; every caller passes "" and 0.
     */
    public void insertTransit(long id, String src, String dst, String twoDst, String srcTitle, String dstTitle,
                              String extraStr, long extraLong, String title) {
        ContentValues values = new ContentValues();
        values.put(FavoritesDbHelper.ID, id);
        values.put(FavoritesDbHelper.SRC, src);
        values.put(FavoritesDbHelper.DST, dst);
        values.put(FavoritesDbHelper.TWO_DST, twoDst);
        values.put(FavoritesDbHelper.SRC_TITLE, srcTitle);
        values.put(FavoritesDbHelper.DST_TITLE, dstTitle);
        values.put(FavoritesDbHelper.EXTRA_STR, extraStr);
        values.put(FavoritesDbHelper.EXTRA_LONG, extraLong);
        values.put(FavoritesDbHelper.TITLE, title);
        favoritesDbHelper.getWritableDatabase().insertWithOnConflict(FavoritesDbHelper.TRANSITS, null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Stores a favourite place under the server's id, replacing a row with the same id.
     */
    public void insertPlace(long id, String title, String address, String latlng) {
        ContentValues values = new ContentValues();
        values.put(FavoritesDbHelper.ID, id);
        values.put(FavoritesDbHelper.TITLE, title);
        values.put(FavoritesDbHelper.ADDRESS, address);
        values.put(FavoritesDbHelper.LATLNG, latlng);
        favoritesDbHelper.getWritableDatabase().insertWithOnConflict(FavoritesDbHelper.PLACES, null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Every stored path, in id order.
     */
    public List<Choosed_transit> getTransitList() {
        List<Choosed_transit> list = new ArrayList<>();
        Cursor cursor = favoritesDbHelper.getReadableDatabase().query(FavoritesDbHelper.TRANSITS, null,
                null, null, null, null, FavoritesDbHelper.ID);
        try {
            while (cursor.moveToNext()) {
                list.add(new Choosed_transit(
                        cursor.getLong(cursor.getColumnIndexOrThrow(FavoritesDbHelper.ID)),
                        cursor.getString(cursor.getColumnIndexOrThrow(FavoritesDbHelper.SRC)),
                        cursor.getString(cursor.getColumnIndexOrThrow(FavoritesDbHelper.DST)),
                        cursor.getString(cursor.getColumnIndexOrThrow(FavoritesDbHelper.SRC_TITLE)),
                        cursor.getString(cursor.getColumnIndexOrThrow(FavoritesDbHelper.DST_TITLE)),
                        cursor.getString(cursor.getColumnIndexOrThrow(FavoritesDbHelper.TITLE))));
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    /**
     * Every stored place, in id order.
     */
    public List<Choosed_place> getPlacesList() {
        List<Choosed_place> list = new ArrayList<>();
        Cursor cursor = favoritesDbHelper.getReadableDatabase().query(FavoritesDbHelper.PLACES, null,
                null, null, null, null, FavoritesDbHelper.ID);
        try {
            while (cursor.moveToNext()) {
                list.add(new Choosed_place(
                        cursor.getLong(cursor.getColumnIndexOrThrow(FavoritesDbHelper.ID)),
                        cursor.getString(cursor.getColumnIndexOrThrow(FavoritesDbHelper.TITLE)),
                        cursor.getString(cursor.getColumnIndexOrThrow(FavoritesDbHelper.ADDRESS)),
                        cursor.getString(cursor.getColumnIndexOrThrow(FavoritesDbHelper.LATLNG))));
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    public void deleteTransit(long id) {
        favoritesDbHelper.getWritableDatabase().delete(FavoritesDbHelper.TRANSITS, FavoritesDbHelper.ID + " = ?",
                new String[]{String.valueOf(id)});
    }

    public void deletePlace(long id) {
        favoritesDbHelper.getWritableDatabase().delete(FavoritesDbHelper.PLACES, FavoritesDbHelper.ID + " = ?",
                new String[]{String.valueOf(id)});
    }

    /**
     * Empties the paths table, before a fresh download from the server or on logout.
     */
    public void deleteTransitTableData() {
        favoritesDbHelper.getWritableDatabase().delete(FavoritesDbHelper.TRANSITS, null, null);
    }

    /**
     * Empties the places table, before a fresh download from the server or on logout.
     */
    public void deletePlaceTableData() {
        favoritesDbHelper.getWritableDatabase().delete(FavoritesDbHelper.PLACES, null, null);
    }

    /**
     * The favourites database: one table of paths and one of places, each keyed by the server's id.
     */
    static class FavoritesDbHelper extends SQLiteOpenHelper {
        static final String DATABASE_NAME = "favorites.db";
        static final int DATABASE_VERSION = 1;
        static final String TRANSITS = "transits";
        static final String PLACES = "places";
        static final String ID = "id";
        static final String SRC = "src";
        static final String DST = "dst";
        static final String TWO_DST = "two_dst";
        static final String SRC_TITLE = "src_title";
        static final String DST_TITLE = "dst_title";
        static final String EXTRA_STR = "extra_str";
        static final String EXTRA_LONG = "extra_long";
        static final String TITLE = "title";
        static final String ADDRESS = "address";
        static final String LATLNG = "latlng";

        FavoritesDbHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TRANSITS + " (" + ID + " INTEGER PRIMARY KEY, " + SRC + " TEXT, "
                    + DST + " TEXT, " + TWO_DST + " TEXT, " + SRC_TITLE + " TEXT, " + DST_TITLE + " TEXT, "
                    + EXTRA_STR + " TEXT, " + EXTRA_LONG + " INTEGER, " + TITLE + " TEXT)");
            db.execSQL("CREATE TABLE " + PLACES + " (" + ID + " INTEGER PRIMARY KEY, " + TITLE + " TEXT, "
                    + ADDRESS + " TEXT, " + LATLNG + " TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
