/*
 * Collects a cancel reason from a radio choice, free text or both, and hands it to the caller. The
 * constructor sets the window animation, slides the content in from the left and widens the card
 * to the screen width minus 30dp. The checked radio's label is recorded in reason. The verify
 * button combines reason with the trimmed text and shows a toast if both are empty; otherwise it
 * passes the result to the callback and dismisses.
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
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.obnolix.passenger.R;

public class CancelReasonsDialog extends Dialog {

    /**
     * Label of the checked radio button, or null until one is checked. Verify may extend it with
     * the typed text.
     */
    String reason;
    EditText otherReasonEt;
    CardView parentCardView;
    Button verifyBtn;
    CancelReasonInterface dialogInterface;
    Context context;

    private RadioGroup radioGroup;

    public int convertDpToPixel(float dp) {
        Resources resources = Resources.getSystem();
        float px = dp * (resources.getDisplayMetrics().densityDpi / 160f);
        return Math.round(px);
    }

    public CancelReasonsDialog(Context context, CancelReasonInterface dialogInterface) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.cancel_reasons_dialog);
        this.context = context;
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().getAttributes().windowAnimations = R.style.slideoutDialogAnimation;
        ViewGroup root = (ViewGroup) getWindow().getDecorView();
        // The first child of the decor view is the dialog content, which is animated in when the
        // dialog is built.
        final View animationView = root.getChildAt(0);
        final Animation animation = AnimationUtils.loadAnimation(context, android.R.anim.slide_in_left);
        animationView.startAnimation(animation);

        this.dialogInterface = dialogInterface;
        otherReasonEt = findViewById(R.id.otherReasonEt);
        verifyBtn = findViewById(R.id.verifyBtn);
        parentCardView = findViewById(R.id.parentCardView);

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point screenSize = new Point();
        display.getSize(screenSize);
        int width = screenSize.x;

        ViewGroup.LayoutParams params = parentCardView.getLayoutParams();
        // Example: at 480 dpi, 30dp is 90 px, so a 1080 px screen gives a 990 px card.
        params.width = width - convertDpToPixel(30);
        parentCardView.setLayoutParams(params);

        radioGroup = findViewById(R.id.radios);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // This will get the radiobutton that has changed in its check state
                RadioButton checkedRadioButton = findViewById(checkedId);
                // A later check replaces the earlier label, so only the last radio chosen counts.
                reason = checkedRadioButton.getText().toString();
            }
        });

        verifyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // No radio and blank text shows a toast and keeps the dialog open. Text alone
                // becomes the reason, and a radio alone is sent as it is. Both together are joined
                // with "|", so a label "Late" and the text "no answer" give "Late|no answer".
                if ((reason == null) && (otherReasonEt.getText().toString().trim().equals(""))) {
                    Toast.makeText(context, context.getString(R.string.enter_cancel_reason), Toast.LENGTH_LONG).show();
                } else if (reason == null)
                    reason = otherReasonEt.getText().toString().trim();
                else if (!otherReasonEt.getText().toString().trim().equals("")) {
                    reason += "|";
                    reason += otherReasonEt.getText().toString().trim();
                }
                // Repeats the empty check, so the callback runs in every case except the one that
                // showed the toast.
                if (!((reason == null) && (otherReasonEt.getText().toString().trim().equals("")))) {
                    dialogInterface.verifiedClicked(reason);
                    dismiss();
                }
            }
        });

        // A back press or outside touch closes it without calling the callback.
        setCancelable(true);
    }

    public interface CancelReasonInterface {
        public void verifiedClicked(String reason);
    }
}
