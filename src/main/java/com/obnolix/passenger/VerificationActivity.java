/*
 * Checks the phone number entered at login with a five-character code, then loads the user's saved
 * trips and places before handing over to SplashActivity. The code is either typed into the
 * OtpView or filled in from an incoming SMS. A completed OTP, the send button and a granted
 * permission result all lead to login. Server replies are routed by request name in
 * getHttpResponse. A login reply either opens SignUp, or stores the returned credentials and calls
 * getPath. "gettransitslist" replaces the transit table and calls getPlaces. "getplaceslist"
 * replaces the place table and opens SplashActivity. "getkey" restarts the resend countdown. A
 * 60-second countdown, driven by a Timer and posted to the main thread, hides the resend link
 * until it reaches zero.
 */
package com.obnolix.passenger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.telephony.SmsMessage;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mukesh.OtpListener;
import com.mukesh.OtpView;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.RequestBody;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class VerificationActivity extends AppCompatActivity implements HttpHandler.HttpResponseInterface {

    TextView titleTxt, retryTxt, counterTxt;
    Button sendCodeBtn;
    HttpHandler httpHandler;
    String mobileNumber;
    ProgressBar progressBar;
    LinearLayout counterLayout;

    /**
     * Holds the seconds left on the countdown, from 60 down to 0.
     */
    int requestTimeOffset;

    /**
     * Set when the countdown reaches zero, so any tick already posted to the handler does nothing.
     */
    Boolean stopTimer;
    Timer timer;
    TimerTask scanTask;
    /**
     * Created on the main thread while the activity is built, so timer ticks posted to it update
     * views on the UI thread.
     */
    Handler timeHandler = new Handler();


    private OtpView otpView;
    private BroadcastReceiver smsIntentReceiver;

     /**
      * Tracks whether the SMS receiver is registered, so onDestroy unregisters it at most once.
      */
     boolean isRegistered = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((ObnolixApplication) getApplication()).changeLanguage(this);
        setContentView(R.layout.verification);


        titleTxt = findViewById(R.id.titleTxt);
        retryTxt = findViewById(R.id.retryTxt);
        counterTxt = findViewById(R.id.counterTxt);
        sendCodeBtn = findViewById(R.id.sendCodeBtn);
        progressBar = findViewById(R.id.progressBar);
        progressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor("#7c0276"), android.graphics.PorterDuff.Mode.SRC_IN);
        counterLayout = findViewById(R.id.counterLayout);


        httpHandler = new HttpHandler(this, this);
        // The "tel" extra is required; if the intent has no extras, getExtras returns null and
        // this line throws.
        mobileNumber = getIntent().getExtras().getString("tel");

        String text = getString(R.string.enter_verification_code);
        titleTxt.setText(text+" "+mobileNumber + " "+getString(R.string.enter_verification_code1));

        otpView = findViewById(R.id.otp_view);
        // Fires once all OTP digits are entered, which sends the login without a button press.
        otpView.setListener(new OtpListener() {
            @Override
            public void onOtpEntered(String otp) {
                login(otpView.getOTP());
            }
        });

        registerSmsReceiver();


        startTimer();

        ObnolixApplication application = (ObnolixApplication) getApplication();
        try {
            application.changeView(VerificationActivity.this, null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Registers a runtime receiver for incoming SMS that stays registered until onDestroy.
     */
    void registerSmsReceiver() {
        IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
        smsIntentReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle bundle = intent.getExtras();        //---get the SMS message passed in---
                SmsMessage[] msgs = null;
                String msgFrom;
                if (bundle != null) {
                    //---retrieve the SMS message received---
                    Object[] pdus = (Object[]) bundle.get("pdus");
                    msgs = new SmsMessage[pdus.length];
                    for (int i = 0; i < msgs.length; i++) {
                        msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);

                         msgFrom = msgs[i].getOriginatingAddress();
                        String msgBody = msgs[i].getMessageBody().replace("\n", "");
                        // Only messages whose sender address contains one of two fixed digit
                        // strings are read.
                        if (msgFrom.contains("87746") || msgFrom.contains("200022002020")) {
                            String smsString = msgBody.trim();
                            // The code is the text after the first colon, trimmed. For example,
                            // "Code: 12345" has its colon at index 4, substring(5) gives " 12345",
                            // and trimming gives "12345". With no colon, indexOf returns -1 and
                            // the whole body is kept.
                            int n = msgBody.indexOf(":");
                            smsString = smsString.substring(n + 1);
                            smsString = smsString.trim();

                            // Only a five-character result is placed in the OtpView; anything else
                            // is ignored.
                            if(smsString.length()==5)
                                otpView.setOTP(smsString);
                        }
                    }
                }
            }
        };

        registerReceiver(smsIntentReceiver, filter);
        isRegistered = true;
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // timer is always set, because onCreate calls startTimer.
        timer.cancel();

        if(isRegistered) {
            isRegistered = false;
            unregisterReceiver(smsIntentReceiver);
        }
    }

    /**
     * Goes back to Login so a different number can be entered, and closes this screen.
     */
    public void changeNumber(View v) {
        Intent intent = new Intent(VerificationActivity.this, Login.class);
        startActivity(intent);
        finish();
    }

    public void sendCode(View v) {
        login(otpView.getOTP());
    }

    /**
     * Shows progress and disables the send button until a reply arrives; both reply callbacks make
     * it clickable again.
     */
    void login(String verify_code) {
        progressBar.setVisibility(View.VISIBLE);
        sendCodeBtn.setClickable(false);
        httpHandler.tryToLogin(mobileNumber, verify_code);
    }

    /**
     * Disables the resend link until the reply to the code request arrives.
     */
    public void resendCode(View v) {
        progressBar.setVisibility(View.VISIBLE);
        retryTxt.setClickable(false);
        httpHandler.tryToGetCode(mobileNumber);
    }

    /**
     * Restarts the countdown at 60 and cancels any earlier timer, so only one timer ticks. The
     * first tick comes after 1 s and then every 1 s, so 60 ticks later the counter is hidden and
     * the resend link is shown.
     */
    void startTimer() {
        stopTimer = false;
        requestTimeOffset = 60;

        counterTxt.setText("" + requestTimeOffset);
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        scanTask = new TimerTask() {
            @Override
            public void run() {
                timeHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!stopTimer) {
                            requestTimeOffset = requestTimeOffset - 1;
                            counterTxt.setText("" + requestTimeOffset);
                            if (requestTimeOffset == 0) {
                                stopTimer = true;
                                timer.cancel();
                                counterLayout.setVisibility(View.GONE);
                                retryTxt.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });
            }
        };
        timer.schedule(scanTask, 1000, 1000);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }


    @Override
    public void getHttpResponse(String requestName, String response) {

        try {
            if (requestName.equals("login")) {
                JSONObject jsonObject = new JSONObject(response);
                sendCodeBtn.setClickable(true);
                // With status "ok", an "action" of "register" sends a new user to SignUp with the
                // code and the number. When "action" is absent, the reply carries the credentials
                // of an existing account.
                if (jsonObject.getString("status").equals("ok")) {
                    if (jsonObject.has("action")) {
                        if (jsonObject.getString("action").equals("register")) {
                            Intent intent = new Intent(VerificationActivity.this, SignUp.class);
                            intent.putExtra("verify_code", otpView.getOTP());
                            intent.putExtra("tel", mobileNumber);
                            startActivity(intent);
                            finish();
                        }
                    } else {
                        String tel, pass;
                        tel = jsonObject.getString("tel");
                        // The credentials are saved before getPath, which reads them back to
                        // authorize the follow-up requests.
                        pass = jsonObject.getString("pass");

                        SharedPreferencesManager.writeTel(tel);
                        SharedPreferencesManager.writePass(pass);

                        getPath();
                    }

                } else {
                    progressBar.setVisibility(View.INVISIBLE);
                    Toast.makeText(VerificationActivity.this, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                }

            } else if (requestName.equals("getkey")) {
                JSONObject jsonObject = new JSONObject(response);
                retryTxt.setClickable(true);
                progressBar.setVisibility(View.INVISIBLE);
                if (jsonObject.getString("status").equals("ok")) {
                    Toast.makeText(VerificationActivity.this, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                    // The number returned by the server replaces mobileNumber, so later login
                    // calls use it.
                    mobileNumber = jsonObject.getString("tel");
                    counterLayout.setVisibility(View.VISIBLE);
                    retryTxt.setVisibility(View.GONE);
                    startTimer();
                } else {
                    Toast.makeText(VerificationActivity.this, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                }

            } else if (requestName.equals("gettransitslist")) {

                ObnolixApplication application = (ObnolixApplication) getApplication();
                // Existing transit rows are deleted before inserting, so the table matches the
                // server list; an empty array leaves the table empty.
                application.deleteTransitTableData();
                JSONArray jsonArray = new JSONArray(response);
                if (jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        // Each transit is stored with an empty string and 0L for two fields this
                        // reply does not provide.
                        application.insertTransit(jsonObject.getLong("id"), jsonObject.getString("src"), jsonObject.getString("dst"),
                                jsonObject.getString("two_dst"), jsonObject.getString("src_title"), jsonObject.getString("dst_title"), "",0L, jsonObject.getString("title"));
                    }
                }
                // The chain moves on to places even when no transits came back.
                getPlaces();
            } else if (requestName.equals("getplaceslist")) {
                ObnolixApplication application = (ObnolixApplication) getApplication();
                application.deletePlaceTableData();
                JSONArray jsonArray = new JSONArray(response);
                if (jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        application.insertPlace(jsonObject.getLong("id"), jsonObject.getString("title"), jsonObject.getString("address"), jsonObject.getString("latlng"));
                    }
                }
                // This is the last step of the chain, so progress is hidden and the app moves to
                // SplashActivity.
                progressBar.setVisibility(View.INVISIBLE);
                Intent intent = new Intent(VerificationActivity.this, SplashActivity.class);
                startActivity(intent);
                finish();

            }
        } catch (JSONException e) {
            // Makes the control that sent the failed request clickable again. The two list
            // requests fall back to the send button.
            progressBar.setVisibility(View.INVISIBLE);
            if (requestName.equals("login")) {
                sendCodeBtn.setClickable(true);
            } else if (requestName.equals("getkey")) {
                retryTxt.setClickable(true);
            } else {
                sendCodeBtn.setClickable(true);
            }
            Toast.makeText(VerificationActivity.this, getString(R.string.server_error_responding), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }


    /**
     * The first of two follow-up requests after a successful login; its reply goes to the
     * "gettransitslist" branch.
     */
    void getPath() {

        String tel = SharedPreferencesManager.readTel();
        String pass = SharedPreferencesManager.readPass();

        RequestBody formBody = new MultipartBuilder()
                .type(MultipartBuilder.FORM)
                .addFormDataPart("tel", tel)
                .addFormDataPart("password", pass)
                .addFormDataPart("action", "getElectedTrips")
                .build();
        httpHandler.sendRequest("gettransitslist", ConstantsURL.getFavoritePaths, formBody);

    }

    /**
     * The second follow-up request; its reply goes to the "getplaceslist" branch, which ends the
     * flow.
     */
    void getPlaces() {
        String tel = SharedPreferencesManager.readTel();
        String pass = SharedPreferencesManager.readPass();

        RequestBody formBody = new MultipartBuilder()
                .type(MultipartBuilder.FORM)
                .addFormDataPart("tel", tel)
                .addFormDataPart("password", pass)
                .addFormDataPart("action", "getElectedPlaces")
                .build();
        httpHandler.sendRequest("getplaceslist", ConstantsURL.getFavoritePlaces, formBody);
    }

    /**
     * Called when no response arrives. It restores the same control as the parse-error path and
     * asks the user to check the connection.
     */
    @Override
    public void getNullHttpResponse(String requestName) {

        progressBar.setVisibility(View.INVISIBLE);
        if (requestName.equals("login")) {
            sendCodeBtn.setClickable(true);
        } else if (requestName.equals("getkey")) {
            retryTxt.setClickable(true);
        } else {
            sendCodeBtn.setClickable(true);
        }

        Toast.makeText(VerificationActivity.this, getString(R.string.check_internet_access), Toast.LENGTH_LONG).show();

    }

    /**
     * On API 23 and above, an ungranted permission is requested, but only if show_request is true
     * when the system says a rationale should be shown. When the permission is already granted, or
     * on older APIs, login is sent directly.
     */
    private void requestPermissions(final String permission, int requestCode, boolean show_request) {

        if (Build.VERSION.SDK_INT >= 23) {

            int permissionCheck = ContextCompat.checkSelfPermission(this, permission);

            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

                if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {

                    if (show_request) {
                        ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
                        // do request
                    }

                } else {
                    ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
                    // request for first time
                }
            } else {
                login(otpView.getOTP());
            }


        } else {
            login(otpView.getOTP());
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // For request code 2000, login is sent only when the first result is granted. A cancelled
        // request gives empty arrays and does nothing.
        switch (requestCode) {
            case 2000: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    login(otpView.getOTP());
                }
            }

        }
    }
}
