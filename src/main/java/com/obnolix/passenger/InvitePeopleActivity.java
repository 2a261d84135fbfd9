/*
 * Shows a paged list of the rows the server returns for the getSubUsers action, with a count label
 * and a share button. getRefs posts the stored tel and password and, once rows exist, the id of
 * the last row as last_id. getHttpResponse appends the parsed rows to the list shared with
 * InviteAdapter. The scroll listener asks for the next page when the end is on screen, gated by
 * isLoading and isLastItem. A retry snackbar appears when a request comes back with no response.
 */
package com.obnolix.passenger;

import android.content.Context;
import android.content.Intent;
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

import com.obnolix.passenger.DataUtils.InviteObject;
import com.obnolix.passenger.DataUtils.Passenger;
import com.obnolix.passenger.adapter.InviteAdapter;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.RequestBody;
import com.wooplr.spotlight.SpotlightView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class InvitePeopleActivity extends AppCompatActivity implements HttpHandler.HttpResponseInterface, InviteAdapter.ShowInvitePeopleEmptyViewInterface {

    RecyclerView recyclerView;
    /**
     * The same list object is handed to InviteAdapter; its last element supplies last_id for the
     * next page, so rows are only ever appended in response order.
     */
    private List<InviteObject> list;
    InviteAdapter inviteAdapter;
    RecyclerView.LayoutManager l_manager;
    HttpHandler httpHandler;
    TextView emptyView;
    ProgressBar loadingBar;
    /**
     * Intro overlay returned by showIntro; while it is shown, shareClicked ignores taps.
     */
    SpotlightView spotlightView;

    TextView moarefsCount;
    LinearLayout parentContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        ((ObnolixApplication)getApplication()).changeLanguage(this);
        setContentView(R.layout.invite_people);
        emptyView = findViewById(R.id.emptyView);
        moarefsCount = findViewById(R.id.moarefsCount);
        parentContent = findViewById(R.id.parentContent);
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
                // Example: with 10 rows loaded, 6 on screen and the first visible at index 4, 6 +
                // 4 = 10 reaches the total of 10, so the end of the list is visible.
                int visibleItemCount = l_manager.getChildCount();
                int totalItemCount = l_manager.getItemCount();
                int pastVisibleItems = ((LinearLayoutManager) recyclerView.getLayoutManager())
                        .findFirstVisibleItemPosition();
                if ((visibleItemCount + pastVisibleItems) >= totalItemCount) {
                    //Do pagination.. i.e. fetch new data
                    if (pastVisibleItems >= 0 && !isLoading && !isLastItem && list.size()>0) {
                        // pastVisibleItems is -1 when nothing is laid out. The other checks block
                        // a second request while one is pending, any request after an empty page,
                        // and any request before the first page (which onCreate starts) has filled
                        // the list.
                        getRefs();
                    }
                }
            }
        });
        inviteAdapter = new InviteAdapter(this, list,this);
        recyclerView.setAdapter(inviteAdapter);
        // Placeholder until the first non-empty reply replaces it with the cnt value.
        moarefsCount.setText(getString(R.string.moarefs_count_str) + " ...");
        getRefs();
        ObnolixApplication app = (ObnolixApplication) getApplication();
        try {
            app.changeView(this, null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The intro points at inviteBtn; the returned view is kept so shareClicked can tell when
        // it is still covering the screen.
        spotlightView = app.showIntro(findViewById(R.id.inviteBtn), "inviteBtn","", getString(R.string.pin_invite_intro_str), this);
    }

    void getRefs() {
        // Set before the request goes out, so scroll events during the call cannot start a
        // duplicate page.
        isLoading = true;
        // A snackbar left over from an earlier failure is dismissed, because this call is itself
        // the retry.
        if (internetSnackbar != null) {
            internetSnackbar.dismiss();
        }
        loadingBar.setVisibility(View.VISIBLE);
        String tel = SharedPreferencesManager.readTel();
        String password = SharedPreferencesManager.readPass();

        RequestBody body = null;
        MultipartBuilder multipartBuilder = new MultipartBuilder().type(MultipartBuilder.FORM);
        multipartBuilder.addFormDataPart("tel", tel).addFormDataPart("password", password).addFormDataPart("action", "getSubUsers");

        // On the first page lastId stays "0", so no last_id part is added. With rows loaded, e.g.
        // a last id of "57", the form carries last_id=57.
        String lastId = "0";
        if (list.size() > 0) {
            lastId = list.get(list.size() - 1).getId();
        }
        if (!lastId.equals("0")) {
            multipartBuilder.addFormDataPart("last_id", lastId);
        }
        body = multipartBuilder.build();

        // The tag "refinfo" is passed along, but the response callbacks in this class do not check
        // it.
        httpHandler.sendRequest("refinfo", ConstantsURL.getRefInfo, body);
    }

    /**
     * Both flags are read by the scroll listener. isLastItem is never cleared, so after one empty
     * page no scroll-triggered request is made again; the snackbar retry still calls getRefs.
     */
    Boolean isLoading = false;
    Boolean isLastItem = false;

    @Override
    public void getHttpResponse(String request, String response) {
        // Cleared before parsing, so even a malformed reply frees the listener to request again.
        isLoading = false;
        loadingBar.setVisibility(View.INVISIBLE);


        try {
            JSONArray jsonArray = new JSONArray(response);

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject innerObj = jsonArray.getJSONObject(i);
                // Only the first row's cnt updates the label, so an empty page leaves the previous
                // count in place.
                if (i == 0) {
                    moarefsCount.setText(getString(R.string.moarefs_count_str) + " " + innerObj.getString("cnt"));
                }
                // A missing key makes getString or getInt throw and jumps to the catch. Rows added
                // before it stay in the list, but refreshList is skipped for that reply.
                InviteObject inviteObject = new InviteObject(this, innerObj.getString("all_commission"), innerObj.getString("price_last_transit"), innerObj.getString("date_last_transit"), innerObj.getString("name"), innerObj.getInt("passenger_is"), innerObj.getString("id"));
                list.add(inviteObject);
            }
            // The adapter receives the same list instance it was constructed with.
            inviteAdapter.refreshList(list);
            // An empty array means no further pages, which stops scroll-triggered loading.
            if (jsonArray.length() == 0) {
                isLastItem = true;
            }
        } catch (JSONException e) {
            // Covers both a reply that is not a JSON array and a row missing a field.
            Toast.makeText(this, getString(R.string.server_error_responding), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    @Override
    public void getNullHttpResponse(String request) {
        isLoading = false;
        // The snackbar's retry action calls getRefs, which dismisses the snackbar before sending.
        showRefreshSnakeBar();
        loadingBar.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply its fonts to the views this activity
        // inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    Snackbar internetSnackbar;

    /**
     * LENGTH_INDEFINITE keeps the bar up until retry is tapped or the next getRefs dismisses it.
     */
    public void showRefreshSnakeBar() {
        internetSnackbar = Snackbar
                .make(parentContent, getString(R.string.check_internet_access), Snackbar.LENGTH_INDEFINITE)
                .setAction(getString(R.string.retry), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        getRefs();
                    }
                });
        internetSnackbar.setActionTextColor(Color.YELLOW);
        View sbView = internetSnackbar.getView();
        // Looks up the snackbar's own message view to color its text white.
        TextView textView = sbView.findViewById(android.support.design.R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        internetSnackbar.show();
    }

    public void shareClicked(View v) {
        // Taps are ignored while the intro spotlight is on screen.
        if (spotlightView != null && spotlightView.isShown()) {
            return;
        } else {
            Intent intent = new Intent(this, SharePeopleActivity.class);
            // Passenger.TPassenger.hash is passed to SharePeopleActivity under the key "code".
            intent.putExtra("code", Passenger.TPassenger.hash);
            startActivity(intent);
        }
    }

    @Override
    public void showInvitePeopleEmptyView(boolean show) {
        // Called by InviteAdapter; INVISIBLE rather than GONE keeps the view's space in the
        // layout.
        emptyView.setVisibility((show) ? View.VISIBLE : View.INVISIBLE);
    }
}
