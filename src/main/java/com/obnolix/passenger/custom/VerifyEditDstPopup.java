/*
 * Asks the user to confirm a new or changed destination and, on confirmation, posts it to the
 * server. The constructor picks the texts from dstType: "2,1" shows the add-second-destination
 * texts, "2,0" shows the edit-second-destination texts, and "1" or any other value keeps the
 * layout's own texts. editDst locks the dialog by making it non-cancelable, disabling the button
 * and showing the spinner. It then sends the stored credentials, the coordinate and a type of "1"
 * or "2", and the HttpHandler callbacks unlock the dialog again. Success toasts the server's
 * message and dismisses; a failure status or unparsable JSON shows a short snackbar; no response
 * at all shows a persistent snackbar with a retry action. Each dismissal, whether on success or by
 * the user, reports to the caller through EditInterface.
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
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obnolix.passenger.ConstantsURL;
import com.obnolix.passenger.DataUtils.FontFitTextView;
import com.obnolix.passenger.HttpHandler;
import com.obnolix.passenger.R;
import com.obnolix.passenger.SharedPreferencesManager;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifyEditDstPopup extends Dialog implements HttpHandler.HttpResponseInterface {
    /**
     * Lets the caller learn that the dialog has closed, whatever the reason.
     */
    public interface EditInterface {
        void canceledDialog();
    }

    TextView middleTxt;
    TextView dstTxt;
    TextView redTitleTxt;
    FontFitTextView dstTitleTxt;
    EditInterface editInterface;
    String dstTitle;
    /**
     * Sent unchanged as "new_destination". The title is only displayed and is never sent.
     */
    String dstCoord;
    HttpHandler httpHandler;
    CardView parentCardView;
    Context context;
    Button insertBtn;
    ProgressBar progressBar;
    String dstType;
    Snackbar internetSnackbar;
    Boolean isShowingInternetSnakeBar = false;

    public VerifyEditDstPopup(Context context, final EditInterface editInterface, String dstTitle, String dstCoord, String dstType) {
        super(context);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.verify_edit_dst);
        middleTxt = findViewById(R.id.middleTxt);
        dstTxt = findViewById(R.id.dstTxt);
        redTitleTxt = findViewById(R.id.redTitleTxt);
        // dstType must not be null here. For example, "2,1" selects the add texts, while "3"
        // matches neither branch and keeps the layout's texts.
        if (!dstType.equals("1")) {
            if (dstType.equals("2,1")) {
                middleTxt.setText(context.getString(R.string.add_dst2_str));
                redTitleTxt.setText(context.getString(R.string.add_dst2_Title_str));
                dstTxt.setText(context.getString(R.string.new_dst2));
            } else if (dstType.equals("2,0")) {
                middleTxt.setText(context.getString(R.string.edit_dst2_str));
                redTitleTxt.setText(context.getString(R.string.edit_dst2_Title_str));
                dstTxt.setText(context.getString(R.string.new_dst2));
            }
        }
        this.editInterface = editInterface;
        this.context = context;
        this.dstType = dstType;
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        getWindow().getAttributes().windowAnimations = R.style.slideoutDialogAnimation;
        ((ViewGroup) getWindow().getDecorView()).getChildAt(0).startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.slide_in_left));

        this.dstTitle = dstTitle;
        this.dstCoord = dstCoord;
        httpHandler = new HttpHandler(context, this);
        insertBtn = findViewById(R.id.insertBtn);
        progressBar = findViewById(R.id.progressBar);
        parentCardView = findViewById(R.id.parentCardView);
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        ViewGroup.LayoutParams params = parentCardView.getLayoutParams();
        // The card is the screen width minus 20 dp in total. The conversion uses the system
        // density rather than the dialog's context.
        params.width = width - convertDpToPixel(20);
        parentCardView.setLayoutParams(params);
        final int color = Color.parseColor("#7c0276");
        progressBar.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        insertBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                editDst();

            }
        });
        dstTitleTxt = findViewById(R.id.dstTitleTxt);
        dstTitleTxt.setText(dstTitle);
        setCancelable(true);

        // Built once and reused for every connectivity failure, so editDst can hide the same
        // instance before each new attempt. LENGTH_INDEFINITE keeps it on screen until it is
        // dismissed.
        internetSnackbar = Snackbar
                .make(parentCardView, context.getString(R.string.check_internet_access), Snackbar.LENGTH_INDEFINITE);
        internetSnackbar.setActionTextColor(Color.YELLOW);
        View sbView = internetSnackbar.getView();
        TextView textView = sbView.findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
    }

    @Override
    public void dismiss() {
        // super.dismiss runs before the callback, so the listener is told only after the dialog
        // has closed. Because cancel also goes through dismiss, a back press or outside tap
        // notifies the listener too.
        super.dismiss();
        editInterface.canceledDialog();
    }

    /**
     * Same density scaling as elsewhere. For example, 20 dp at 320 dpi gives 20 * 2 = 40 px.
     */
    public int convertDpToPixel(float dp) {

        Resources resources = Resources.getSystem();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * (metrics.densityDpi / 160f);
        return Math.round(px);
    }

    void editDst() {
        // The connection snackbar is hidden and the flag cleared first, so an error reply from
        // this attempt can show its own message.
        internetSnackbar.dismiss();
        isShowingInternetSnakeBar = false;
        // While the request is pending, back, outside taps and a second button tap are all
        // blocked. Each callback path re-enables cancel and the button.
        setCancelable(false);
        progressBar.setVisibility(View.VISIBLE);
        insertBtn.setClickable(false);
        String tel = SharedPreferencesManager.readTel();
        String pass = SharedPreferencesManager.readPass();

        RequestBody formBody = new MultipartBuilder().type(MultipartBuilder.FORM)
                .addFormDataPart("tel", tel)
                .addFormDataPart("password", pass)
                .addFormDataPart("action", "updateDestination")
                .addFormDataPart("new_destination", dstCoord)
                .addFormDataPart("dst_type", dstType.equals("1") ? "1" : "2")
                .build();

        // The tag is not read by either callback.
        httpHandler.sendRequest("updatedst", ConstantsURL.updateDestination, formBody);
    }

    @Override
    public void getHttpResponse(String tag, String response) {
        try {
            // Cancel is restored before parsing; the catch block restores it as well, so it holds
            // even when parsing throws.
            setCancelable(true);
            JSONObject json = new JSONObject(response);
            if (json.getString("status").equals("ok")) {
                Toast.makeText(context, json.getString("msg"), Toast.LENGTH_LONG).show();
                // On success the spinner and button are left as they are, since the dialog closes
                // right after.
                dismiss();
            } else {
                progressBar.setVisibility(View.INVISIBLE);
                insertBtn.setClickable(true);
                showSnakeBarMessage(json.getString("msg"));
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
    public void getNullHttpResponse(String tag) {
        setCancelable(true);
        progressBar.setVisibility(View.INVISIBLE);
        insertBtn.setClickable(true);
        // Hiding the spinner and re-enabling the button lets the user resend with the button as
        // well as through the snackbar's retry action.
        showRefreshSnakeBar();
    }

    public void showRefreshSnakeBar() {
        // While this flag is true, showSnakeBarMessage shows nothing. The next attempt, by retry
        // or by the insert button, clears it.
        isShowingInternetSnakeBar = true;
        // Each failure sets the action again, which replaces the previous listener on the shared
        // snackbar.
        internetSnackbar.setAction(context.getString(R.string.retry), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isShowingInternetSnakeBar = false;
                // The retry goes through editDst, which locks the dialog again and hides this
                // snackbar before sending.
                editDst();
            }
        });
        internetSnackbar.show();
    }

    public void showSnakeBarMessage(String msg) {
        // While the retry snackbar is showing, messages passed here are dropped, not queued.
        if (!isShowingInternetSnakeBar) {
            Snackbar snackbar = Snackbar.make(parentCardView, msg, Snackbar.LENGTH_LONG);
            View sbView = snackbar.getView();
            TextView textView = sbView.findViewById(R.id.snackbar_text);
            // From Android M on, the text is centered with setTextAlignment. Earlier versions
            // center it horizontally through gravity instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            } else {
                textView.setGravity(Gravity.CENTER_HORIZONTAL);
            }
            textView.setTextColor(Color.YELLOW);
            // Stretches the snackbar to the full width of the card it is attached to.
            sbView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            snackbar.show();
        }
    }

}
