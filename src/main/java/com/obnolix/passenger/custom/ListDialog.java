/*
 * Shows a titleless list dialog whose rows come from a TypedArray, and reports the chosen row's id
 * and the dialog's dismissal to one listener set through setSelectedListInterface. The constructor
 * does all the setup: layout, the slide-in animation, a card width fitted to the screen, and the
 * adapter. dismiss fires dialogDismissed unless shouldRevokeinterfaceDismiss was set false just
 * before, and every dismiss sets that flag back to true.
 */
package com.obnolix.passenger.custom;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.CardView;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListView;

import com.obnolix.passenger.R;
import com.obnolix.passenger.adapter.ListDialogAdapter;

public class ListDialog extends Dialog {

    Context context;
    ListView listView;
    CardView parentCardView;
    ListDialogAdapter listDialogAdapter;
    selectedListInterface dialogInterface;


    public ListDialog(Context context, TypedArray typedArray) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.list_dialog);
        listDialogAdapter = new ListDialogAdapter(context, typedArray);
        listView = findViewById(R.id.list);
        this.context = context;
        // A transparent window background leaves only the layout's own card visible, without the
        // default dialog panel behind it.
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        getWindow().getAttributes().windowAnimations = R.style.slideoutDialogAnimation;
        ViewGroup root = (ViewGroup) getWindow().getDecorView();
        View animationView = root.getChildAt(0);
        Animation animation = AnimationUtils.loadAnimation(context, android.R.anim.slide_in_left);
        animationView.startAnimation(animation);
        parentCardView = findViewById(R.id.parentCardView);
        final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        final Point size = new Point();
        display.getSize(size);
        final int width = size.x;
        ViewGroup.LayoutParams layoutParams = parentCardView.getLayoutParams();
        // The card's width is the screen width less 20dp; e.g. a 1080 px wide screen at 480 dpi
        // gives 1080 - 60 = 1020 px.
        layoutParams.width = width - convertDpToPixel(20);
        parentCardView.setLayoutParams(layoutParams);
        setCancelable(true);
        listView.setAdapter(listDialogAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A row can be tapped before any listener is set, so the null check drops that
                // click. The adapter's item id is passed on, not the row position.
                if (dialogInterface != null)
                    dialogInterface.selectedRow(id);
            }
        });
    }

    public int convertDpToPixel(float dp) {
        // Scales by densityDpi over the 160 dpi baseline, using the system display metrics rather
        // than the dialog's context; 20dp at 320 dpi gives 40 px.
        float px = dp * (Resources.getSystem().getDisplayMetrics().densityDpi / 160f);
        return Math.round(px);
    }

    public interface selectedListInterface {
        void selectedRow(long id);

        void dialogDismissed();
    }

    public void setSelectedListInterface(selectedListInterface dialogInterface) {
        this.dialogInterface = dialogInterface;
    }
    /**
     * Set this false right before calling dismiss to skip exactly one dialogDismissed callback.
     */
    public boolean shouldRevokeinterfaceDismiss = true;
    @Override
    public void dismiss() {
        super.dismiss();
        if (shouldRevokeinterfaceDismiss && dialogInterface != null)
            dialogInterface.dialogDismissed();
        // Reset here so that later dismisses report to the listener again.
        shouldRevokeinterfaceDismiss = true;
    }
}
