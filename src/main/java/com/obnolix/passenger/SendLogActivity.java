/*
 * Shows a screen that takes log text and login details from the launching intent and posts them as
 * a multipart form to the bug-report URL. The View-taking sendError is the way out: it sends and
 * then closes the screen. The back button and outside touches do nothing, so the screen stays open
 * until that call. Server replies reach the two callbacks, which do nothing with them.
 */
package com.obnolix.passenger;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.RequestBody;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class SendLogActivity extends Activity implements View.OnClickListener, HttpHandler.HttpResponseInterface {

    private AlertDialog alertDialog;
    private String logs, userName, password;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title bar is dropped and outside touches are disabled, so this window can only close
        // through finish calls below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setFinishOnTouchOutside(false);

        setContentView(R.layout.log_activity);

        // Any of these extras may be null; only logs is checked before sending.
        logs = getIntent().getStringExtra("logs");
        userName =  getIntent().getStringExtra("userName");
        password =  getIntent().getStringExtra("password");

    }


    @Override
    public void onClick(View view) {

    }

    /**
     * Left empty so the back key does nothing and the report screen cannot be dismissed without
     * sending.
     */
    @Override
    public void onBackPressed() {

    }
    /**
     * Returns with the screen still open when no logs were passed; otherwise it sends and closes
     * at once.
     */
    public void sendError(View view)
    {
        if(logs == null) return;
        sendError(logs, userName, password);
        // Closes right after queuing the request, without waiting for a reply.
        finish();
    }


    /**
     * The tel and pass parameters go out as the "tel" and "password" form fields, next to fixed
     * app name, version and package fields.
     */
    void sendError(final String logs, String tel, String pass)
    {
        HttpHandler httpHandler = new HttpHandler(this, this);
        final RequestBody formBody = new MultipartBuilder()
                .type(MultipartBuilder.FORM)
                .addFormDataPart("tel", tel)
                .addFormDataPart("password", pass)
                .addFormDataPart("app_name", "android passenger")
                .addFormDataPart("body", logs)
                .addFormDataPart("app_version", ConstantsURL.version)
                .addFormDataPart("pkg", "com.obnolix.passenger")
                .build();
        // Tagged "log"; whatever comes back is ignored by the empty callbacks below.
        httpHandler.sendRequest("log" , ConstantsURL.bugReport, formBody);
    }

    @Override
    public void getHttpResponse(String requestName, String receivedText) {

    }

    @Override
    public void getNullHttpResponse(String requestName) {

    }

    /**
     * Builds a two-part message dialog whose positive button closes this activity.
     */
    private void showConfirmation()
    {
        alertDialog = new AlertDialog.Builder(SendLogActivity.this).create();
        alertDialog.setTitle("OBNOLIX!");
        alertDialog.setMessage("در برنامه مشکلی پیش آمده است لطفا این مورد را به ما گزارش دهید.");
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "ارسال گزارش",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                        finish();
                    }
                });
        alertDialog.show();
    }
    /**
     * Wraps the base context with Calligraphy so its font settings apply to this activity's views.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

}
