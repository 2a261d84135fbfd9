/*
 * Collects a name for one place whose coordinates and address come from the caller, and posts it
 * to the server. insertPlace checks the title, locks the form and sends a multipart request
 * through HttpHandler, whose reply arrives in getHttpResponse or getNullHttpResponse tagged with
 * the trimmed title. A rejection or unreadable reply unlocks the form with a message. A missing
 * reply unlocks it and shows a retry snackbar that calls insertPlace again.
 */
package com.obnolix.passenger.custom;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.CardView;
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
import com.obnolix.passenger.DataUtils.FontFitTextView;
import com.obnolix.passenger.ObnolixApplication;
import com.obnolix.passenger.HttpHandler;
import com.obnolix.passenger.R;
import com.obnolix.passenger.SharedPreferencesManager;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Names a single place at srcCoord and posts it to the server. On "ok" it stores the place through
 * ObnolixApplication and notifies the caller.
 */
public class InsertPlaceCustomDialog extends Dialog implements HttpHandler.HttpResponseInterface {
    /**
     * Used for strings, toasts and reaching the Application; the success path casts it to
     * Activity, so it must be one.
     */
    Context context;
    /**
     * Built once with indefinite length and reused by every failed attempt; insertPlace hides it
     * at the start of each new attempt.
     */
    Snackbar internetSnackbar;
    /**
     * Set while the retry bar is up, so that showSnakeBarMessage returns without showing anything.
     */
    Boolean isShowingInternetSnakeBar=false;
    EditText titleEt;
    Button insertBtn;
    ProgressBar progressBar;
    CardView parentCardView;
    FontFitTextView srcTitleTxt;
    InsertPlaceInterface dialogInterface;
    HttpHandler httpHandler;
    String srcTitle,srcCoord;

    /**
     * Rounds dp × densityDpi/160; 20dp at 320 dpi gives 40 px.
     */
    public int convertDpToPixel(float dp){
        return Math.round(dp*(Resources.getSystem().getDisplayMetrics().densityDpi/160f));

    }
    public InsertPlaceCustomDialog(Context context, InsertPlaceInterface dialogInterface,
                                   String srcTitle, String srcCoord) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.insert_place);
        this.context=context;
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The style supplies show and hide animations, and the decor's first child slides in from
        // the left on top of that.
        getWindow().getAttributes().windowAnimations = R.style.slideoutDialogAnimation;
        ViewGroup viewGroup=(ViewGroup)getWindow().getDecorView();
        viewGroup.getChildAt(0).startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.slide_in_left));
        this.srcTitle = srcTitle;
        this.srcCoord = srcCoord;
        // This dialog receives the request results through the HttpResponseInterface callbacks.
        this.httpHandler = new HttpHandler(context,this);
        this.dialogInterface=dialogInterface;
        titleEt=findViewById(R.id.titleEt);
        insertBtn=findViewById(R.id.insertBtn);
        progressBar=findViewById(R.id.progressBar);
        parentCardView=findViewById(R.id.parentCardView);
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        ViewGroup.LayoutParams cardViewLayoutParams = parentCardView.getLayoutParams();
        // The card is 20dp narrower than the screen, e.g. 720 − 40 = 680 px at 320 dpi.
        cardViewLayoutParams.width=width-convertDpToPixel(20);
        parentCardView.setLayoutParams(cardViewLayoutParams);
        progressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor("#7c0276"), android.graphics.PorterDuff.Mode.SRC_IN);
        insertBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                insertPlace();
            }
        });
        srcTitleTxt=findViewById(R.id.srcTitleTxt);
        srcTitleTxt.setText(srcTitle);
        // Cancelable only while idle; insertPlace turns it off during a request, and each response
        // path restores it.
        setCancelable(true);

        internetSnackbar = Snackbar.make(parentCardView, context.getString(R.string.check_internet_access),Snackbar.LENGTH_INDEFINITE);

        internetSnackbar.setActionTextColor(Color.YELLOW);

        View snackInternetBarView = internetSnackbar.getView();
        TextView textView = snackInternetBarView.findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
    }
    @Override
    public void dismiss() {
        super.dismiss();
        dialogInterface.canceledDialog();
    }

    void insertPlace(){
        // Hides a leftover retry bar and drops the flag, without which the empty-title message
        // below would be suppressed.
        internetSnackbar.dismiss();
        isShowingInternetSnakeBar=false;
        // A title of only spaces counts as empty, and no request is sent.
        if(titleEt.getText().toString().trim().equals("")){
            showSnakeBarMessage(context.getString(R.string.enter_place_title));
        }else{
            // Blocks back presses and repeat taps until a response path unlocks the form, so only
            // one request is in flight.
            setCancelable(false);
            progressBar.setVisibility(View.VISIBLE);
            insertBtn.setClickable(false);
            String tel= SharedPreferencesManager.readTel();
            String password= SharedPreferencesManager.readPass();

            RequestBody requestBody = new MultipartBuilder()
                    .type(MultipartBuilder.FORM)
                    .addFormDataPart("tel", tel)
                    .addFormDataPart("password", password)
                    .addFormDataPart("action", "addNewElectedPlace")
                    .addFormDataPart("location", srcCoord)
                    .addFormDataPart("address", srcTitle)
                    .addFormDataPart("title", titleEt.getText().toString().trim())
                    .build();
            // The trimmed title is the request title and is what gets stored as the place name,
            // matching what was posted.
            httpHandler.sendRequest(titleEt.getText().toString().trim(), ConstantsURL.addNewPlace,requestBody);
        }
    }

    @Override
    public void getHttpResponse(String requestTitle, String response) {
        try {
            JSONObject responseObject = new JSONObject(response);
            // A missing status, msg or id throws JSONException and falls into the catch; without
            // an id, nothing is stored.
            if(responseObject.getString("status").equals("ok")){
                ((ObnolixApplication)((Activity)context).getApplication()).insertPlace(responseObject.getLong("id"),requestTitle,srcTitle,srcCoord);
                // The place is stored and the toast shown before dismiss, so both callbacks fire
                // after the application already has it.
                Toast.makeText(context,responseObject.getString("msg"),Toast.LENGTH_SHORT).show();
                dismiss();

                dialogInterface.pathInserted();
            }else{
                // On a server rejection, the button and back key work again and the server's msg
                // is shown.
                setCancelable(true);
                progressBar.setVisibility(View.INVISIBLE);
                insertBtn.setClickable(true);
                showSnakeBarMessage(responseObject.getString("msg"));
            }
        } catch (JSONException e) {
            // On an unreadable reply, the form unlocks the same way and shows a generic
            // server-error text.
            setCancelable(true);
            progressBar.setVisibility(View.INVISIBLE);
            insertBtn.setClickable(true);
            showSnakeBarMessage(context.getString(R.string.server_error_responding));
            e.printStackTrace();
        }
    }

    @Override
    public void getNullHttpResponse(String requestTitle) {
        // Runs when the request gets no reply; the form unlocks and the retry bar replaces a plain
        // message.
        setCancelable(true);
        progressBar.setVisibility(View.INVISIBLE);
        insertBtn.setClickable(true);
        showRefreshSnakeBar();
    }
    public void showRefreshSnakeBar(){
        // Blocks other snackbar messages until the next attempt hides the bar.
        isShowingInternetSnakeBar=true;
        internetSnackbar
                .setAction(context.getString(R.string.retry), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        isShowingInternetSnakeBar=false;
                        // Retry repeats insertPlace, so the current title is checked again and a
                        // fresh form is built.
                        insertPlace();
                    }
                });
        internetSnackbar.show();
    }
    public void showSnakeBarMessage(String message){
        if(isShowingInternetSnakeBar)
            return;
        Snackbar snackbar = Snackbar.make(parentCardView, message, Snackbar.LENGTH_LONG);
        View snackbarView = snackbar.getView();
        TextView textView = snackbarView.findViewById(R.id.snackbar_text);
        // API 23 and above centre the text with text alignment; older versions use horizontal
        // gravity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        } else {
            textView.setGravity(Gravity.CENTER_HORIZONTAL);
        }
        textView.setTextColor(Color.YELLOW);
        // Makes the bar as wide as the card.
        snackbarView.getLayoutParams().width=ViewGroup.LayoutParams.MATCH_PARENT;
        snackbar.show();
    }
    public interface InsertPlaceInterface{
        void canceledDialog();
        void pathInserted();
    }
}
