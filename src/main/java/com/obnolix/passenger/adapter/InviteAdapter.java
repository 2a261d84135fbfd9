/*
 * Lists invited people in a RecyclerView, each row showing name, type, last transit, and last and
 * total commission text from an InviteObject. Data arrives as ready-made lists: the constructor
 * and refreshList both keep the caller's list reference and report to the host whether it is
 * empty.
 */
package com.obnolix.passenger.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obnolix.passenger.DataUtils.InviteObject;
import com.obnolix.passenger.R;

import java.util.List;

public class InviteAdapter extends RecyclerView.Adapter<InviteAdapter.ViewHolder> {
    private List<InviteObject> list ;
    private Context context;
    ShowInvitePeopleEmptyViewInterface showInvitePeopleEmptyViewInterface ;

    public InviteAdapter(Context context, List<InviteObject> list , ShowInvitePeopleEmptyViewInterface showInvitePeopleEmptyViewInterface) {
        this.context = context ;
        this.showInvitePeopleEmptyViewInterface = showInvitePeopleEmptyViewInterface ;
        this.list = list ;
        // Fires during construction, so the callback must be non-null and ready before the adapter
        // is built.
        if (list.size()>0)
            showInvitePeopleEmptyViewInterface.showInvitePeopleEmptyView(false);
        else
            showInvitePeopleEmptyViewInterface.showInvitePeopleEmptyView(true);
    }
    /**
     * Replaces the list reference instead of appending. Later changes the caller makes to the old
     * list no longer reach the adapter.
     */
    public void refreshList(List<InviteObject> list){
        this.list  = list ;
        if (list.size()>0)
            showInvitePeopleEmptyViewInterface.showInvitePeopleEmptyView(false);
        else
            showInvitePeopleEmptyViewInterface.showInvitePeopleEmptyView(true);
        // Needed because the RecyclerView keeps using the old item count and bound rows until it
        // is told the data changed.
        this.notifyDataSetChanged();
    }
    @Override
    public InviteAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.invite_people_row , parent , false );
        return new InviteAdapter.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(InviteAdapter.ViewHolder holder, int position) {
        // Fetched once per bind and reused for all five fields.
        InviteObject invite = list.get(position);
        holder.lastComisionTxt.setText(invite.getLastComisionTxt());
        holder.lastTransitTxt.setText(invite.getLastTransitTxt());
        holder.nameTxt.setText(invite.getNameTxt());
        holder.typeTxt.setText(invite.getTypeTxt());
        holder.totalComisionTxt.setText(invite.getTotalComisionTxt());
    }

    @Override
    public int getItemCount() {
        return list.size();
    }
    class ViewHolder extends RecyclerView.ViewHolder{
        TextView totalComisionTxt ,lastComisionTxt , lastTransitTxt , nameTxt , typeTxt ;
        public ViewHolder(View v) {
            super(v);
            totalComisionTxt = v.findViewById(R.id.totalComisionTxt);
            lastComisionTxt = v.findViewById(R.id.lastComisionTxt);
            lastTransitTxt = v.findViewById(R.id.lastTransitTxt);
            nameTxt = v.findViewById(R.id.nameTxt);
            typeTxt = v.findViewById(R.id.typeTxt);
        }
    }
    /**
     * The host implements this to switch its empty-state view; true means the list has no entries.
     */
    public interface ShowInvitePeopleEmptyViewInterface{
        void showInvitePeopleEmptyView(boolean show);
    }
}
