/*
 * Shows the passenger's credit turnover as a list that loads one page at a time as the user
 * scrolls. onCreateView builds the views, hands the shared list to CreditHistoryAdapter and
 * requests the first page. A scroll listener asks for the next page once the last row comes into
 * view. getCreditHistory posts the saved phone number and password, plus the id of the list's last
 * entry, through HttpHandler. The reply comes back to getHttpResponse, which passes the JSON array
 * to the adapter, or to getNullHttpResponse, which offers a retry snackbar. The isLoading flag
 * keeps a second request from starting while one is pending.
 */
package com.obnolix.passenger.fragments;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obnolix.passenger.ConstantsURL;
import com.obnolix.passenger.DataUtils.CreditHistoryObject;
import com.obnolix.passenger.DataUtils.SnackbarManager;
import com.obnolix.passenger.ObnolixApplication;
import com.obnolix.passenger.HttpHandler;
import com.obnolix.passenger.R;
import com.obnolix.passenger.SharedPreferencesManager;
import com.obnolix.passenger.adapter.CreditHistoryAdapter;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.RequestBody;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Acts as both the HTTP callback for its own HttpHandler and the adapter's callback for toggling
 * the empty-list message.
 */
public class CreditHistoryFragment extends Fragment implements HttpHandler.HttpResponseInterface,CreditHistoryAdapter.ShowCreditHistoryEmptyViewInterface {

    //**************************************************************************************************
    HttpHandler httpHandler;
    RecyclerView recyclerView;
    CreditHistoryAdapter creditHistoryAdapter;
    RecyclerView.LayoutManager l_manager;
    RelativeLayout parentContent;
    ProgressBar loadingBar;
    TextView emptyView;
    private List<CreditHistoryObject> list;
    private View view;
    /**
     * Set true when a request is sent and cleared by every reply path, so scrolling cannot start
     * an overlapping request.
     */
    Boolean isLoading = false;
    /**
     * Becomes true once a page arrives empty, after which scrolling stops asking for more.
     */
    Boolean isLastItem = false;
    private SnackbarManager snackbarManager;
    //**************************************************************************************************

    public CreditHistoryFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        view = inflater.inflate(R.layout.credit_list, container, false);

        // Passing this as the callback routes replies to getHttpResponse and getNullHttpResponse.
        httpHandler = new HttpHandler(getActivity(),this);

        emptyView = view.findViewById(R.id.emptyView);
        recyclerView = view.findViewById(R.id.recyclerView);
        parentContent = view.findViewById(R.id.creditHistoryLayout);
        loadingBar = view.findViewById(R.id.loadingBar);

        l_manager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(l_manager);

        // Created before the adapter and the scroll listener because both read this same instance.
        list = new ArrayList<>();

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                super.onScrolled(view, dx, dy);

                int visibleItemCount = l_manager.getChildCount();
                int totalItemCount = l_manager.getItemCount();
                int pastVisibleItems = ((LinearLayoutManager) view.getLayoutManager()).findFirstVisibleItemPosition();

                // Fires when the last row is on screen: with 10 rows visible from position 40 of
                // 50, 10 + 40 >= 50. A first position of -1 (nothing laid out yet) is excluded.
                if (((visibleItemCount + pastVisibleItems) >= totalItemCount) && pastVisibleItems>=0) {
                    if(!isLoading && !isLastItem && list.size() > 0)
                        getCreditHistory();
                }
            }
        });

        creditHistoryAdapter = new CreditHistoryAdapter(getActivity(),list,this);
        recyclerView.setAdapter(creditHistoryAdapter);
        getCreditHistory();

        // If changeView throws JSONException, the trace is printed and the inflated view is still
        // returned.
        ObnolixApplication obnolixApplication = (ObnolixApplication)getActivity().getApplication();
        try {
            obnolixApplication.changeView(getActivity(),view);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return view;
    }

    //**************************************************************************************************
    void getCreditHistory(){
        isLoading = true;
        loadingBar.setVisibility(View.VISIBLE);

        String phoneNumber = SharedPreferencesManager.readTel();
        String password = SharedPreferencesManager.readPass();

        //Create body of request
        MultipartBuilder builder = new MultipartBuilder().type(MultipartBuilder.FORM);

        builder.addFormDataPart("tel", phoneNumber).
                addFormDataPart("password", password).
                addFormDataPart("action", "getturnover");

        // Paging cursor: if the list's last entry has id 57, last_id=57 is sent; with an empty
        // list or an id of 0 the field is left out.
        int last_id = 0;

        if(list.size()>0)
            last_id = list.get(list.size()-1).getId();

        if(last_id>0)
            builder.addFormDataPart("last_id", last_id + "");

        RequestBody requestBody = builder.build();
        httpHandler.sendRequest("getturnover", ConstantsURL.getTurnOver, requestBody);
    }
    //**************************************************************************************************

    @Override
    public void getHttpResponse(String url, String response) {
        //set visibility of loading bar
        loadingBar.setVisibility(View.INVISIBLE);
        // A reply that arrives after the user has left the screen has no activity to show it in.
        if(!isAdded())
            return;

        try
        {
            // Cleared before parsing, and again in the catch, so a malformed body does not block
            // later page loads.
            isLoading = false;
            JSONArray jsonArray = new JSONArray(response);
            creditHistoryAdapter.notifyCreditList(jsonArray);

            //an empty page means there are no more items to load
            if(jsonArray.length()==0)
                isLastItem = true;
        }
        catch (JSONException e)
        {
            //show toast about server error
            Toast.makeText(getActivity(),
                    getString(R.string.server_error_responding),
                    Toast.LENGTH_LONG).show();
            isLoading = false;
            e.printStackTrace();
        }
    }

    @Override
    public void getNullHttpResponse(String url) {
        isLoading = false;
        loadingBar.setVisibility(View.INVISIBLE);
        // Loading is reopened and the user is offered a manual retry instead of an automatic one.
        showRefreshSnakeBar();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // The manager only exists after a failed request; visibility changes are passed to it so
        // it can react when the page is shown or hidden.
        if(snackbarManager!=null)
            snackbarManager.onSetUserVisibleHint(isVisibleToUser);
    }

    public void showRefreshSnakeBar()
    {
        // getString and parentContent need the fragment to be attached, so a failure that arrives
        // after detaching shows nothing.
        if(isAdded()) {
            snackbarManager = new SnackbarManager(new SnackbarManager.Create() {
                @Override
                public Snackbar create() {
                    final Snackbar snackbar = Snackbar.make(parentContent,
                            getString(R.string.check_internet_access), Snackbar.LENGTH_INDEFINITE);

                    snackbar.setAction(getString(R.string.retry), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Dropped before retrying; if the retry fails too, getNullHttpResponse
                            // builds a new manager.
                            snackbarManager = null;
                            getCreditHistory();
                        }
                    });

                    snackbar.setActionTextColor(Color.YELLOW);
                    View snackbarView = snackbar.getView();
                    TextView textView = snackbarView.findViewById(R.id.snackbar_text);
                    textView.setTextColor(Color.WHITE);

                    return snackbar;
                }
            });

            snackbarManager.show(this);
        }
    }

    @Override
    public void showCreditHistoryEmptyView(boolean isEmpty) {
        // INVISIBLE keeps the message's space in the layout, unlike GONE.
        emptyView.setVisibility(isEmpty ? View.VISIBLE: View.INVISIBLE);
    }
}
