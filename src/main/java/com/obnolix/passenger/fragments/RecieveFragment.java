/*
 * Shows a list of received messages fetched from the server using the stored phone number and
 * password and action getRewardsList. getMessages runs on view creation and again whenever the
 * page becomes visible. getHttpResponse checks that the reply is a JSON array and gives the raw
 * string to a new RecieveMessageAdapter. getNullHttpResponse instead raises an indefinite retry
 * snackbar through SnackbarManager. The adapter reports emptiness through showReceiveEmptyView,
 * and snackbarManager is shared by the snackbar's retry action and setUserVisibleHint.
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
import com.obnolix.passenger.DataUtils.SnackbarManager;
import com.obnolix.passenger.ObnolixApplication;
import com.obnolix.passenger.HttpHandler;
import com.obnolix.passenger.R;
import com.obnolix.passenger.SharedPreferencesManager;
import com.obnolix.passenger.adapter.RecieveMessageAdapter;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;

public class RecieveFragment extends Fragment implements HttpHandler.HttpResponseInterface, RecieveMessageAdapter.ShowReceiveEmptyViewInterface {
    ProgressBar loadingBar;
    TextView emptyView;
    RecyclerView recyclerView;
    RecyclerView.LayoutManager l_manager;
    RecieveMessageAdapter recieveMessageAdapter;
    private View view;
    HttpHandler httpHandler;
    Snackbar internetSnackbar;
    RelativeLayout parentContent;
    /**
     * Set when a retry snackbar is made and cleared by its retry action; while set it receives
     * every visibility change.
     */
    private SnackbarManager snackbarManager;

    public RecieveFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        view = inflater.inflate(R.layout.recieve_message_list, container, false);
        parentContent = view.findViewById(R.id.receiveParent);
        httpHandler = new HttpHandler(getActivity(), this);
        emptyView = view.findViewById(R.id.emptyView);
        recyclerView = view.findViewById(R.id.mrecyclerView);
        loadingBar = view.findViewById(R.id.mloadingBar);

        l_manager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(l_manager);
        // Fetches once on view creation. setUserVisibleHint(true) on an existing view fetches again,
        // so a page created offscreen and then shown sends two requests.
        getMessages();
        ObnolixApplication app = (ObnolixApplication) getActivity().getApplication();
        try {
            app.changeView(getActivity(), view);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return view;
    }


    void getMessages() {
        // The spinner stays until either response callback hides it; repeated fetches show it
        // again each time.
        loadingBar.setVisibility(View.VISIBLE);
        String tel = SharedPreferencesManager.readTel();
        String pass = SharedPreferencesManager.readPass();
        // Sends the phone number and password from shared preferences plus the action name the
        // server uses to pick the reward list.
        RequestBody requestBody = new MultipartBuilder().type(MultipartBuilder.FORM)
                .addFormDataPart("tel", tel)
                .addFormDataPart("password", pass)
                .addFormDataPart("action", "getRewardsList").build();
        httpHandler.sendRequest("reward_logs", ConstantsURL.getRewardsList, requestBody);
    }

    @Override
    public void getHttpResponse(String whichApi, String response) {
        loadingBar.setVisibility(View.INVISIBLE);
        // A reply that arrives after the user has left the screen has no activity to show it in.
        if (!isAdded())
            return;
        try {
            // only checks that the response is a JSON array; the adapter parses the raw string
            new JSONArray(response);
            // A new adapter over the whole reply replaces the old one, so each reload shows only
            // the latest list rather than appending.
            recieveMessageAdapter = new RecieveMessageAdapter(getActivity(), response, this);
            recyclerView.setAdapter(recieveMessageAdapter);
        } catch (JSONException e) {
            Toast.makeText(getActivity(), getActivity().getString(R.string.server_error_responding), Toast.LENGTH_SHORT).show();
            // An invalid reply leaves the previous adapter, if any, on screen and shows only the
            // toast.
            loadingBar.setVisibility(View.INVISIBLE);
            e.printStackTrace();
        }
    }

    @Override
    public void getNullHttpResponse(String whichApi) {
        // Shows the retry snackbar before hiding the spinner; both happen for any failed fetch.
        showRefreshSnakeBar();
        loadingBar.setVisibility(View.INVISIBLE);
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (snackbarManager != null)
            snackbarManager.onSetUserVisibleHint(isVisibleToUser);
        // The messages are reloaded each time this page becomes visible to the user once its view
        // exists; a pager can show a page before its onCreateView, which then fetches them.
        if (isVisibleToUser && getView() != null) {

            getMessages();
        }
    }


    public void showRefreshSnakeBar() {
        // Only attached fragments build the snackbar, since getString and parentContent need an
        // attached fragment with its view.
        if (isAdded()) {
            snackbarManager = new SnackbarManager(new SnackbarManager.Create() {
                @Override
                public Snackbar create() {
                    // LENGTH_INDEFINITE keeps the message up until it is dismissed or its retry
                    // action is pressed.
                    Snackbar snackbar = Snackbar.make(parentContent, getString(R.string.check_internet_access), Snackbar.LENGTH_INDEFINITE);
                    snackbar.setAction(getString(R.string.retry), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Dropping the manager first stops setUserVisibleHint from forwarding
                            // to it; getMessages then resends with the spinner showing.
                            snackbarManager = null;
                            getMessages();
                        }
                    });
                    snackbar.setActionTextColor(Color.YELLOW);
                    TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
                    textView.setTextColor(Color.WHITE);
                    return snackbar;

                }
            });
            snackbarManager.show(this);
        }
    }

    @Override
    public void showReceiveEmptyView(boolean show) {
        // Hiding with INVISIBLE keeps the label's place in the layout.
        emptyView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

}
