/*
 * Lists the passenger's reservations, fetched with a single form POST when the screen opens. Each
 * JSON entry is turned into a ReserveObject and shown in a RecyclerView, with an empty-state view
 * when the list has no rows. While the screen is alive, a broadcast receiver passes incoming
 * booking chat messages to the adapter. When no response arrives, an indefinite snackbar offers a
 * retry that sends the same request again.
 */
package com.obnolix.passenger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obnolix.passenger.DataUtils.ReserveObject;
import com.obnolix.passenger.adapter.ReserveListAdapter;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.RequestBody;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class ReservesActivity extends AppCompatActivity implements HttpHandler.HttpResponseInterface, ReserveListAdapter.VisibleEmptyViewInterface {

    RecyclerView recyclerView;
    RecyclerView.LayoutManager l_manager;
    /**
     * Collects every parsed row, and the adapter is handed this same list.
     */
    private List<ReserveObject> list;
    ProgressBar loadingBar;
    HttpHandler httpHandler;
    LinearLayout parentContent;
    Snackbar internetSnackbar;
    ReserveListAdapter reserveListAdapter;
    TextView title;

    /**
     * Records that the receiver is registered, so onDestroy unregisters it at most once.
     */
    boolean registered = false;

    ReserveFCMReceiver reserveFCMReceiver;
    TextView emptyView;

    IntentFilter fcmFilter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((ObnolixApplication) getApplication()).changeLanguage(this);
        setContentView(R.layout.reserve_list);
        Log.e("sendCustomNotification", "opened reserve list");

        emptyView=findViewById(R.id.emptyView);

        parentContent = findViewById(R.id.parentContent);
        httpHandler = new HttpHandler(this, this);
        recyclerView = findViewById(R.id.recyclerView);
        loadingBar = findViewById(R.id.loadingBar);
        title = findViewById(R.id.title);
        l_manager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(l_manager);
        list = new ArrayList<>();
        // Sends the request before the receiver is registered, so a message that arrives before
        // the list has loaded reaches a null adapter.
        getReservejson();
        fcmFilter=new IntentFilter();
        reserveFCMReceiver=new ReserveFCMReceiver();
        fcmFilter.addAction("RESERVE_RESERVE_NEW_MESSAGE");
        registerReceiver(reserveFCMReceiver,fcmFilter);
        registered=true;

        ObnolixApplication application = ((ObnolixApplication) getApplication());
        try {
            application.changeView(this, null);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        application.showIntro(title, "reserveList", "", getString(R.string.pin_reserve_intro_str), this);

    }

    /**
     * Shows the spinner and posts the stored phone and password with the action getbookinglist.
     * The reply comes back in one of the two response callbacks.
     */
    void getReservejson() {

        loadingBar.setVisibility(View.VISIBLE);
        String tel = SharedPreferencesManager.readTel();
        String pass = SharedPreferencesManager.readPass();

        MultipartBuilder builder = new MultipartBuilder().type(MultipartBuilder.FORM);
        final RequestBody formBody = builder
                .addFormDataPart("tel", tel)
                .addFormDataPart("password", pass)
                .addFormDataPart("action", "getbookinglist")
                .build();

        httpHandler.sendRequest("getbookinglist", ConstantsURL.getMyBookingList, formBody);

    }

    @Override
    public void getHttpResponse(String tag, String result) {
        loadingBar.setVisibility(View.INVISIBLE);
        try {
            // Expects a JSON array at the top level. Any missing key or wrong type raises
            // JSONException, which aborts the whole load with a toast and leaves the adapter
            // unset.
            JSONArray array = new JSONArray(result);
            for (int i = 0; i < array.length(); i++) {
                JSONObject reserve = array.getJSONObject(i);
                float rate = 5.0f;
                // An empty rate string falls back to 5.0. For example, "" becomes 5.0 and "3.5"
                // becomes 3.5.
                if (reserve.getString("rate") != null && !reserve.getString("rate").equals("")) {
                    rate = Float.parseFloat(reserve.getString("rate"));
                }
                ReserveObject feedItem = new ReserveObject(
                        reserve.getInt("id"),
                        reserve.getString("src"),
                        reserve.getString("dst"),
                        reserve.getString("two_dst"),
                        reserve.getString("src_title"),
                        reserve.getString("dst_title"),
                        reserve.getString("two_dst_title"),
                        reserve.getString("price"),
                        reserve.getString("p_price"),
                        reserve.getInt("driver_id"),
                        reserve.getInt("car_mode"),
                        reserve.getInt("status"),
                        reserve.getInt("returned"),
                        reserve.getString("start_time"),
                        reserve.getString("avatar"),
                        reserve.getInt("pause_minutes"),
                        reserve.getString("repealer"),
                        reserve.getString("driver_name"),
                        reserve.getString("driver_tel"),
                        reserve.getString("car_name"),
                        reserve.getString("pelak"),
                        reserve.getInt("in_order"),
                        rate,
                        false,
                        reserve.getInt("msg_count")
                );
                list.add(feedItem);
            }
            // A new adapter is built for each successful reply, and this activity is passed in so
            // the adapter can re-check the empty state itself.
            reserveListAdapter = new ReserveListAdapter(this, list, this);
            recyclerView.setAdapter(reserveListAdapter);
            visibleEmptyView();
        } catch (JSONException e) {
            Toast.makeText(this, getString(R.string.server_error_responding), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }


    @Override
    public void getNullHttpResponse(String tag) {
        // Leaves any rows already shown in place and offers a retry, which sends the same request
        // again.
        showRefreshSnakeBar();
        loadingBar.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    public void showRefreshSnakeBar() {
        // The snackbar stays up until the retry action is tapped.
        internetSnackbar = Snackbar.make(parentContent, getString(R.string.check_internet_access), Snackbar.LENGTH_INDEFINITE).setAction(getString(R.string.retry), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getReservejson();
            }
        });
        internetSnackbar.setActionTextColor(Color.YELLOW);
        View sbView = internetSnackbar.getView();
        TextView textView = sbView.findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        internetSnackbar.show();
    }

    @Override
    public void visibleEmptyView() {
        if (reserveListAdapter.getItemCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (registered) {
            registered = false;
            unregisterReceiver(reserveFCMReceiver);
        }
    }

    /**
     * Handles RESERVE_RESERVE_NEW_MESSAGE broadcasts, whose "msg_json" extra holds a JSON object
     * with msg, is_booking and trip_id.
     */
    public class ReserveFCMReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                Bundle bundle = intent.getExtras();
                String message_json = bundle.getString("msg_json");
                JSONObject jsonObject = new JSONObject(message_json);
                String msg = jsonObject.getString("msg");
                int isBooking = jsonObject.getInt("is_booking");
                int trip_id = jsonObject.getInt("trip_id");

                // Only booking messages are passed on. The adapter matches them to a row by trip
                // id.
                if (isBooking == 1) {
                    reserveListAdapter.arrivedNewMsg(trip_id, msg);
                }

            } catch (Exception e) {

                e.printStackTrace();

            }
        }
    }
}
