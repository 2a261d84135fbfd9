/*
 * Shows the signed-in user's trip history in a list that loads from the server one page at a time.
 * onCreate sets up the RecyclerView, the adapter and a scroll listener, then asks for the first
 * page. getTraveljson posts the stored tel and password, plus the id of the last trip already
 * listed, and getHttpResponse passes each returned array to the adapter and updates the trip
 * count. The travelsLoading and travelsIsLast flags are shared by the scroll listener and the
 * response callbacks: they stop scrolling from starting a second request while one is running, and
 * they stop paging once the server returns an empty page. When a request fails, a snackbar offers
 * a retry that sends the same request again.
 */
package com.obnolix.passenger;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obnolix.passenger.DataUtils.TravelObject;
import com.obnolix.passenger.adapter.TravelListAdapter;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.RequestBody;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class TravelListActivity extends AppCompatActivity implements HttpHandler.HttpResponseInterface, TravelListAdapter.ShowTravelEmptyViewInterface {

    TextView emptyView ,tripCount;
    Snackbar internetSnackbar;
    RelativeLayout parentContent;
    HttpHandler httpHandler;
    RecyclerView recyclerView;
    TravelListAdapter travelListAdapter;
    ProgressBar loadingBar;
    RecyclerView.LayoutManager l_manager;
    private List<TravelObject> list;

    /**
     * travelsLoading is true from the moment getTraveljson starts until a response or a failure
     * arrives. travelsIsLast is set once a page comes back empty and is never cleared, so paging
     * stops for the life of the activity.
     */
    Boolean travelsLoading = false, travelsIsLast = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((ObnolixApplication) getApplication()).changeLanguage(this);
        setContentView(R.layout.travel_list);


        tripCount = findViewById(R.id.tripCount);
        parentContent= findViewById(R.id.parentContent);
        emptyView = findViewById(R.id.emptyView);
        httpHandler = new HttpHandler(this, this);
        recyclerView = findViewById(R.id.recyclerView);
        loadingBar = findViewById(R.id.loadingBar);

        l_manager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(l_manager);

        list = new ArrayList<>();

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int visibleItemCount = l_manager.getChildCount();
                int totalItemCount = l_manager.getItemCount();
                int pastUserVisibleItems = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();

                // The list is treated as scrolled to its end when the visible children plus the
                // first visible position reach the item count. For example, 5 visible children
                // starting at position 15 in a list of 20 gives 5 + 15 = 20 >= 20, so the next
                // page is requested.
                if ((visibleItemCount + pastUserVisibleItems) >= totalItemCount) {
                    // findFirstVisibleItemPosition returns -1 when nothing is laid out. The size
                    // check stops paging while the list handed to the adapter is still empty, so
                    // only the initial call in onCreate fetches the first page.
                    if ((pastUserVisibleItems >= 0) && !travelsLoading && !travelsIsLast && list.size() > 0)
                        // Do pagination
                        getTraveljson();
                }
            }
        });

        // The adapter gets this activity's list, and this activity as the callback that toggles
        // the empty view.
        travelListAdapter = new TravelListAdapter(TravelListActivity.this, list, this);
        recyclerView.setAdapter(travelListAdapter);

        // The list is still empty here, so this request carries no last_id.
        getTraveljson();

        ObnolixApplication application = (ObnolixApplication) getApplication();
        try {
            application.changeView(TravelListActivity.this, null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        application.showIntro(findViewById(R.id.guideView),"travelList",getString(R.string.pin_report_title_str),getString(R.string.pin_report_intro_str),TravelListActivity.this);

    }

    /**
     * Builds a multipart form with the stored credentials, and with the id of the last listed trip
     * when there is one, then sends it. The reply arrives in getHttpResponse or
     * getNullHttpResponse.
     */
    void getTraveljson() {
        // A new attempt is starting, so any retry snackbar from an earlier failure is dismissed.
        if(internetSnackbar!= null){
            internetSnackbar.dismiss();
        }
        travelsLoading = true;
        loadingBar.setVisibility(View.VISIBLE);

        String tel = SharedPreferencesManager.readTel();
        String pass = SharedPreferencesManager.readPass();

        MultipartBuilder multipartBuilder = new MultipartBuilder().type(MultipartBuilder.FORM);

        multipartBuilder.addFormDataPart("tel", tel)
                .addFormDataPart("password", pass)
                .addFormDataPart("action", "getTripsHistory");

        String lastId;
        // The last item's id is the paging cursor. With an empty list the cursor is "0", and the
        // field is left out so the server returns the first page. A trip whose id is literally "0"
        // is also sent without the field.
        if(list.size() > 0){
            lastId = list.get(list.size() -1).getTravelId();
        }else{
            lastId = "0";
        }
        if(!lastId.equals("0")){
            multipartBuilder.addFormDataPart("last_id",lastId);
        }

        RequestBody formBody = multipartBuilder.build();
        // The request name "transithistory" comes back to the callbacks, but this activity ignores
        // it.
        httpHandler.sendRequest("transithistory", ConstantsURL.getTripsHistory, formBody);
    }

    /**
     * Expects a JSON object with an integer "count" and a "list" array. A missing key or malformed
     * text lands in the catch block.
     */
    @Override
    public void getHttpResponse(String requestName, String response) {

        // The loading bar is hidden before parsing, so it also disappears when parsing fails.
        loadingBar.setVisibility(View.INVISIBLE);
        try {
            travelsLoading = false;
            JSONObject jsonObject = new JSONObject(response);

            int count = jsonObject.getInt("count");
            String text = getString(R.string.trip_count);
            // Shows the label followed by the total, for example the label, a space and 12.
            tripCount.setText(text+" "+count);
            JSONArray jsonArray = jsonObject.getJSONArray("list");
            travelListAdapter.notifyData(jsonArray);

            // An empty page marks the end of the history, which blocks any further requests from
            // the scroll listener.
            if(jsonArray.length() == 0){
                travelsIsLast = true;
            }

        } catch (JSONException e) {
            // On a parse error, the user sees a toast and loading is cleared, so a later scroll
            // can try again.
            Toast.makeText(TravelListActivity.this, getString(R.string.server_error_responding), Toast.LENGTH_LONG).show();
            travelsLoading = false;
            e.printStackTrace();
        }

    }

    /**
     * Called when no response arrives. It clears the loading flag and offers a retry.
     */
    @Override
    public void getNullHttpResponse(String requestName) {
        travelsLoading = false;
        showRefreshSnakeBar();
        loadingBar.setVisibility(View.INVISIBLE);

    }

    /**
     * Wraps the base context with Calligraphy so its font settings apply to this activity's views.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * The snackbar stays until it is dismissed. Its retry action calls getTraveljson, which
     * dismisses it first through the stored field.
     */
    public void showRefreshSnakeBar() {
        internetSnackbar = Snackbar
                .make(parentContent, getString(R.string.check_internet_access), Snackbar.LENGTH_INDEFINITE)
                .setAction(getString(R.string.retry),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                getTraveljson();
                            }
                        });
        // Changing action button text color
        internetSnackbar.setActionTextColor(Color.YELLOW);
        // Changing message text color
        View sbView = internetSnackbar.getView();
        // Looks up the message view by the design library's id so its text can be recolored.
        TextView textView = sbView.findViewById(android.support.design.R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);

        internetSnackbar.show();
    }

    /**
     * Called by the adapter. INVISIBLE hides the empty message but keeps its layout space.
     */
    @Override
    public void showTravelEmptyView(boolean show) {
        emptyView.setVisibility((show) ? View.VISIBLE : View.INVISIBLE);
    }
}
