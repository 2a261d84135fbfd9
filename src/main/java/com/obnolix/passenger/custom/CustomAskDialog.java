/*
 * Shows a yes/no prompt with a title and two buttons, and forwards each press to a DialogInterface
 * callback. Both constructors inflate the same layout and then run setup, which sizes the panel
 * and wires the buttons. The longer constructor then adds the string passed back on "yes", the
 * cancel flag and custom button labels.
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

public class CustomAskDialog extends Dialog implements View.OnClickListener {
    Button yesBtn,noBtn;
    DialogInterface dialogInterface;
    boolean cancelable;
    String moreData;
    /**
     * Scales dp by densityDpi/160 from the system display metrics and rounds; for example, 40dp at
     * 480 dpi gives 40 × 3 = 120 px.
     */
    public int convertDpToPixel(float dp){
        return Math.round(dp*(Resources.getSystem().getDisplayMetrics().densityDpi/160f));

    }
    public interface DialogInterface{
        void yesClicked(String arg);
        void noClicked();
    }
    /**
     * Leaves moreData null and the cancelable field false, so yesClicked receives null and
     * getIsCancelable reports false.
     */
    public CustomAskDialog(Context context, DialogInterface dialogInterface, String title) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.ask_prompt);
        setup(context,dialogInterface,title);
    }

    public CustomAskDialog(Context context, DialogInterface dialogInterface, String title,
                           String moreData, boolean cancelable, String agreeString, String disagreeString) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.ask_prompt);
        setup(context,dialogInterface,title);
        this.moreData=moreData;
        // The Dialog setting governs back-key and outside-touch dismissal; the field only keeps a
        // copy for getIsCancelable.
        setCancelable(cancelable);
        this.cancelable=cancelable;
        ((Button)findViewById(R.id.agreeBtn)).setText(agreeString);
        ((Button)findViewById(R.id.disagreeBtn)).setText(disagreeString);
    }

    void setup(Context context, DialogInterface dialogInterface, String title){
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;

        LinearLayout linear=findViewById(R.id.parentLinear);
        ViewGroup.LayoutParams layoutParams = linear.getLayoutParams();
        // The panel is the screen width less 40dp; a 1080 px screen at 480 dpi gives 1080 − 120 =
        // 960 px.
        layoutParams.width=width-convertDpToPixel(40);
        linear.setLayoutParams(layoutParams);
        ((TextView)findViewById(R.id.titleTxt)).setText(title);
        yesBtn=findViewById(R.id.agreeBtn);
        noBtn=findViewById(R.id.disagreeBtn);
        yesBtn.setOnClickListener(this);
        noBtn.setOnClickListener(this);
        this.dialogInterface=dialogInterface;
    }

    @Override
    public void onClick(View view) {
        // Neither branch dismisses the dialog, so closing it after a press is left to the
        // callback.
        switch (view.getId()){
            case R.id.agreeBtn:
                dialogInterface.yesClicked(moreData);
                break;
            case R.id.disagreeBtn:
                dialogInterface.noClicked();
                break;
        }
    }
    public boolean getIsCancelable(){
        return cancelable;
    }

    @Override
    public void onProvideKeyboardShortcuts(List<KeyboardShortcutGroup> data, Menu menu, int deviceId) {

    }
}
