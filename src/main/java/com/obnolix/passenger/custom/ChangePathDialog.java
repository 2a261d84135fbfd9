/*
 * Offers to change the main destination, or to add or change a second one, then opens
 * ChangeDstActivity with a dst_type extra that says which. The constructor widens both cards to
 * the screen width minus 40dp and picks the second card's label from the dst2 argument. Each card
 * starts the activity and then dismisses the dialog.
 */
package com.obnolix.passenger.custom;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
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
import android.widget.TextView;

import com.obnolix.passenger.ChangeDstActivity;
import com.obnolix.passenger.R;

public class ChangePathDialog extends Dialog {

    Context mContext;
    CardView dstCardView, dst2CardView;
    TextView dst2Txt;
    /**
     * 1 means there is no second destination yet (add), and 0 means one exists (change). The value
     * is sent after "2," in dst_type.
     */
    int isAddDst2 = 1;

    public int convertDpToPixel(float dp) {
        Resources resources = Resources.getSystem();
        float px = dp * (resources.getDisplayMetrics().densityDpi / 160f);
        return Math.round(px);
    }

    public ChangePathDialog(Context context, String dst2) {
        super(context);
        this.mContext = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.change_path_dialog);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dst2CardView = findViewById(R.id.dst2CardView);
        dstCardView = findViewById(R.id.dstCardView);
        dst2Txt = findViewById(R.id.dst2Txt);

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point screenSize = new Point();
        display.getSize(screenSize);
        int width = screenSize.x;

        ViewGroup.LayoutParams params = dstCardView.getLayoutParams();
        params.width = width - convertDpToPixel(40);
        dstCardView.setLayoutParams(params);

        params = dst2CardView.getLayoutParams();
        params.width = width - convertDpToPixel(40);
        dst2CardView.setLayoutParams(params);

        setCancelable(true);

        // An empty string, or a zero written with a dot or a comma, counts as no second
        // destination. The add label is then shown and isAddDst2 stays 1.
        if (dst2.equals("") || dst2.equals("0.0") || dst2.equals("0,0"))
            dst2Txt.setText(context.getString(R.string.add_dst2));
        else {
            dst2Txt.setText(context.getString(R.string.change_dst2));
            isAddDst2 = 0;
        }

        dstCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext, ChangeDstActivity.class);
                // "1" selects the main destination.
                intent.putExtra("dst_type", "1");
                mContext.startActivity(intent);
                dismiss();
            }
        });

        dst2CardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext, ChangeDstActivity.class);
                // Gives "2,1" when adding a second destination and "2,0" when changing an existing
                // one.
                intent.putExtra("dst_type", "2," + isAddDst2);
                mContext.startActivity(intent);
                dismiss();
            }
        });
    }
}
