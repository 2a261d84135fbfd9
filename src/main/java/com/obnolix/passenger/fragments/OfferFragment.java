/*
 * Shows the passenger a list of offers fetched from the server. Creating the view pops up a guide
 * dialog and posts the stored phone number and password with action getPartyContracts through
 * HttpHandler. That handler answers through getHttpResponse, which turns each JSON element into an
 * OfferObject, appends it to list and hands the list to a new OfferAdapter. getNullHttpResponse
 * puts up an indefinite retry snackbar whose action repeats the request. The adapter switches the
 * empty label through showOfferEmptyView, and snackbarManager receives every visibility change
 * passed to setUserVisibleHint.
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
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obnolix.passenger.ConstantsURL;
import com.obnolix.passenger.DataUtils.OfferObject;
import com.obnolix.passenger.DataUtils.SnackbarManager;
import com.obnolix.passenger.ObnolixApplication;
import com.obnolix.passenger.HttpHandler;
import com.obnolix.passenger.R;
import com.obnolix.passenger.SharedPreferencesManager;
import com.obnolix.passenger.adapter.OfferAdapter;
import com.obnolix.passenger.custom.CustomInformationDialog;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.RequestBody;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OfferFragment extends Fragment implements HttpHandler.HttpResponseInterface, OfferAdapter.ShowOfferEmptyViewInterface {
    ProgressBar loadingBar;
    TextView emptyView;
    RecyclerView recyclerView;
    RecyclerView.LayoutManager l_manager;
    OfferAdapter offerAdapter;
    private View view;
    HttpHandler httpHandler;
    /**
     * Offers built from server replies; created once per view and only appended to, so each parsed
     * reply adds its rows after any already held.
     */
    private List<OfferObject> list;
    LinearLayout parentContent;
    /**
     * Non-null only once a retry snackbar has been made; the retry action clears it again before
     * refetching.
     */
    private SnackbarManager snackbarManager;


    public OfferFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * Joins the five guide strings one per line (str, str1 … str4 separated by four newlines) into
     * one message. Called from each onCreateView, so the dialog reappears whenever the view is
     * rebuilt.
     */
    void showGuidePopup() {
        String about =
                getString(R.string.reward_guid_str) + "\n" +
                        getString(R.string.reward_guid_str1) + "\n" +
                        getString(R.string.reward_guid_str2) + "\n" +
                        getString(R.string.reward_guid_str3) + "\n" +
                        getString(R.string.reward_guid_str4);

        CustomInformationDialog customInformationDialog = new CustomInformationDialog(getActivity(), about);
        customInformationDialog.setCancelable(true);
        customInformationDialog.changeTitleGravity();
        customInformationDialog.show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        view = inflater.inflate(R.layout.reward_list, container, false);
        parentContent = view.findViewById(R.id.rewardParent);
        httpHandler = new HttpHandler(getActivity(), this);
        emptyView = view.findViewById(R.id.emptyView);
        recyclerView = view.findViewById(R.id.offerrecyclerView);
        loadingBar = view.findViewById(R.id.offerloadingBar);

        l_manager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(l_manager);
        list = new ArrayList<OfferObject>();
        showGuidePopup();
        getOffers();
        // The cast assumes the Application object is an ObnolixApplication; a JSONException from
        // changeView is only logged, so the view is still returned.
        ObnolixApplication app = (ObnolixApplication) getActivity().getApplication();
        try {
            app.changeView(getActivity(), view);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The adapter is null until a reply has been parsed, so the adapter's queue is only
        // stopped when one was built for this view.
        if (offerAdapter != null)
            offerAdapter.mRequestQueue.stop();
    }

    void getOffers() {

        // Stays visible until one of the two response callbacks hides it.
        loadingBar.setVisibility(View.VISIBLE);
        String tel = SharedPreferencesManager.readTel();
        String pass = SharedPreferencesManager.readPass();
        // Form fields are the phone number and password read from shared preferences, plus the
        // action name the server dispatches on.
        RequestBody requestBody = new MultipartBuilder().type(MultipartBuilder.FORM)
                .addFormDataPart("tel", tel)
                .addFormDataPart("password", pass)
                .addFormDataPart("action", "getPartyContracts").build();
        httpHandler.sendRequest("get_party_contract", ConstantsURL.getPartyContractList, requestBody);
    }

    @Override
    public void getHttpResponse(String whichApi, String response) {
        loadingBar.setVisibility(View.INVISIBLE);
        // A reply that arrives after the user has left the screen has no activity to show it in.
        if (!isAdded())
            return;
        try {
            // A reply that isn't a JSON array, or an element missing id, active, title, comment,
            // prize, logo or url, throws into the toast branch. Elements parsed before the failing
            // one stay in list, but no adapter is set.
            JSONArray jsonArray = new JSONArray(response);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject tempJobj = jsonArray.getJSONObject(i);
                OfferObject tempOfferObj = new OfferObject(tempJobj.getString("id"),
                        tempJobj.getString("active"),
                        tempJobj.getString("title"),
                        tempJobj.getString("comment"),
                        tempJobj.getString("prize"),
                        tempJobj.getString("logo"),
                        tempJobj.has("prizeExtra") ? tempJobj.getString("prizeExtra") : getActivity().getString(R.string.toman_str),
                        tempJobj.getString("url"));
                list.add(tempOfferObj);
            }
            // A new adapter is made for each reply and given this fragment as the callback for
            // showOfferEmptyView.
            offerAdapter = new OfferAdapter(getActivity(), list, this);
            recyclerView.setAdapter(offerAdapter);

        } catch (JSONException e) {
            Toast.makeText(getActivity(), getActivity().getString(R.string.server_error_responding), Toast.LENGTH_SHORT).show();
            loadingBar.setVisibility(View.INVISIBLE);
            e.printStackTrace();
        }
    }

    @Override
    public void getNullHttpResponse(String whichApi) {
        showRefreshSnakeBar();
        loadingBar.setVisibility(View.INVISIBLE);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Forwards each visibility change to the manager, but only after a retry snackbar has been
        // created.
        if (snackbarManager != null)
            snackbarManager.onSetUserVisibleHint(isVisibleToUser);
    }

    public void showRefreshSnakeBar() {
        // Skipped when detached, because getString and the parentContent view need an attached
        // fragment.
        if (isAdded()) {
            // The Create callback builds an indefinite snackbar on parentContent with a yellow
            // retry action and white message text.
            snackbarManager = new SnackbarManager(new SnackbarManager.Create() {
                @Override
                public Snackbar create() {
                    Snackbar snackbar = Snackbar.make(parentContent, getString(R.string.check_internet_access), Snackbar.LENGTH_INDEFINITE);
                    snackbar.setAction(getString(R.string.retry), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Cleared so later visibility changes no longer reach this manager;
                            // getOffers then shows the spinner again and resends.
                            snackbarManager = null;
                            getOffers();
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
    public void showOfferEmptyView(boolean show) {
        // INVISIBLE rather than GONE keeps the label's space in the layout.
        emptyView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

}
