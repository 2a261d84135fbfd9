/*
 * Shows place-search results in a RecyclerView and reports which one was tapped. updateList parses
 * a JSON reply into SearchAddressObjects held in one list. Each bind stores the row's index as a
 * tag on its layout and sets the adapter itself as the click listener. onClick reads that index
 * back and passes the matching entry to the AddressSelectedInterface given to the constructor,
 * while removeList empties the rows.
 */
package com.obnolix.passenger.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obnolix.passenger.DataUtils.SearchAddressObject;
import com.obnolix.passenger.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The results of the place search. A tapped row is handed to the AddressSelectedInterface.
 */
public class SearchAdapter extends RecyclerView.Adapter<SearchAdapter.ViewHolder> implements View.OnClickListener {

    /**
     * Inflates rows and receives the selection; both are fixed at construction.
     */
    private Context context;
    private List<SearchAddressObject> list;
    private AddressSelectedInterface addressSelectedInterface;

    public SearchAdapter(Context context, AddressSelectedInterface addressSelectedInterface) {
        this.context = context;
        this.addressSelectedInterface = addressSelectedInterface;
        list = new ArrayList<>();
    }

    /**
     * Replaces the rows with the search reply, an array of {"title","subtitle","latlng"} objects
     * nearest first. A reply that does not parse keeps the rows read before the error.
     */
    public void updateList(String json) {
        // Clearing first makes the reply replace the earlier rows rather than add to them, even
        // when the reply then fails to parse.
        list.clear();
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject place = array.getJSONObject(i);
                // getString throws JSONException when a key is absent, so one bad object ends the
                // loop. With three objects where the second lacks latlng, only the first stays.
                list.add(new SearchAddressObject(place.getString("title"), place.getString("subtitle"), place.getString("latlng")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached on both the normal and the error path, so the view always shows what was kept.
        notifyDataSetChanged();
    }

    public void removeList() {
        list.clear();
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View view = LayoutInflater.from(context).inflate(R.layout.search_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.firstAddressTxt.setText(list.get(position).getFirstAddressStr());
        holder.secondAddressTxt.setText(list.get(position).getSecondAddressStr());
        // The index as of the last bind, read back in onClick.
        holder.searchRowLayout.setTag(position);
        // One listener, this adapter, serves every row; the tag set above tells the rows apart.
        holder.searchRowLayout.setOnClickListener(this);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    @Override
    public void onClick(View v) {
        // The tag is boxed as an Integer and unboxed by this cast; it indexes list as it stood at
        // that bind.
        addressSelectedInterface.getSelectedAddress(list.get((int) v.getTag()));
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView firstAddressTxt, secondAddressTxt;
        LinearLayout searchRowLayout;

        public ViewHolder(View itemView) {
            super(itemView);
            firstAddressTxt = itemView.findViewById(R.id.firstAddressTxt);
            secondAddressTxt = itemView.findViewById(R.id.secondAddressTxt);
            searchRowLayout = itemView.findViewById(R.id.searchRowLayout);
        }
    }

    /**
     * Receives the entry of the tapped row.
     */
    public interface AddressSelectedInterface {
        void getSelectedAddress(SearchAddressObject searchAddressObject);
    }
}
