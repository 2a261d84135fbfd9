/*
 * Shows the server's message list in pages, using the same scroll-to-end loading and retry
 * snackbar pattern. getMessagesjson posts the stored tel and password with action getmessageslist,
 * plus last_id once the list has rows. getHttpResponse passes each non-empty JSON array to
 * MessageAdapter.notifyData. The adapter holds the same list object that this activity reads for
 * last_id and for the scroll listener's size check. An empty array sets msgIsLast, which stops
 * scroll-triggered requests for good.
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

import com.obnolix.passenger.DataUtils.MessageObject;
import com.obnolix.passenger.adapter.MessageAdapter;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.RequestBody;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class MessagesListActivity extends AppCompatActivity implements HttpHandler.HttpResponseInterface, MessageAdapter.ShowMessagesEmptyViewInterface {

    RecyclerView recyclerView;
    /**
     * This class only creates and reads the list, never adds to it. Its contents, and with them
     * last_id and the size check, depend on what MessageAdapter does with the instance it was
     * given.
     */
    private List<MessageObject> list;
    MessageAdapter messageAdapter;
    RecyclerView.LayoutManager l_manager;
    HttpHandler httpHandler;
    TextView emptyView;
    ProgressBar loadingBar;
    RelativeLayout parentContent;

    /**
     * isLoading blocks overlapping page requests; msgIsLast is set on an empty reply and never
     * cleared.
     */
    Boolean isLoading = false;
    Boolean msgIsLast = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((ObnolixApplication)getApplication()).changeLanguage(this);
        setContentView(R.layout.message_list);
        emptyView = findViewById(R.id.emptyView);
        parentContent = findViewById(R.id.parentContent);
        httpHandler = new HttpHandler(this, this);
        recyclerView = findViewById(R.id.msgRecyclerView);
        loadingBar = findViewById(R.id.msgLoadingBar);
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
                // Example: 20 rows, 8 on screen, first visible at 12 gives 8 + 12 = 20, which
                // reaches the total and counts as the end.
                int visibleItemCount = l_manager.getChildCount();
                int totalItemCount = l_manager.getItemCount();
                int pastVisibleItems = ((LinearLayoutManager) recyclerView.getLayoutManager())
                        .findFirstVisibleItemPosition();
                if ((visibleItemCount + pastVisibleItems) >= totalItemCount) {
                    //Do pagination.. i.e. fetch new data
                    if (pastVisibleItems >= 0 && !isLoading && !msgIsLast && list.size()>0) {
                        // Only runs when a position is laid out, no request is pending, paging has
                        // not ended and the list is non-empty; the first page comes from onCreate.
                        getMessagesjson();
                    }
                }
            }
        });
        messageAdapter = new MessageAdapter(this, list, this);
        recyclerView.setAdapter(messageAdapter);
        // First page request; last_id is omitted because the list is still empty.
        getMessagesjson();
        ObnolixApplication app = (ObnolixApplication) getApplication();
        try {
            app.changeView(this, null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    void getMessagesjson() {
        // Dismisses an earlier retry snackbar, since this call is the retry.
        if(internetSnackbar!=null){
            internetSnackbar.dismiss();
        }
        // Set before sending, so scrolling during the request cannot trigger another.
        isLoading = true;
        loadingBar.setVisibility(View.VISIBLE);
        String tel = SharedPreferencesManager.readTel();
        String password = SharedPreferencesManager.readPass();
        RequestBody formBody = null;
        MultipartBuilder multipartBuilder = new MultipartBuilder().type(MultipartBuilder.FORM);
        multipartBuilder.addFormDataPart("tel", tel).addFormDataPart("password", password).addFormDataPart("action", "getmessageslist");

        // With an empty list lastId stays "0" and no last_id part is sent. If the last row's id is
        // "31", the form carries last_id=31.
        String lastId = "0";
        if (list.size() > 0) {
            lastId = list.get(list.size() - 1).getId();
        }
        if (!lastId.equals("0")) {
            multipartBuilder.addFormDataPart("last_id", "" + lastId);
        }
        formBody = multipartBuilder.build();

        // The tag "getmessageslist" is passed, but the callbacks here treat every reply the same
        // way.
        httpHandler.sendRequest("getmessageslist", ConstantsURL.getMessageList, formBody);
    }

    @Override
    public void getHttpResponse(String request, String response) {
        loadingBar.setVisibility(View.INVISIBLE);
        try {
            // Cleared on the success path; the catch clears it too, so a parse failure does not
            // block further loading.
            isLoading = false;
            JSONArray jsonArray = new JSONArray(response);
            // An empty array ends paging and returns before the adapter is called, so nothing in
            // the adapter changes for that reply.
            if (jsonArray.length() == 0) {
                msgIsLast = true;
                return;
            }
            // The whole parsed array goes to the adapter; row parsing happens there rather than
            // here.
            messageAdapter.notifyData(jsonArray);
        } catch (JSONException e) {
            Toast.makeText(this, getString(R.string.server_error_responding), Toast.LENGTH_LONG).show();
            isLoading = false;
            e.printStackTrace();
        }
    }

    @Override
    public void getNullHttpResponse(String request) {
        isLoading = false;
        // The snackbar's retry action calls getMessagesjson again.
        showRefreshSnakeBar();
        loadingBar.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    Snackbar internetSnackbar;
    /**
     * LENGTH_INDEFINITE keeps the bar up until retry is tapped or the next request dismisses it.
     */
    public void showRefreshSnakeBar(){
        internetSnackbar=Snackbar
                .make(parentContent, getString(R.string.check_internet_access), Snackbar.LENGTH_INDEFINITE)
                .setAction(getString(R.string.retry), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        getMessagesjson();
                    }
                });
        internetSnackbar.setActionTextColor(Color.YELLOW);
        View sbView =internetSnackbar.getView();
        TextView textView=sbView.findViewById(android.support.design.R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        internetSnackbar.show();
    }

    @Override
    public void showMessagesEmptyView(boolean show){
        // Called by MessageAdapter; INVISIBLE keeps the view's layout space.
        emptyView.setVisibility((show)?View.VISIBLE:View.INVISIBLE);
    }
}
