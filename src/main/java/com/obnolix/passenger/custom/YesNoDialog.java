/*
 * Builds a titled yes/no dialog whose panel is sized from the display width, and routes both
 * button taps through its own onClick to an optional OnClickListenerOfButtons. The constructor
 * does all the setup, so the buttons, the panel and the listener field are ready for subclasses
 * such as LoadingYesNoDialog, which adds to parentLinear and overrides onClick.
 */
package com.obnolix.passenger.custom;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.view.Display;
import android.view.KeyboardShortcutGroup;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obnolix.passenger.R;

import java.util.List;

/**
 * Yes/no question on the ask_prompt layout. Either button calls the listener, if one is set, and
 * then dismisses the dialog.
 */
public class YesNoDialog extends Dialog implements View.OnClickListener {
    /**
     * Package-visible so LoadingYesNoDialog can enable the buttons, add views to the panel and
     * call the listener.
     */
    Button okBtn, cancelBtn;
    LinearLayout parentLinear;
    OnClickListenerOfButtons onClickListenerOfButtons;

    /**
     * Scales by densityDpi / 160, the baseline density: 40dp at 480 dpi gives 40 × 3 = 120 px. It
     * reads the system's display metrics, not those of the dialog's context.
     */
    public int convertDpToPixel(float dp) {
        return Math.round(dp * (Resources.getSystem().getDisplayMetrics().densityDpi / 160f));
    }

    public YesNoDialog(Context context, String title) {
        super(context);
        // Must come before setContentView, because Android refuses window features once content is
        // set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.ask_prompt);
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        // Fills size with the display's width and height in pixels.
        display.getSize(size);
        int width = size.x;

        parentLinear = findViewById(R.id.parentLinear);
        ViewGroup.LayoutParams layoutParams = parentLinear.getLayoutParams();
        // 40dp narrower than the display, like CustomAskDialog.
        layoutParams.width = width - convertDpToPixel(40);
        parentLinear.setLayoutParams(layoutParams);
        ((TextView) findViewById(R.id.titleTxt)).setText(title);
        okBtn = findViewById(R.id.agreeBtn);
        cancelBtn = findViewById(R.id.disagreeBtn);
        okBtn.setOnClickListener(this);
        cancelBtn.setOnClickListener(this);
    }

    public void setOnClickListenerOfButtons(OnClickListenerOfButtons onClickListenerOfButtons) {
        this.onClickListenerOfButtons = onClickListenerOfButtons;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.agreeBtn:
                // The listener runs before dismiss, so it still sees the dialog open; with no
                // listener a tap only dismisses. Views with other ids are ignored.
                if (onClickListenerOfButtons != null)
                    onClickListenerOfButtons.okClicked();
                dismiss();
                break;
            case R.id.disagreeBtn:
                if (onClickListenerOfButtons != null)
                    onClickListenerOfButtons.cancelClicked();
                dismiss();
                break;
        }
    }

    /**
     * Adds no keyboard shortcut groups.
     */
    @Override
    public void onProvideKeyboardShortcuts(List<KeyboardShortcutGroup> data, Menu menu, int deviceId) {

    }

    /**
     * Set through setOnClickListenerOfButtons; each method is called for one of the two buttons.
     */
    public interface OnClickListenerOfButtons {
        void okClicked();

        void cancelClicked();
    }
}
