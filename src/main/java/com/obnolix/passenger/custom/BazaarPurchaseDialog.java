/*
 * Offers three credit purchase options as cards and passes the chosen product id and amount string
 * to the caller. The constructor inflates the layout and widens each card to the screen width
 * minus 40dp. Each card is wired so a tap sends its fixed pair to the callback and dismisses the
 * dialog. The dialog can be cancelled without a choice, and then the callback is not called.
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

import com.obnolix.passenger.R;

public class BazaarPurchaseDialog extends Dialog {
    BazaarCreditSelected bazaarCreditSelectedInterface;
    CardView btn5, btn10, btn20;
    Context context;

    /**
     * Scales by the system display density relative to 160 dpi and rounds the result. At 480 dpi,
     * 40dp gives 40 × 3 = 120 px.
     */
    public int convertDpToPixel(float dp) {
        Resources resources = Resources.getSystem();
        float px = dp * (resources.getDisplayMetrics().densityDpi / 160f);
        return Math.round(px);
    }

    public BazaarPurchaseDialog(final Context context, BazaarCreditSelected bazaarCreditSelectedInterface) {
        super(context);

        this.context = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.bazar_purchase);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        btn5 = (CardView) findViewById(R.id.btn5);
        btn10 = (CardView) findViewById(R.id.btn10);
        btn20 = (CardView) findViewById(R.id.btn20);

        this.bazaarCreditSelectedInterface = bazaarCreditSelectedInterface;

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point screenSize = new Point();
        display.getSize(screenSize);
        // Screen width in pixels from the default display, used to size the cards.
        int width = screenSize.x;

        ViewGroup.LayoutParams params = btn5.getLayoutParams();
        // On a 1080 px wide screen at 480 dpi, each card becomes 1080 − 120 = 960 px wide.
        params.width = width - convertDpToPixel(40);
        btn5.setLayoutParams(params);

        params = btn10.getLayoutParams();
        params.width = width - convertDpToPixel(40);
        btn10.setLayoutParams(params);

        params = btn20.getLayoutParams();
        params.width = width - convertDpToPixel(40);
        btn20.setLayoutParams(params);

        setCancelable(true);

        btn5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each card sends its own hard-coded product id and amount string, and the
                // callback gets them before the dialog closes.
                bazaarCreditSelectedInterface.getSkuPremume("com.obnolix.passenger_50000", "5000");
                dismiss();
            }
        });

        btn10.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bazaarCreditSelectedInterface.getSkuPremume("com.obnolix.passenger_100000", "10000");
                dismiss();
            }
        });

        btn20.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bazaarCreditSelectedInterface.getSkuPremume("com.obnolix.passenger_200000", "20000");
                dismiss();
            }
        });
    }

    /**
     * Implemented by the caller to start the purchase for the chosen option.
     */
    public interface BazaarCreditSelected {
        public void getSkuPremume(String sku, String count);
    }
}
