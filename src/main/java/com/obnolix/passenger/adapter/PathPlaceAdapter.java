/*
 * Merges the saved routes and saved places from ObnolixApplication into one list of titles and
 * reports taps to the host. getList rebuilds that merged list: routes come first, then places,
 * each wrapped in a PathPlaceObject flagged by getIsPath. It also tells the host through
 * shouldRemovePathPlacesList whether anything is left. A tap on a route asks for confirmation, and
 * is refused with a toast while a positive driverId is set. A tap on a place goes straight to the
 * host.
 */
package com.obnolix.passenger.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.obnolix.passenger.DataUtils.Choosed_place;
import com.obnolix.passenger.DataUtils.Choosed_transit;
import com.obnolix.passenger.DataUtils.Passenger;
import com.obnolix.passenger.DataUtils.PathPlaceObject;
import com.obnolix.passenger.ObnolixApplication;
import com.obnolix.passenger.R;
import com.obnolix.passenger.custom.YesNoDialog;

import java.util.ArrayList;
import java.util.List;

public class PathPlaceAdapter extends RecyclerView.Adapter<PathPlaceAdapter.pathPlaceViewHolder> {
    SelectedPathPlaceInterface selectedPathPlaceInterface;
    Context context;
    /**
     * The adapter's own list, filled only by getList, so changes to the application's lists appear
     * only after notifyPathPlacesAdapter.
     */
    private List<PathPlaceObject> pathPlacesList;

    public PathPlaceAdapter(Context context, SelectedPathPlaceInterface selectedPathPlaceInterface){
        this.selectedPathPlaceInterface = selectedPathPlaceInterface;
        this.context = context;
        pathPlacesList = new ArrayList<>();
        getList();
    }

    /**
     * Clears and rebuilds the list. Routes keep src, dst and their titles with null address and
     * latlng and isPath=true; places keep address and latlng with null route fields and
     * isPath=false. With 2 routes and 3 places, positions 0–1 are routes and 2–4 are places.
     */
    void getList(){
        pathPlacesList.clear();
        List<Choosed_transit> transitList = ((ObnolixApplication)((Activity)context).getApplication()).getTransitList();
        List<Choosed_place> placesList = ((ObnolixApplication)((Activity)context).getApplication()).getPlacesList();

        for(Choosed_transit item:transitList)
            pathPlacesList.add(new PathPlaceObject(item.getTitle(),null,null,item.getSrc(),item.getDst(),item.getSrc_title(),item.getDst_title(),true));

        for(Choosed_place place:placesList)
            pathPlacesList.add(new PathPlaceObject(place.getTitle(),place.getAddress(),place.getLatlng(),null,null,null,null,false));


        // The host gets true only when both sources are empty.
        if(pathPlacesList.size()>0)
            selectedPathPlaceInterface.shouldRemovePathPlacesList(false);
        else
            selectedPathPlaceInterface.shouldRemovePathPlacesList(true);
    }

    /**
     * Call after saved routes or places change: rebuilds from the application, then redraws every
     * row.
     */
    public void notifyPathPlacesAdapter(){
        getList();
        notifyDataSetChanged();
    }

    @Override
    public pathPlaceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.path_place_row, parent, false);
        return new pathPlaceViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(pathPlaceViewHolder holder, final int position) {
        holder.titleTxt.setText(pathPlacesList.get(position).getTitle());

        // A new listener is made on each bind and captures that bind's position, which it uses to
        // read the list when clicked.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only routes go through the in-transit check and the confirmation dialog.
                if(pathPlacesList.get(position).getIsPath()){
                    if(Passenger.TTransitInfo.driverId > 0)
                        Toast.makeText(context,context.getString(R.string.you_in_transit),Toast.LENGTH_SHORT).show();
                    else{
                        YesNoDialog yesNoDialog = new YesNoDialog(context,context.getString(R.string.show_path_on_map));
                        yesNoDialog.setOnClickListenerOfButtons(new YesNoDialog.OnClickListenerOfButtons() {
                            @Override
                            public void okClicked() {
                                selectedPathPlaceInterface.pathPlaceSelectedFromList(pathPlacesList.get(position));
                            }

                            @Override
                            public void cancelClicked() {

                            }
                        });
                        yesNoDialog.show();
                    }
                }else
                    selectedPathPlaceInterface.pathPlaceSelectedFromList(pathPlacesList.get(position));

            }
        });

    }

    @Override
    public int getItemCount() {
        return pathPlacesList.size();
    }

    public class pathPlaceViewHolder extends RecyclerView.ViewHolder {
        TextView titleTxt;
        public pathPlaceViewHolder(View itemView) {
            super(itemView);
            titleTxt = itemView.findViewById(R.id.addressTitleTxt);

        }
    }

    public interface SelectedPathPlaceInterface{
        void pathPlaceSelectedFromList(PathPlaceObject pathPlaceObject);

        void shouldRemovePathPlacesList(boolean shouldRemove);
    }
}
