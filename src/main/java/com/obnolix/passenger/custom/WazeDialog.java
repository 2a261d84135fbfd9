/*
 * Offers up to three map points (the source and one or two destinations) as cards. Tapping a card
 * opens a chooser of navigation apps for that point and then closes the dialog. openNavigator
 * builds three URIs in a fixed order from the same coordinate text and asks the package manager
 * which activities handle each one. It collects one explicit intent per app, taken from the first
 * URI that app can handle; one package is never offered, and another is skipped only for the first
 * URI. The first collected intent becomes the chooser's main target and the rest are added as
 * initial intents. If nothing is collected, only an error is logged.
 */
package com.obnolix.passenger.custom;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Parcelable;
import android.support.v7.widget.CardView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.obnolix.passenger.R;

import java.util.ArrayList;
import java.util.List;

public class WazeDialog extends Dialog {

    /**
     * Uses the same density scaling as the other dialogs. For example, 40 dp at 240 dpi gives 40 *
     * 1.5 = 60 px.
     */
    public int convertDpToPixel(float dp) {

        Resources resources = Resources.getSystem();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * (metrics.densityDpi / 160f);
        return Math.round(px);
    }

    CardView dst2CardView;
    CardView dstCardView;
    CardView srcCardView;

    Context context;

    public WazeDialog(final Context context, final String srcLatLng, final String dstLatLng,
                      final String dst2LatLng) {
        super(context);
        this.context = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.waze_layout);

        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dst2CardView = findViewById(R.id.dst2CardView);
        dstCardView = findViewById(R.id.dstCardView);
        srcCardView = findViewById(R.id.srcCardView);

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        ViewGroup.LayoutParams params = srcCardView.getLayoutParams();
        // All three cards get the same width, the screen width minus 40 dp, so they line up.
        params.width = width - convertDpToPixel(40);
        srcCardView.setLayoutParams(params);
        ViewGroup.LayoutParams params2 = dstCardView.getLayoutParams();
        params2.width = width - convertDpToPixel(40);
        dstCardView.setLayoutParams(params2);
        ViewGroup.LayoutParams params3 = dst2CardView.getLayoutParams();
        params3.width = width - convertDpToPixel(40);
        dst2CardView.setLayoutParams(params3);

        setCancelable(true);

        // A second destination of "", "0.0" or "0,0" counts as absent and its card is hidden.
        // dst2LatLng must not be null here.
        if (dst2LatLng.equals("") || dst2LatLng.equals("0.0") || dst2LatLng.equals("0,0")) {
            dst2CardView.setVisibility(View.GONE);
        } else {
            dst2CardView.setVisibility(View.VISIBLE);
        }

        srcCardView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openNavigator(srcLatLng);
                // dismiss runs only after openNavigator returns, so the chooser has already been
                // started, or the error logged, by then.
                dismiss();
            }
        });
        dstCardView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openNavigator(dstLatLng);
                dismiss();
            }
        });
        dst2CardView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openNavigator(dst2LatLng);
                dismiss();
            }
        });
    }

    void openNavigator(String latlng) {

        // The array order sets priority: an app that handles several of these URIs is bound to the
        // earliest one. For example, an app matching both urls[1] and urls[2] is offered only with
        // the urls[1] link.
        String urls[] = new String[3];
        urls[0] = "waze://" + "?ll=" + latlng + "&navigate=yes";
        urls[1] = "google.navigation:q=" + latlng;
        urls[2] = "geo:" + latlng + "?q=" + latlng;
        List<Intent> targets = new ArrayList<Intent>();
        List<String> names = new ArrayList<String>();
        for (int index = 0; index < urls.length; index++) {
            Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urls[index]));
            // Flag 0 lists every matching activity, not only those that declare the default
            // category.
            List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(viewIntent, 0);

            if (!activities.isEmpty()) {
                for (ResolveInfo resolveInfo : activities) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    // The comparison lowercases the package name, and the package matched here is
                    // left out for all three URIs.
                    if (!packageName.toLowerCase().equals("cab.snapp.passenger")) {
                        if (index == 0 && packageName.equals("org.rajman.neshan.traffic.tehran.navigator")) {
                            // this app is not offered for the waze link
                        } else {
                            // each app is offered only once, with the first link it can handle
                            boolean alreadyHave = false;
                            // A linear scan is enough here, since names holds at most one entry
                            // per app found.
                            for (String name : names) {
                                if (name.equals(packageName)) {
                                    alreadyHave = true;
                                }
                            }
                            if (alreadyHave == false) {

                                Intent appIntent = new Intent();
                                // Setting both the component and the package pins the intent to
                                // the exact activity the package manager reported.
                                ComponentName comp = new ComponentName(packageName, resolveInfo.activityInfo.name);
                                appIntent.setComponent(comp);
                                appIntent.setAction(Intent.ACTION_VIEW);
                                appIntent.setData(Uri.parse(urls[index]));
                                appIntent.setPackage(packageName);
                                targets.add(appIntent);
                                names.add(packageName);
                            }
                        }
                    }
                }
            }
        }

        if (!targets.isEmpty()) {
            // remove(0) takes the first collected intent as the chooser's base, and the remaining
            // ones are passed as EXTRA_INITIAL_INTENTS. For example, with three apps found, one is
            // the base target and the other two are initial intents.
            Intent chooser = Intent.createChooser(targets.remove(0),
                    context.getString(R.string.choose_ypur_nav_app));
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, targets.toArray(new Parcelable[] {}));
            context.startActivity(chooser);
        } else {
            // With no matching app, the user sees nothing, but the card's click handler still
            // dismisses the dialog.
            Log.e("Error", "No Apps can perform your task");
        }

    }

}
