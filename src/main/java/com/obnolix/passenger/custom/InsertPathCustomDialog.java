/*
 * Collects a name for a route whose endpoints come from the caller, sends it to the server and
 * reacts to the answer. insertPath validates the title, locks the dialog and posts a multipart
 * form through HttpHandler, which answers through getHttpResponse or getNullHttpResponse with the
 * trimmed title as the request title. A refused or unparsable answer unlocks the form and shows a
 * message. No answer unlocks it and shows a retry snackbar whose action repeats insertPath.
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
 * Names a route between src and dst and posts it to the server. On "ok" it stores the route
 * through ObnolixApplication and notifies the caller.
 */
public class InsertPathCustomDialog extends Dialog implements HttpHandler.HttpResponseInterface{
    EditText titleEt;
    Button insertBtn;
    ProgressBar progressBar;
    CardView parentCardView;
    FontFitTextView srcTitleTxt,dstTitleTxt;
    InsertPathInterface dialogInterface;
    HttpHandler httpHandler;
    String srcTitle,srcCoord,dstTitle,dstCoord;
    /**
     * Used for strings, toasts and the Application lookup; getHttpResponse casts it to Activity,
     * so it must be one.
     */
    Context context;
    /**
     * One indefinite snackbar, built once and reused for every failed attempt; it stays on screen
     * until insertPath dismisses it.
     */
    Snackbar internetSnackbar;
    /**
     * While true, showSnakeBarMessage shows nothing, so a validation or server message cannot
     * cover the retry bar.
     */
    Boolean isShowingInternetSnakeBar=false;

    /**
     * Rounds dp × densityDpi/160; 20dp at 480 dpi gives 60 px.
     */
    public int convertDpToPixel(float dp){
        return Math.round(dp*(Resources.getSystem().getDisplayMetrics().densityDpi/160f));

    }
    public InsertPathCustomDialog(Context context, InsertPathInterface dialogInterface,
                                  String srcTitle, String srcCoord,
                                  String dstTitle, String dstCoord) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.insert_path);
        this.context=context;
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The style supplies the window's show and hide animations, and the decor's first child
        // also slides in from the left.
        getWindow().getAttributes().windowAnimations = R.style.slideoutDialogAnimation;
        ViewGroup viewGroup=(ViewGroup)getWindow().getDecorView();
        viewGroup.getChildAt(0).startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.slide_in_left));
        this.srcTitle = srcTitle;
        this.srcCoord = srcCoord;
        this.dstTitle = dstTitle;
        this.dstCoord = dstCoord;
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
        // The card spans the screen less 20dp, e.g. 1080 − 60 = 1020 px at 480 dpi.
        cardViewLayoutParams.width=width-convertDpToPixel(20);
        parentCardView.setLayoutParams(cardViewLayoutParams);
        progressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor("#7c0276"), android.graphics.PorterDuff.Mode.SRC_IN);
        insertBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                insertPath();
            }
        });
        srcTitleTxt=findViewById(R.id.srcTitleTxt);
        dstTitleTxt=findViewById(R.id.dstTitleTxt);
        srcTitleTxt.setText(srcTitle);
        dstTitleTxt.setText(dstTitle);
        // Cancelable only while idle: insertPath turns this off for the length of a request, and
        // each response path turns it back on.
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

    void insertPath(){
        // Clears any retry bar left from an earlier failure; the flag must drop too, or the
        // blank-title message below would be swallowed.
        internetSnackbar.dismiss();
        isShowingInternetSnakeBar=false;
        if(titleEt.getText().toString().trim().equals("")){
            showSnakeBarMessage(context.getString(R.string.enter_path_title));
        }else{
            // Locks the dialog and the button so that a second tap or a back press cannot start a
            // duplicate request while one is pending.
            setCancelable(false);
            progressBar.setVisibility(View.VISIBLE);
            insertBtn.setClickable(false);
            String tel= SharedPreferencesManager.readTel();
            String password= SharedPreferencesManager.readPass();

            RequestBody requestBody = new MultipartBuilder()
                    .type(MultipartBuilder.FORM)
                    .addFormDataPart("tel", tel)
                    .addFormDataPart("password", password)
                    .addFormDataPart("action", "addNewElectedTrip")
                    .addFormDataPart("src", srcCoord)
                    .addFormDataPart("dst", dstCoord)
                    .addFormDataPart("src_title", srcTitle)
                    .addFormDataPart("dst_title", dstTitle)
                    .addFormDataPart("title", titleEt.getText().toString().trim())
                    .build();
            // The trimmed title becomes the request title, and getHttpResponse stores it as the
            // route name, so the stored name matches what was posted even if the field changes
            // meanwhile.
            httpHandler.sendRequest(titleEt.getText().toString().trim(), ConstantsURL.addNewPath,requestBody);
        }
    }

    @Override
    public void getHttpResponse(String requestTitle, String response) {
        try {
            JSONObject responseObject = new JSONObject(response);
            // A missing status, msg or id raises JSONException and ends in the catch branch; if id
            // is missing, nothing is stored.
            if(responseObject.getString("status").equals("ok")){
                // The route is stored and the toast shown before dismiss, so both callbacks run
                // after the application already holds it.
                ObnolixApplication obnolixApplication=(ObnolixApplication)((Activity)context).getApplication();
                obnolixApplication.insertTransit(responseObject.getLong("id"),
                        srcCoord, dstCoord, "", srcTitle, dstTitle, "", 0L,requestTitle);
                Toast.makeText(context,responseObject.getString("msg"),Toast.LENGTH_SHORT).show();
                dismiss();

                dialogInterface.pathInserted();
            }else{
                // On a server refusal, the form unlocks for another try and shows the server's own
                // msg.
                setCancelable(true);
                progressBar.setVisibility(View.INVISIBLE);
                insertBtn.setClickable(true);
                showSnakeBarMessage(responseObject.getString("msg"));
            }
        } catch (JSONException e) {
            // On an unparsable or incomplete reply, the form unlocks the same way but shows a
            // generic server-error text.
            setCancelable(true);
            progressBar.setVisibility(View.INVISIBLE);
            insertBtn.setClickable(true);
            showSnakeBarMessage(context.getString(R.string.server_error_responding));
            e.printStackTrace();
        }
    }

    @Override
    public void getNullHttpResponse(String requestTitle) {
        // Called when the request yields no response; instead of a plain message, it unlocks the
        // form and offers a retry.
        setCancelable(true);
        progressBar.setVisibility(View.INVISIBLE);
        insertBtn.setClickable(true);
        showRefreshSnakeBar();
    }
    public void showRefreshSnakeBar(){
        // While set, other snackbar messages are suppressed. The next attempt clears it.
        isShowingInternetSnakeBar=true;
        internetSnackbar
                .setAction(context.getString(R.string.retry), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        isShowingInternetSnakeBar=false;
                        // Retry reruns insertPath, which revalidates the title and rebuilds the
                        // form from the current field.
                        insertPath();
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
        // API 23 and above centre the text through text alignment; older versions fall back to
        // horizontal gravity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        } else {
            textView.setGravity(Gravity.CENTER_HORIZONTAL);
        }
        textView.setTextColor(Color.YELLOW);
        // Stretches the bar to the full card width.
        snackbarView.getLayoutParams().width=ViewGroup.LayoutParams.MATCH_PARENT;
        snackbar.show();
    }
    public interface InsertPathInterface{
        void canceledDialog();
        void pathInserted();
    }
}
