/*
 * Lists saved paths and lets the user add one. onAttach takes the host activity as the PathAdapter
 * selection listener, and onCreateView builds the adapter with it and reads an optional mapCenter
 * extra from the activity's intent. The floating button opens ChoosePathActivity with that center.
 * When that activity returns RESULT_OK for request code 1000, the adapter is told to reload its
 * list.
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

import com.obnolix.passenger.ChoosePathActivity;
import com.obnolix.passenger.ObnolixApplication;
import com.obnolix.passenger.R;
import com.obnolix.passenger.adapter.PathAdapter;

import org.json.JSONException;

public class PathFragment extends Fragment implements View.OnClickListener{
    PathAdapter pathAdapter;
    TextView pathEmptyView;
    RecyclerView recyclerView;
    FloatingActionButton insertPath;
    RecyclerView.LayoutManager l_manager;
    private View view;
    PathAdapter.PathSelectedInterface pathSelectedInterface;
    String mapCenter;
    public PathFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the interface leaves this field null, and that null
            // is what the adapter receives in onCreateView.
            pathSelectedInterface = (PathAdapter.PathSelectedInterface) activity;
        } catch (ClassCastException e) {
            e.getMessage();
        }


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        view = inflater.inflate(R.layout.path_fragment, container, false);
        pathEmptyView = view.findViewById(R.id.pathEmptyView);
        recyclerView = view.findViewById(R.id.pathRecyclerView);
        insertPath = view.findViewById(R.id.insertPath);
        insertPath.setOnClickListener(this);
        l_manager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(l_manager);
        pathAdapter = new PathAdapter(getActivity(), pathSelectedInterface);
        recyclerView.setAdapter(pathAdapter);
        // mapCenter stays null when the intent has no such extra, and the null is still put on the
        // chooser intent.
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
        Intent choosePath = new Intent(getActivity(), ChoosePathActivity.class);
        choosePath.putExtra("mapCenter", mapCenter);
        // 1000 is the code onActivityResult checks; starting from the fragment routes the result
        // back to this fragment's onActivityResult.
        startActivityForResult(choosePath, 1000);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled choice or any other request code leaves the list as it is.
        if (resultCode == Activity.RESULT_OK && requestCode == 1000) {
            pathAdapter.notifyPathList();
        }
    }

    public void showPathEmptyView(boolean show) {
        // The null check covers calls arriving before onCreateView has found the label; GONE also
        // removes its space from the layout.
        if (pathEmptyView != null)
            pathEmptyView.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
