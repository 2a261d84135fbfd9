/*
 * Asks for a mobile number and posts it, with the stored credentials and a party id, to the reward
 * endpoint through HttpHandler, which reports back through the two HttpResponseInterface methods.
 * While a request is pending the dialog cannot be cancelled, the progress bar shows and the button
 * is not clickable. The error, parse-failure and no-response paths each undo that lock, and
 * success dismisses the dialog instead. Two kinds of snackbar share the card: one indefinite retry
 * bar kept as a field, and short messages that are dropped while the retry bar is flagged as
 * showing.
 */
package com.obnolix.passenger.custom;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.CardView;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obnolix.passenger.ConstantsURL;
import com.obnolix.passenger.HttpHandler;
import com.obnolix.passenger.R;
import com.obnolix.passenger.SharedPreferencesManager;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class RecievePrizeDialog extends Dialog implements HttpHandler.HttpResponseInterface {


    HttpHandler httpHandler;
    CardView parentCardView;
    EditText mobileEt;
    Button insertBtn;
    ProgressBar progressBar;

    Snackbar internetSnackbar;
    /**
     * True while the retry snackbar is up; showSnakeBarMessage stays silent while it is set, and a
     * new attempt or the retry action clears it.
     */
    Boolean isShowingInternetSnakeBar = false;

    String partyId;
    Context context;

    public RecievePrizeDialog(Context context, String partyId) {
        super(context);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.recive_prize);
        this.context = context;
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        // The window style supplies the exit animation, while the slide-in is started by hand on
        // the decor view's first child.
        getWindow().getAttributes().windowAnimations = R.style.slideoutDialogAnimation;
        ((ViewGroup) getWindow().getDecorView()).getChildAt(0).startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.slide_in_left));

        this.partyId = partyId;
        httpHandler = new HttpHandler(context, this);
        mobileEt = findViewById(R.id.mobileEt);
        insertBtn = findViewById(R.id.insertBtn);
        progressBar = findViewById(R.id.progressBar);
        parentCardView = findViewById(R.id.parentCardView);

        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        int width = size.x;
        ViewGroup.LayoutParams params = parentCardView.getLayoutParams();
        // The card spans the screen width less 20dp; e.g. a 1080px-wide screen at 480dpi gives
        // 1080 − 60 = 1020px.
        params.width = width - convertDpToPixel(20);
        parentCardView.setLayoutParams(params);


        progressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor("#7c0276"), PorterDuff.Mode.SRC_IN);
        insertBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                insertMobileForPrize();
            }
        });
        setCancelable(true);

        internetSnackbar = Snackbar.make(parentCardView, context.getString(R.string.check_internet_access), Snackbar.LENGTH_INDEFINITE);
        internetSnackbar.setActionTextColor(Color.YELLOW);
        View sbView = internetSnackbar.getView();
        TextView textView = sbView.findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
    }

    public int convertDpToPixel(float dp) {
        // The scale is the system density over the 160dpi baseline; at 480dpi it is 3, so 20dp
        // becomes 60px after rounding. It uses the system display metrics rather than the
        // context's.
        float px = dp * ((float) Resources.getSystem().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
        return Math.round(px);
    }

    void insertMobileForPrize() {
        // The retry bar and its flag are cleared first, so the validation message below is not
        // suppressed.
        internetSnackbar.dismiss();
        isShowingInternetSnakeBar = false;
        // Empty or whitespace-only input stops here with a message and sends nothing.
        if (mobileEt.getText().toString().trim().equals("")) {
            showSnakeBarMessage(context.getString(R.string.no_enter_mobile));
        } else {
            // Locks the dialog for the request; each response handler below unlocks it again or
            // dismisses it.
            setCancelable(false);
            progressBar.setVisibility(View.VISIBLE);
            insertBtn.setClickable(false);

            // Credentials are read from shared preferences and sent with the trimmed number and
            // the party id.
            String myTel = SharedPreferencesManager.readTel();
            String myPass = SharedPreferencesManager.readPass();
            RequestBody requestBody = new MultipartBuilder()
                    .type(MultipartBuilder.FORM)
                    .addFormDataPart("tel", myTel)
                    .addFormDataPart("password", myPass)
                    .addFormDataPart("action", "requestNewReward")
                    .addFormDataPart("mobile", mobileEt.getText().toString().trim())
                    .addFormDataPart("party_id", partyId)
                    .build();

            // The "request_reward" tag comes back as friendlyName, but the handlers here ignore it
            // because this dialog sends only one kind of request.
            httpHandler.sendRequest("request_reward", ConstantsURL.requestNewReward, requestBody);
        }
    }

    @Override
    public void getHttpResponse(String friendlyName, String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            // A "status" of "ok" shows the server's message and closes the dialog; any other
            // status unlocks it and shows that message. A missing key throws and falls into the
            // catch below.
            if (jsonObject.getString("status").equals("ok")) {
                Toast.makeText(context, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                dismiss();
            } else {
                setCancelable(true);
                progressBar.setVisibility(View.INVISIBLE);
                insertBtn.setClickable(true);
                showSnakeBarMessage(jsonObject.getString("msg"));
            }
        } catch (JSONException e) {
            setCancelable(true);
            progressBar.setVisibility(View.INVISIBLE);
            insertBtn.setClickable(true);
            showSnakeBarMessage(context.getString(R.string.server_error_responding));
            e.printStackTrace();
        }
    }

    @Override
    public void getNullHttpResponse(String friendlyName) {
        setCancelable(true);
        progressBar.setVisibility(View.INVISIBLE);
        insertBtn.setClickable(true);
        showRefreshSnakeBar();
    }


    public void showRefreshSnakeBar() {
        isShowingInternetSnakeBar = true;
        // Retry clears the flag and resubmits whatever the field holds now, so the blank-input
        // check runs again.
        internetSnackbar.setAction(context.getString(R.string.retry), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isShowingInternetSnakeBar = false;
                insertMobileForPrize();
            }
        });
        internetSnackbar.show();
    }

    public void showSnakeBarMessage(String message) {
        // While the retry bar is showing, other messages are dropped rather than placed over it.
        if (!isShowingInternetSnakeBar) {
            Snackbar snackbar = Snackbar.make(parentCardView, message, Snackbar.LENGTH_LONG);
            View sbView = snackbar.getView();
            TextView textView = sbView.findViewById(R.id.snackbar_text);

            // Text alignment needs API 23; older versions centre the text through gravity instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            } else {
                textView.setGravity(Gravity.CENTER_HORIZONTAL);
            }

            textView.setTextColor(Color.YELLOW);
            sbView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            snackbar.show();
        }
    }


}
