/*
 * Lists the passenger's bookings in a RecyclerView. onCreate wires the views and starts
 * getReservejson, which shows the loading bar and posts the stored tel and password with action
 * getbookinglist. getHttpResponse parses a JSON array into ReserveObject items appended to the
 * list field, then builds a new adapter over that list and toggles the empty view. When no
 * response arrives, a persistent snackbar offers a retry that calls getReservejson again.
 */
package com.obnolix.passenger;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.adjust.sdk.Adjust;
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

public class ReservesListActivity extends AppCompatActivity implements HttpHandler.HttpResponseInterface, ReserveListAdapter.VisibleEmptyViewInterface {
    RecyclerView recyclerView;
    RecyclerView.LayoutManager l_manager;
    private List<ReserveObject> list;
    ReserveListAdapter reserveListAdapter;
    ProgressBar loadingBar;
    Snackbar noInternetSnackBar;
    LinearLayout parentContent;
    HttpHandler httpHandler;
    TextView emptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //change language
        ((ObnolixApplication) this.getApplication()).changeLanguage(this);
        setContentView(R.layout.reserve_list);
        emptyView = this.findViewById(R.id.emptyView);
        parentContent = this.findViewById(R.id.parentContent);
        httpHandler = new HttpHandler(this, this);
        recyclerView = findViewById(R.id.recyclerView);
        loadingBar = findViewById(R.id.loadingBar);
        l_manager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(l_manager);
        // Created before the request goes out so getHttpResponse always has a list to add to.
        list = new ArrayList<ReserveObject>();
        getReservejson();
    }

    void getReservejson() {
        loadingBar.setVisibility(View.VISIBLE);
        // Missing credentials fall back to "", so the request is still sent.
        SharedPreferences userPref = getSharedPreferences("userPref", Context.MODE_PRIVATE);
        String tel = userPref.getString("USERNAME", "");
        String pass = userPref.getString("PASSWORDUSER", "");
        MultipartBuilder multipartBuilder = new MultipartBuilder().type(MultipartBuilder.FORM);
        multipartBuilder.addFormDataPart("tel", tel).addFormDataPart("password", pass).addFormDataPart("action", "getbookinglist");
        RequestBody requestBody = multipartBuilder.build();
        // getbookinglist is both the request name seen by the callbacks and the action form field.
        httpHandler.sendRequest("getbookinglist", ConstantsURL.dingPassengerURL, requestBody);
    }

    @Override
    public void getHttpResponse(String requestName, String response) {
        // Hidden first so it also goes away when parsing fails below.
        loadingBar.setVisibility(View.INVISIBLE);
        try {
            // The body must be a top-level JSON array; a non-array body or an element missing any
            // key throws JSONException, which leaves no adapter set and shows a server error
            // toast.
            JSONArray jsonArray = new JSONArray(response);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject reserve = jsonArray.getJSONObject(i);
                // getInt also accepts numeric strings such as "3", and getString returns numbers
                // as text. The final false is passed for every item.
                ReserveObject reserveObject = new ReserveObject(reserve.getInt("id"), reserve.getString("src"), reserve.getString("dst"), reserve.getString("two_dst"),
                        reserve.getString("src_title"), reserve.getString("dst_title"), reserve.getString("two_dst_title"), reserve.getString("price"), reserve.getString("p_price"), reserve.getInt("driver_id"), reserve.getInt("car_mode"), reserve.getInt("status"), reserve.getInt("returned"), reserve.getString("start_time"), reserve.getString("avatar"), reserve.getInt("pause_minutes")
                        , reserve.getString("repealer"), reserve.getString("driver_name"), reserve.getString("driver_tel"), reserve.getString("car_name"), reserve.getString("pelak"), reserve.getInt("in_order"), false);
                list.add(reserveObject);
            }
            // A new adapter is built on each success; this activity is passed as its
            // VisibleEmptyViewInterface so it can report back through visibleEmptyView.
            reserveListAdapter = new ReserveListAdapter(this, list, this);
            recyclerView.setAdapter(reserveListAdapter);
            visibleEmptyView();
        } catch (JSONException e) {
            Toast.makeText(this, getString(R.string.server_error_responding), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    @Override
    public void getNullHttpResponse(String requestName) {
        showRefreshSnakeBar();
        loadingBar.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    public void showRefreshSnakeBar() {
        // LENGTH_INDEFINITE keeps the bar until it is dismissed or its retry action is tapped,
        // which reruns getReservejson and shows the loading bar again.
        noInternetSnackBar = Snackbar.make(parentContent, getString(R.string.check_internet_access), Snackbar.LENGTH_INDEFINITE).setAction(getString(R.string.retry), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getReservejson();
            }
        });
        noInternetSnackBar.setActionTextColor(Color.YELLOW);
        View sbView = noInternetSnackBar.getView();
        // snackbar_text is the support library's id for the message view inside the snackbar.
        TextView textView = sbView.findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        noInternetSnackBar.show();
    }

    /**
     * Needs reserveListAdapter, which is set only after a successful parse. With zero items the
     * empty view shows on a white background; otherwise it is hidden and the container takes a
     * darker background for the list.
     */
    @Override
    public void visibleEmptyView() {
        if (reserveListAdapter.getItemCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            parentContent.setBackgroundColor(Color.parseColor("#FFFFFF"));
        } else {
            emptyView.setVisibility(View.GONE);
            parentContent.setBackgroundColor(Color.parseColor("#90A4AE"));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Adjust.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Adjust.onPause();
    }
}
