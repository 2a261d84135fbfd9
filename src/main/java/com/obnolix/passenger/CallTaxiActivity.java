/*
 * Shows a searching screen while a passenger's taxi request is sent, resent and, after too long,
 * cancelled, and reacts to the server's answers about that trip. A Timer ticks once a second and
 * posts each tick to the main thread. There a counter triggers the first request, the resends and
 * the final cancel through HttpHandler. The shared stopTimer flag pauses counting while a request
 * is outstanding, and getHttpResponse clears it when the answer lets the search go on. Push
 * messages and a finish broadcast arrive through two receivers registered in onCreate and removed
 * in onDestroy. Trip state lives in Passenger.TTransitInfo and reaches the map screen through
 * broadcasts.
 */
package com.obnolix.passenger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obnolix.passenger.DataUtils.Passenger;
import com.obnolix.passenger.custom.CustomInformationDialog;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class CallTaxiActivity extends AppCompatActivity implements HttpHandler.HttpResponseInterface{
    /**
     * finishActivity, several response branches and onDestroy all cancel this timer; Timer.cancel
     * has no effect after its first call, so repeated cancels do nothing.
     */
    Timer timer;
    TimerTask scanTask;
    /**
     * Counts only the ticks that ran while stopTimer was false, not wall-clock seconds; the
     * thresholds 3, multiples of 25 and 150 in startTimer and the cancel branches compare against
     * it.
     */
    int requestTimeOffset = 0;
    /**
     * Created during construction on the main thread, so the posted tick bodies run on the UI
     * thread alongside the response callbacks.
     */
    Handler timeHandler = new Handler();
    TextView titleTxt;
    Button cancelButton;
    RelativeLayout parentContent;
    MediaPlayer mp;
    HttpHandler httpHandler;

    private IntentFilter filter;
    private IntentFilter filterCallTaxi;
    private GCMReceiver gcmReceiver;
    private ChangeCallTaxiReceiver changeCallTaxiReceiver;
    /**
     * Set once both receivers are registered; onDestroy unregisters them only when this is true.
     */
    boolean registered = false;
    Snackbar internetSnackbar;

    /**
     * While true, ticks leave requestTimeOffset unchanged; it is set before each request so
     * counting waits for the answer, and cleared by the response paths that let the search
     * continue.
     */
    boolean stopTimer = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((ObnolixApplication) getApplication()).changeLanguage(this);
        setContentView(R.layout.call_taxi_layout);
        // Stays true while this activity lives; onDestroy sets it back to false.
        Passenger.TTransitInfo.isInCallTaxiActivity = true;
        gcmReceiver = new GCMReceiver();
        changeCallTaxiReceiver = new ChangeCallTaxiReceiver();
        filter = new IntentFilter();
        filterCallTaxi = new IntentFilter();
        httpHandler = new HttpHandler(this, this);
        titleTxt = findViewById(R.id.titleTxt);
        cancelButton = findViewById(R.id.cancelButton);

        parentContent = findViewById(R.id.parentContent);
        WebView webview = findViewById(R.id.searchWebView);
        ObnolixApplication obnolixApplication = (ObnolixApplication) getApplication();
        obnolixApplication.changeLanguage(this);
        titleTxt.setText(getResources().getString(R.string.searching_car));
        cancelButton.setText(getResources().getString(R.string.cancel_trip_str));

        webview.getSettings().setJavaScriptEnabled(true);
        // Loads the page URL stored under search_url, with JavaScript enabled.
        webview.loadUrl(SharedPreferencesManager.read("search_url",""));

        register();
        // The first tick comes one second after this, and the taxi request only on the third
        // counted tick.
        startTimer();

        try {
            obnolixApplication.changeView(this, null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // Ticks once a second: requests the taxi at 3, resends every 25 ticks and cancels the request at 150.
    void startTimer(){
        timer = new Timer();
        scanTask = new TimerTask() {
            public void run() {
                timeHandler.post(new Runnable() {
                    public void run() {
                        // Example: ticks 1 and 2 only count; tick 3 sends callTaxi and pauses
                        // until the calltaxi reply says ok; ticks 25, 50, 75, 100 and 125 each
                        // send resend and pause; tick 150 sends the cancel, and since 150 fails
                        // the < 150 test no resend goes with it.
                        if (!stopTimer) {
                            requestTimeOffset++;
                            if (requestTimeOffset == 3) {
                                stopTimer = true;
                                httpHandler.callTaxi();
                            } else if (requestTimeOffset >= 150) {
                                stopTimer = true;
                                httpHandler.cancelTransit("canceltransit", null);
                            }
                            if (requestTimeOffset % 25 == 0 && requestTimeOffset < 150) {
                                stopTimer = true;
                                httpHandler.resend();
                            }
                        }
                    }
                });
            }
        };
        // First run after one second, then every second, on the Timer's own thread, hence the post
        // to timeHandler.
        timer.schedule(scanTask, 1000, 1000);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(base));
    }

    @Override
    public void getHttpResponse(String requestName, String response) {
        // Routes each reply by the request name it was made with: calltaxi, resend, other named
        // requests, and finally trip-state checks.
        try {
            if (requestName.equals("calltaxi")) {
                JSONObject jsonResponse = new JSONObject(response);
                // A non-empty err_msg ends the search: the timer stops and a non-cancelable dialog
                // shows the message until its OK button closes the screen.
                if (!jsonResponse.getString("err_msg").equals("")) {
                    timer.cancel();
                    CustomInformationDialog customInformationDialog = new CustomInformationDialog(this, jsonResponse.getString("err_msg"));
                    customInformationDialog.setOnClickListenerOfOkButton(new CustomInformationDialog.OnClickListenerOfOkButton() {
                        @Override
                        public void okClicked() {
                                finishActivity();
                        }
                    });
                    customInformationDialog.setCancelable(false);
                    customInformationDialog.show();
                }else {
                    String status = jsonResponse.getString("status");
                    // ok resumes counting with the new trip id; duplicate adopts the existing
                    // trip's id and asks for its state, handled in the last branch; error closes
                    // the screen.
                    if (status.equals("ok")) {
                        stopTimer = false;
                        Passenger.TTransitInfo.id = jsonResponse.getInt("id");
                    } else if (status.equals("duplicate")) {
                        Passenger.TTransitInfo.id = jsonResponse.getInt("id");
                        httpHandler.getThisTransitInfo("getthistransitinfo");
                    } else if (status.equals("error")) {
                        timer.cancel();
                        finishActivity();
                    }
                }
            } else if (requestName.equals("resend")) {
                JSONObject jsonResponse = new JSONObject(response);
                String status = jsonResponse.getString("status");
                // A failed resend asks for the trip state under the name ResendError, so a status
                // 0 reply cancels the trip below instead of resuming.
                if (status.equals("error")) {
                    httpHandler.getThisTransitInfo("ResendError");
                } else {
                    stopTimer = false;
                }
            } else if ((!requestName.equals("")) && (!requestName.equals("ResendError")) && (!requestName.equals("getthistransitinfo"))) {
                if (requestName.equals("canceltransit")) {
                    JSONObject jsonResponse = new JSONObject(response);
                    // With an err_msg the timer stops and the pause flag is cleared; if status is
                    // also error the method returns, otherwise the status checks below still run.
                    if (jsonResponse.has("err_msg") && !jsonResponse.getString("err_msg").equals("")) {
                        timer.cancel();
                        stopTimer = false;
                        if (jsonResponse.getString("status").equals("error"))
                            return;
                    }
                    if (jsonResponse.getString("status").equals("ok")) {
                        String contentOfDialog = getString(R.string.trip_canceled);
                        Passenger.TTransitInfo.id = 0;
                        // A cancel caused by the 150-tick limit shows the no-car text instead of
                        // trip-canceled; for example offset 150 gives not_found_car, while a user
                        // cancel at offset 40 gives trip_canceled.
                        if (requestTimeOffset >= 150) {
                            contentOfDialog = getString(R.string.not_found_car);
                        }
                        timer.cancel();
                        CustomInformationDialog customInformationDialog = new CustomInformationDialog(this, contentOfDialog);
                        customInformationDialog.setCancelable(false);
                        customInformationDialog.show();
                        customInformationDialog.setOnClickListenerOfOkButton(new CustomInformationDialog.OnClickListenerOfOkButton() {
                            @Override
                            public void okClicked() {
                                    finishActivity();
                            }
                        });
                    } else {
                        // A refused cancel before the limit shows the server's msg and resumes
                        // searching; at or past the limit the screen just closes.
                        if (requestTimeOffset < 150) {
                            Toast.makeText(this, jsonResponse.getString("msg"), Toast.LENGTH_LONG).show();
                            stopTimer = false;
                        } else {
                            finishActivity();
                        }
                    }
                }
            } else {
                // Reached for ResendError, getthistransitinfo or an empty name; the tokener checks
                // the reply's type first, so an object is read as trip state and an array closes
                // the screen.
                Object json = new JSONTokener(response).nextValue();
                if (json instanceof JSONObject) {
                    JSONObject transitObject = new JSONObject(response);
                    String transitStatus = transitObject.getString("status");

                    // For status 0, a ResendError check cancels the trip, while any other check
                    // resumes counting.
                    if (transitStatus.equals("0")) {
                        if (requestName.equals("ResendError")) {
                            httpHandler.cancelTransit("canceltransit", null);
                        } else {
                            stopTimer = false;
                        }
                    } else if (transitStatus.equals("1")) {
                        Passenger.TTransitInfo.setAcceptedTransitInfo(response);
                        String receiveAlarm = transitObject.getString("receive_alarm");
                        if (receiveAlarm.equals("1")) {
                        }
                        Intent intent = new Intent("Map_broadcast_receiver");
                        intent.putExtra("action", ConstantsURL.GetDriverInfo);
                        sendBroadcast(intent);
                    } else if (transitStatus.equals("2")) {
                        Passenger.TTransitInfo.setAcceptedTransitInfo(response);

                        // Status 2 records currentStatus 2, hides the cancel button, sends
                        // RemoveDriverFormButtons to the map and closes this screen.
                        Passenger.TTransitInfo.currentStatus = 2;
                        cancelButton.setVisibility(View.GONE);
                        Intent intent = new Intent("Map_broadcast_receiver");
                        intent.putExtra("action", ConstantsURL.RemoveDriverFormButtons);
                        sendBroadcast(intent);
                        finishActivity();
                    } else if (transitStatus.equals("3")) {
                        Passenger.TTransitInfo.setAcceptedTransitInfo(response);

                        // Status 3 opens the rating screen in place of this one.
                        Intent intent = new Intent(this, RateActivity.class);
                        startActivity(intent);
                        finishActivity();
                    } else if (transitStatus.equals("4")) {
                        Passenger.TTransitInfo.setAcceptedTransitInfo(response);
                        Intent intent = new Intent("Map_broadcast_receiver");
                        intent.putExtra("action", ConstantsURL.ResetEveryThing);
                        sendBroadcast(intent);

                        // For status 4 the map is reset first; a repealer starting with D or S
                        // keeps this screen open with its timer stopped and sends
                        // DriverCanceledTransit, and any other value closes it.
                        String repealer = transitObject.getString("repealer");
                        if ((!repealer.startsWith("D")) && (!repealer.startsWith("S"))) {
                            finishActivity();
                        } else {
                            timer.cancel();
                            Intent mapIntent = new Intent("Map_broadcast_receiver");
                            mapIntent.putExtra("action", ConstantsURL.DriverCanceledTransit);
                            sendBroadcast(mapIntent);
                        }
                    }
                } else if (json instanceof JSONArray) {
                    finishActivity();
                }
            }
        }catch (JSONException e) {
            // Any parse failure, including a missing key, pauses counting and offers a retry of
            // the same request.
            e.printStackTrace();
            showRefreshSnakeBar(requestName);
        }
    }

    @Override
    public void getNullHttpResponse(String requestName) {
        // A request that brought no reply gets the same retry bar.
        showRefreshSnakeBar(requestName);
    }

    void finishActivity(){
        // Stops further ticks before the activity closes.
        timer.cancel();
        finish();
    }

    void register(){
        registered = true;
        // GCM_MESSAGE broadcasts go to GCMReceiver and ChangeCallTaxi broadcasts to
        // ChangeCallTaxiReceiver.
        filter.addAction("GCM_MESSAGE");
        filterCallTaxi.addAction("ChangeCallTaxi");
        registerReceiver(changeCallTaxiReceiver, filterCallTaxi);
        registerReceiver(gcmReceiver, filter);
    }

    /**
     * Closes the screen when a ChangeCallTaxi broadcast carries action finish; other actions are
     * ignored, and a broadcast without extras throws and is only logged.
     */
    public class ChangeCallTaxiReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getExtras().getString("action");

                if (action.equals("finish")) {
                    finishActivity();
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Any GCM_MESSAGE broadcast pauses counting and asks the server for the trip state; the reply
     * lands in the getthistransitinfo branch of getHttpResponse.
     */
    public class GCMReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                stopTimer = true;
                httpHandler.getThisTransitInfo("getthistransitinfo");
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Passenger.TTransitInfo.isInCallTaxiActivity = false;
        timer.cancel();
        if (registered) {
            unregisterReceiver(gcmReceiver);
            unregisterReceiver(changeCallTaxiReceiver);
        }
    }

    /**
     * Left empty so the back key cannot leave the search; only the cancel button, a server reply
     * or a finish broadcast closes it.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Vibrates for 500 ms and plays the ding sound.
     */
    void playSound(){
        mp = MediaPlayer.create(this, R.raw.dingsound);
        AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(500);
        mp.start();
    }

    /**
     * Pauses counting and shows a bar that stays until dismissed; its retry button reissues the
     * request named by action, and unlisted names, such as an empty one, make retry do nothing.
     */
    public void showRefreshSnakeBar(final String action) {
        stopTimer = true;
        internetSnackbar = Snackbar
                .make(parentContent, getString(R.string.check_internet_access), Snackbar.LENGTH_INDEFINITE)
                .setAction(getString(R.string.retry), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (action.equals("canceltransit")) {
                            httpHandler.cancelTransit("canceltransit", null);
                        } else if (action.equals("getdriverinfo")) {
                            httpHandler.getdriverinfo("getdriverinfo");
                        } else if (action.equals("getthistransitinfo")) {
                            httpHandler.getThisTransitInfo("getthistransitinfo");
                        } else if (action.equals("ResendError")) {
                            httpHandler.getThisTransitInfo("ResendError");
                        } else if (action.equals("calltaxi")) {
                            httpHandler.callTaxi();
                        } else if (action.equals("resend")) {
                            httpHandler.resend();
                        }
                    }
                });
        internetSnackbar.setActionTextColor(Color.YELLOW);
        // Recolors the bar's message text white; the retry action text was set to yellow above.
        TextView textView = internetSnackbar.getView().findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        internetSnackbar.show();
    }

    /**
     * Before tick 3 no taxi request has gone out, so with no trip id the screen just closes;
     * otherwise the server cancel runs and its reply is handled in getHttpResponse. For example,
     * offset 2 with id 0 closes at once, while offset 40 sends the cancel.
     */
    public void cancelTransit(View v){
        stopTimer = true;
        if ((requestTimeOffset < 3) && (Passenger.TTransitInfo.id == 0)) {
            finishActivity();
        }else{
            stopTimer = true;
            httpHandler.cancelTransit("canceltransit",null);
        }
    }
}
