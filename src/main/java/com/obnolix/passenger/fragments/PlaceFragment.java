/*
 * Lists saved places and lets the user add one. The host activity, cast in onAttach, becomes the
 * PlaceAdapter selection listener, and onCreateView wires the adapter and picks up an optional
 * mapCenter extra from the activity's intent. Tapping the floating button starts
 * ChoosePlaceActivity with that center. A RESULT_OK answer for request code 2000 makes the adapter
 * reload its places.
 */
package com.obnolix.passenger.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obnolix.passenger.ChoosePlaceActivity;
import com.obnolix.passenger.ObnolixApplication;
import com.obnolix.passenger.R;
import com.obnolix.passenger.adapter.PlaceAdapter;

import org.json.JSONException;

public class PlaceFragment extends Fragment implements View.OnClickListener{
    PlaceAdapter placeAdapter;
    TextView placeEmptyView;
    RecyclerView recyclerView;
    FloatingActionButton insertPlace;
    RecyclerView.LayoutManager l_manager;
    private View view;
    PlaceAdapter.PlaceSelectedInterface placeSelectedInterface;
    String mapCenter;
    public PlaceFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // If the host activity lacks the interface, the cast fails, the field remains null and
            // the adapter is built with null.
            placeSelectedInterface = (PlaceAdapter.PlaceSelectedInterface) activity;
        } catch (ClassCastException e) {
            e.getMessage();
        }


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        view = inflater.inflate(R.layout.place_fragment, container, false);
        placeEmptyView = view.findViewById(R.id.placeEmptyView);
        recyclerView = view.findViewById(R.id.placeRecyclerView);
        insertPlace = view.findViewById(R.id.insertPlace);
        insertPlace.setOnClickListener(this);
        l_manager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(l_manager);
        placeAdapter = new PlaceAdapter(getActivity(), placeSelectedInterface);
        recyclerView.setAdapter(placeAdapter);
        // Without a mapCenter extra the field remains null and the chooser receives a null extra.
        if (getActivity().getIntent().getExtras() != null && getActivity().getIntent().getExtras().containsKey("mapCenter"))
            mapCenter = getActivity().getIntent().getExtras().getString("mapCenter");
        ObnolixApplication app = (ObnolixApplication) getActivity().getApplication();
        try {
            app.changeView(getActivity(), view);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return view;

    }

    @Override
    public void onClick(View v) {
        Intent choosePlace = new Intent(getActivity(), ChoosePlaceActivity.class);
        choosePlace.putExtra("mapCenter", mapCenter);
        // Request code 2000 must match the check in onActivityResult; launching from the fragment
        // delivers the result to the fragment itself.
        startActivityForResult(choosePlace, 2000);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful answer to this request triggers a reload; anything else is ignored.
        if (resultCode == Activity.RESULT_OK && requestCode == 2000) {
            placeAdapter.notifyPlaceList();
        }
    }

    public void showPlaceEmptyView(boolean show){
        // Guards against calls before the view has been inflated; GONE lets the list take the
        // label's space.
        if(placeEmptyView!=null)
            placeEmptyView.setVisibility(show?View.VISIBLE:View.GONE);
    }
}
