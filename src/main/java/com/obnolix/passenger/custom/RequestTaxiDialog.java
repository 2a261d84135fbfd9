/*
 * Shows a confirmation dialog for the trip held in the static Passenger.TTransitInfo: source,
 * destinations, pause, return, reservation time, price and discount code. The constructor fills
 * every view from that shared state once. After that, button clicks start a taxi request, reserve
 * a trip through HttpHandler, or re-price the trip with a typed or cleared discount code.
 * HttpHandler replies through getHttpResponse or getNullHttpResponse, which re-enable the controls
 * the click locked and refresh the price, and the calculating flag blocks clicks and dismissal
 * until a reply arrives.
 */
package com.obnolix.passenger.custom;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.CardView;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyboardShortcutGroup;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obnolix.passenger.CallTaxiActivity;
import com.obnolix.passenger.ConstantsURL;
import com.obnolix.passenger.DataUtils.ChangeDate;
import com.obnolix.passenger.DataUtils.Passenger;
import com.obnolix.passenger.HttpHandler;
import com.obnolix.passenger.R;
import com.github.silvestrpredko.dotprogressbar.DotProgressBar;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener and as the HttpHandler callback, so all three buttons and both
 * reply paths land in this one object.
 */
public class RequestTaxiDialog  extends Dialog implements View.OnClickListener, HttpHandler.HttpResponseInterface {

    /**
     * Set while the indefinite no-internet retry bar is up; showSnakeBarMessage checks it so short
     * messages do not cover the retry action.
     */
    Boolean isShowingInternetSnakeBar = false;
    /**
     * True from the moment a price check or reservation is sent until either reply callback runs;
     * while true, onClick and dismiss only show the calculating message.
     */
    Boolean calculating = false;
    Snackbar internetSnackbar;
    TextView tomantxt , discountTxt;
    EditText discountEt;
    TextView tripPriceTitleTxt;
    ProgressBar progressBar;
    TextView tripPriceTxt;
    Button requestBtn, closeDiscount, checkDiscountBtn;
    Context context;
    CardView parentCard;
    /**
     * Decides whether the discount entry row is shown, and with it whether callTaxi and
     * onBackPressed write or clear the shared discount code.
     */
    boolean showEnterDiscountCode;
    HttpHandler httpHandler;
    DotProgressBar priceProgressView;
    /**
     * Builds and fills the whole dialog here, so the views reflect TTransitInfo as it stood at
     * construction; later price changes come only through getHttpResponse.
     */
    public RequestTaxiDialog(Context context, boolean showEnterDiscountCode) {super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.request_taxi);
        this.showEnterDiscountCode = showEnterDiscountCode;
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        this.context = context;
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
            parentCard = findViewById(R.id.parentCard);
            ViewGroup.LayoutParams params = parentCard.getLayoutParams();
            // The card is screen width minus 40dp; e.g. on a 1080 px wide screen at 480 dpi, 40dp
            // is 120 px, leaving a 960 px card.
            params.width = width - convertDpToPixel(40);
            parentCard.setLayoutParams(params);
            this.setCancelable(true);
            TextView srcTitleTxt = findViewById(R.id.srcTitleTxt);
            TextView dstTitleTxt = findViewById(R.id.dstTitleTxt);
            TextView dst2TitleTxt = findViewById(R.id.dst2TitleTxt);
            TextView returnTitleTxt= findViewById(R.id.returnTitleTxt);
            TextView pauseMinTxt = findViewById(R.id.pauseMinTxt);
            TextView pauseMinTitleTxt = findViewById(R.id.pauseMinTitleTxt);
            TextView reserveTimeTxt = findViewById(R.id.reserveTimeTxt);
            tripPriceTitleTxt= findViewById(R.id.tripPriceTitleTxt);
            tripPriceTxt= findViewById(R.id.tripPriceTxt);
            tomantxt= findViewById(R.id.tomantxt);
            discountTxt= findViewById(R.id.discountTxt);
            discountEt= findViewById(R.id.discountEt);
            LinearLayout discountCardview = findViewById(R.id.discountCardview);
            LinearLayout resrveCardView = findViewById(R.id.resrveCardView);
            LinearLayout pauseCardView = findViewById(R.id.pauseCardView);
            LinearLayout dst2CardView = findViewById(R.id.dst2CardView);
            LinearLayout returnCardView = findViewById(R.id.returnCardView);
            LinearLayout enterDiscountCardview = findViewById(R.id.enterDiscountCardview);
            requestBtn= findViewById(R.id.requestBtn);
            closeDiscount= findViewById(R.id.closeDiscount);
            checkDiscountBtn= findViewById(R.id.checkDiscountBtn);
            progressBar= findViewById(R.id.progressBar);
            priceProgressView = findViewById(R.id.priceProgressView);
            requestBtn.setOnClickListener(this);
            closeDiscount.setOnClickListener(this);
            checkDiscountBtn.setOnClickListener(this);
            httpHandler = new HttpHandler(context, this);
            priceProgressView.setVisibility(View.GONE);
            // One indefinite snackbar is reused for every retry prompt; showRefreshSnakeBar only
            // replaces its action.
            internetSnackbar = Snackbar.make(parentCard, context.getString(R.string.check_internet_access), Snackbar.LENGTH_INDEFINITE);
            internetSnackbar.setActionTextColor(Color.YELLOW);
            TextView textView =  internetSnackbar.getView().findViewById(android.support.design.R.id.snackbar_text);
            textView.setTextColor(Color.WHITE);
        srcTitleTxt.setText(Passenger.TTransitInfo.srcTitle);
        dstTitleTxt.setText(Passenger.TTransitInfo.dstTitle);
        // The second destination row depends only on its coordinate being set, not on its title.
        if (Passenger.TTransitInfo.dst2Coord == null) {
            dst2CardView.setVisibility(View.GONE);
        }else{
            dst2TitleTxt.setText(Passenger.TTransitInfo.dst2Title);
            dst2CardView.setVisibility(View.VISIBLE);
        }
        if (Passenger.TTransitInfo.pauseMinutes == 0) {
            pauseCardView.setVisibility(View.GONE);
        }else{
            pauseCardView.setVisibility(View.VISIBLE);
        }
        // inOrder picks between two pause labels, and the return row can appear only when inOrder
        // is 0 and returned is nonzero.
        if (Passenger.TTransitInfo.inOrder == 0) {
            pauseMinTitleTxt.setText(context.getString(R.string.pause_min));
            if (Passenger.TTransitInfo.returned == 0) {
                returnCardView.setVisibility(View.GONE);
            }else{
                returnCardView.setVisibility(View.VISIBLE);
                returnTitleTxt.setText(context.getString(R.string.have_str));
            }
        }else{
            pauseMinTitleTxt.setText(context.getString(R.string.pause_inoder));
            returnCardView.setVisibility(View.GONE);
        }
        pauseMinTxt.setText(Passenger.TTransitInfo.pauseMinutes + " " + context.getString(R.string.minute));
        // p_price is shown as the amount to pay and compared with price; a lower p_price switches
        // to the discounted title. A p_price of 0 shows the free string and hides the currency
        // label with INVISIBLE, so the layout keeps its space.
        if (Passenger.TTransitInfo.p_price < Passenger.TTransitInfo.price) {
            tripPriceTitleTxt.setText(context.getString(R.string.discount_trip_price_str));
        }else{
            tripPriceTitleTxt.setText(context.getString(R.string.trip_price_str));
        }
        if (Passenger.TTransitInfo.p_price == 0) {
            tomantxt.setVisibility(View.INVISIBLE);
        }else {
            tomantxt.setVisibility(View.VISIBLE);
        }
        tripPriceTxt.setText(Passenger.TTransitInfo.p_price == 0? context.getString(R.string.free):String.valueOf(Passenger.TTransitInfo.p_price));
        // A null startTime means an immediate request; a set one means a reservation, which shows
        // the formatted time and changes the button text, background and spinner tint.
        if (Passenger.TTransitInfo.startTime == null) {
            resrveCardView.setVisibility(View.GONE);
            progressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor("#5c0157"), android.graphics.PorterDuff.Mode.SRC_IN);
            requestBtn.setBackgroundResource(R.drawable.purple_button_selector);
            requestBtn.setText(context.getString(R.string.request_car));
        }else{
            reserveTimeTxt.setText(getPersianDate(Passenger.TTransitInfo.startTime));
            resrveCardView.setVisibility(View.VISIBLE);
            progressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor("#14314f"), android.graphics.PorterDuff.Mode.SRC_IN);
            requestBtn.setBackgroundResource(R.drawable.blue_button_selector);
            requestBtn.setText(context.getString(R.string.reserve_car_str));
        }
        if (Passenger.TTransitInfo.discount_code != null) {
            discountCardview.setVisibility(View.VISIBLE);
            discountTxt.setText(Passenger.TTransitInfo.discount_code);
        }else{
            discountCardview.setVisibility(View.GONE);
        }
        // The entry row follows the constructor flag, independent of whether a code is already
        // set.
        if (showEnterDiscountCode) {
            enterDiscountCardview.setVisibility(View.VISIBLE);
        }else{
            enterDiscountCardview.setVisibility(View.GONE);
        }
    }

    /**
     * Uses the system display metrics rather than this dialog's context; the scale is
     * densityDpi/160, so at 320 dpi 10dp rounds to 20 px.
     */
    public int convertDpToPixel(float dp) {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        return Math.round(dp * (metrics.densityDpi / 160f));
    }
    @Override
    public void dismiss() {
        // Blocks every dismissal while a reply is pending, including cancel and this class's own
        // dismiss calls; the user gets the calculating message instead.
        if (calculating) {
            showSnakeBarMessage(context.getString(R.string.calculating));
        }else{
            super.dismiss();
        }
    }
    /**
     * Expects a date and a time separated by a space, with the date as numeric year-month-day
     * parts. The date goes through ChangeDate and the time part is appended unchanged after the
     * hour label. Null input or input without a space returns an empty string, and non-numeric
     * date parts throw NumberFormatException.
     */
    String getPersianDate(String p_date) {
        String result = "";
        if (p_date != null && p_date.contains(" ")) {
            String[] arrayDates = p_date.split(" ");
            String[] dateStrings = arrayDates[0].split("-");
            ChangeDate changeDate = new ChangeDate();
            changeDate.GregorianToPersian(Integer.valueOf(dateStrings[0]), Integer.valueOf(dateStrings[1]), Integer.valueOf(dateStrings[2]));
            result = changeDate.toString() + " " + context.getString(R.string.hour) + " " + arrayDates[1];
        }
        return result;
    }

    @Override
    public void onProvideKeyboardShortcuts(List<KeyboardShortcutGroup> data, Menu menu, int deviceId) {

    }

    @Override
    public void onClick(View view) {
        if (calculating) {
            showSnakeBarMessage(context.getString(R.string.calculating));
            return;
        }
        // The no-internet snackbar is hidden on any click, and its flag is cleared with it.
        internetSnackbar.dismiss();
        isShowingInternetSnakeBar = false;
        switch (view.getId()) {
            case R.id.requestBtn:
                callTaxi();
                break;

            // Clearing a code blanks the field so checkDiscountCode sends none, hides the clear
            // button, and locks input until the price reply unlocks it.
            case R.id.closeDiscount:
                closeDiscount.setVisibility(View.INVISIBLE); progressBar.setVisibility(View.VISIBLE);
                checkDiscountBtn.setClickable(false); requestBtn.setClickable(false); discountEt.setEnabled(false);
                calculating = true;
                discountEt.setText("");
                checkDiscountCode();
                break;

            // Applying a code shows the clear button so the user can undo it, then locks input the
            // same way as clearing.
            case R.id.checkDiscountBtn:
                closeDiscount.setVisibility(View.VISIBLE); progressBar.setVisibility(View.VISIBLE);
                checkDiscountBtn.setClickable(false); requestBtn.setClickable(false); discountEt.setEnabled(false);
                calculating = true;
                checkDiscountCode();
                break;
        }
    }

    /**
     * Writes the trimmed field text, or null when it is blank, into the shared discount code
     * before asking HttpHandler to recalculate, so the request uses what is on screen.
     */
    void checkDiscountCode(){
        if (discountEt.getText().toString().trim().equals("")) {
            Passenger.TTransitInfo.discount_code = null;
        }else{
            Passenger.TTransitInfo.discount_code = discountEt.getText().toString().trim();
        }
        httpHandler.calculatePrice();
    }
    /**
     * Backing out drops a code typed in this dialog from the shared state so it does not carry
     * over; when the entry row is hidden, an existing code stays.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (showEnterDiscountCode) {
            Passenger.TTransitInfo.discount_code = null;
        }
    }

    /**
     * With the entry row shown, the field's code replaces the shared one first. A reservation is
     * sent from here through HttpHandler and waits for a reply. An immediate request is handed to
     * CallTaxiActivity with request code 3000, and the dialog closes itself only when the entry
     * row is hidden.
     */
    void callTaxi(){
        if (showEnterDiscountCode) {
            if (discountEt.getText().toString().trim().equals("")) {
                Passenger.TTransitInfo.discount_code = null;
            }else{
                Passenger.TTransitInfo.discount_code = discountEt.getText().toString().trim();
            }
        }
        if (Passenger.TTransitInfo.startTime != null) {
            progressBar.setVisibility(View.VISIBLE);
            requestBtn.setEnabled(false);
            calculating = true;
            httpHandler.callTaxi();
        }else{
            Intent intent = new Intent(context, CallTaxiActivity.class);
            ((Activity)context).startActivityForResult(intent, 3000);
            if (!showEnterDiscountCode) {
                this.dismiss();
            }
        }
    }

    @Override
    public void getHttpResponse(String actionName, String jsonString) {
        try {
            // Cleared before parsing so that a malformed reply still unlocks the dialog through
            // the catch block.
            calculating = false;
            switch (actionName) {
                case "addbooking":
                    progressBar.setVisibility(View.GONE);
                    requestBtn.setEnabled(true);
                    JSONObject bookingObject = new JSONObject(jsonString);
                    // On status ok it shows the server message, broadcasts ResetEveryThing under
                    // the Map_broadcast_receiver action and closes. Any other status shows the
                    // message and leaves the dialog open for another try.
                    if (bookingObject.getString("status").equals("ok")) {
                        Toast.makeText(context, bookingObject.getString("msg"), Toast.LENGTH_LONG).show();
                        Intent intent = new Intent("Map_broadcast_receiver");
                        intent.putExtra("action", ConstantsURL.ResetEveryThing);
                        context.sendBroadcast(intent);
                        this.dismiss();
                    }else {
                        showSnakeBarMessage(bookingObject.getString("msg"));
                    }
                    break;

                case "getTransitPrice":
                    progressBar.setVisibility(View.GONE);
                    // Undoes the locks set by the discount clicks. All six price keys must be
                    // present, or getInt throws into the catch block.
                    checkDiscountBtn.setClickable(true); requestBtn.setClickable(true); discountEt.setEnabled(true);
                    JSONObject calculateObject = new JSONObject(jsonString);
                    int _general = calculateObject.getInt("general");
                    int _gold = calculateObject.getInt("gold");
                    int _ladies = calculateObject.getInt("ladies");
                    int _p_general = calculateObject.getInt("p_general");
                    int _p_gold = calculateObject.getInt("p_gold");
                    int _p_ladies = calculateObject.getInt("p_ladies");

                    // serviceType picks the price pair to show: 1 general, 2 ladies, 3 gold,
                    // anything else 0, which displays as free. E.g. type 2 with ladies 50000 and
                    // p_ladies 40000 shows 40000 under the discounted title.
                    switch (Passenger.TTransitInfo.serviceType) {
                        case 1:
                            break;
                        case 2:
                            _general = _ladies;
                            _p_general = _p_ladies;
                            break;
                        case 3:
                            _general = _gold;
                            _p_general = _p_gold;
                            break;
                        default:
                            _general = 0;
                            _p_general = 0;
                            break;
                    }
                    if (_p_general < _general) {
                        tripPriceTitleTxt.setText(context.getString(R.string.discount_trip_price_str));
                    }else{
                        tripPriceTitleTxt.setText(context.getString(R.string.trip_price_str));
                    }
                    if (_p_general == 0) {
                        tomantxt.setVisibility(View.INVISIBLE);
                    }else {
                        tomantxt.setVisibility(View.VISIBLE);
                    }
                    tripPriceTxt.setText(_p_general == 0? context.getString(R.string.free):String.valueOf(_p_general));
                    // An empty discount_msg means there is nothing to report.
                    if (!calculateObject.getString("discount_msg").equals("")) {
                        showSnakeBarMessage(calculateObject.getString("discount_msg"));
                    }

                    // Status 0 or 2 drops the code: the field, the clear button and the shared
                    // code are reset so the next request goes without it. Other statuses keep the
                    // code.
                    if (calculateObject.getString("discount_status").equals("0") || calculateObject.getString("discount_status").equals("2")) {
                        discountEt.setText("");
                        closeDiscount.setVisibility(View.INVISIBLE);
                        Passenger.TTransitInfo.discount_code = null;
                    }
                    break;
            }
        }catch (JSONException e) {
            // Restores the same controls as the parsed branch for whichever action failed, then
            // reports a server error.
            switch (actionName) {
                case "addbooking":
                    progressBar.setVisibility(View.GONE);
                    requestBtn.setEnabled(true);
                    break;

                case "getTransitPrice":
                    progressBar.setVisibility(View.GONE);
                    checkDiscountBtn.setClickable(true); requestBtn.setClickable(true); discountEt.setEnabled(true);
                    break;
            }
            showSnakeBarMessage(context.getString(R.string.server_error_responding));
            e.printStackTrace();
        }
    }

    @Override
    public void getNullHttpResponse(String actionName) {
        calculating = false;
        switch (actionName) {
            case "addbooking":
                progressBar.setVisibility(View.GONE);
                requestBtn.setEnabled(true);
                break;

            case "getTransitPrice":
                progressBar.setVisibility(View.GONE);
                checkDiscountBtn.setClickable(true); requestBtn.setClickable(true); discountEt.setEnabled(true);
                break;
        }
        showRefreshSnakeBar(actionName);
    }

    /**
     * The retry action re-runs callTaxi only for addbooking; for other action names it just clears
     * the flag.
     */
    public void showRefreshSnakeBar(final String actionName) {
        isShowingInternetSnakeBar = true;
        internetSnackbar.setAction(context.getString(R.string.retry), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isShowingInternetSnakeBar = false;
                switch (actionName) {
                    case "addbooking":
                        callTaxi();
                        break;
                }
            }
        });
        internetSnackbar.show();
    }

    public void showSnakeBarMessage(String message) {
        // Messages are dropped while the retry bar is up. The click that hides it clears the flag.
        if (!isShowingInternetSnakeBar) {
            Snackbar snackbar = Snackbar.make(parentCard, message, Snackbar.LENGTH_LONG);
            TextView textView = snackbar.getView().findViewById(android.support.design.R.id.snackbar_text);
            // Centers the text with setTextAlignment on API 23 and up, and with gravity below
            // that.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            }else{
                textView.setGravity(Gravity.CENTER_HORIZONTAL);
            }
            textView.setTextColor(Color.YELLOW);
            snackbar.show();
        }
    }
}
