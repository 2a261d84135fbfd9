/*
 * Shows a titled message in a card with one close button, which runs an optional callback and then
 * dismisses the dialog. The card is sized from the screen width at construction, and the title
 * view is kept so callers can later right-align it or make it selectable.
 */
package com.obnolix.passenger.custom;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.CardView;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyboardShortcutGroup;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.obnolix.passenger.R;

import java.util.List;

public class CustomInformationDialog extends Dialog {

    OnClickListenerOfOkButton onClickListenerOfOkButton;
    TextView titleTxt;
    /**
     * Rounds dp × densityDpi/160; 40dp at 320 dpi gives 80 px.
     */
    public int convertDpToPixel(float dp){
        return Math.round(dp*(Resources.getSystem().getDisplayMetrics().densityDpi/160f));

    }
    public CustomInformationDialog(Context context, String title) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.information_popup);
        // A fully transparent background, so only the card shows, not the default dialog frame.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;

        CardView cardView=findViewById(R.id.infoCardView);
        ViewGroup.LayoutParams layoutParams = cardView.getLayoutParams();
        // The card is 40dp narrower than the screen, e.g. 720 − 80 = 640 px at 320 dpi.
        layoutParams.width=width-convertDpToPixel(40);
        cardView.setLayoutParams(layoutParams);
        titleTxt=findViewById(R.id.titleTxt);
        Button button=findViewById(R.id.closeBtn);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is read at click time, so it can be set at any point before the
                // press; with none set, the button only dismisses.
                if(onClickListenerOfOkButton!=null)
                    onClickListenerOfOkButton.okClicked();
                dismiss();
            }
        });
        titleTxt.setText(title);
    }

    public void changeTitleGravity(){
        titleTxt.setGravity(Gravity.RIGHT);
    }
    public void setSelectedText(){
        titleTxt.setTextIsSelectable(true);
    }

    @Override
    public void onProvideKeyboardShortcuts(List<KeyboardShortcutGroup> data, Menu menu, int deviceId) {

    }

    /**
     * Replaces any earlier listener; passing null makes the button dismiss without a callback.
     */
    public void setOnClickListenerOfOkButton(OnClickListenerOfOkButton onClickListenerOfOkButton) {
        this.onClickListenerOfOkButton = onClickListenerOfOkButton;
    }

    public interface OnClickListenerOfOkButton{
        void okClicked();
    }
}
