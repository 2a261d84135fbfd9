/*
 * Shows message rows in a RecyclerView with body, time and date. notifyData turns a JSON array of
 * server rows into MessageObject items, appends them to the list given to the constructor, reports
 * emptiness to the host and refreshes the view. Binding reads only the body and the updated time
 * and date.
 */
package com.obnolix.passenger.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obnolix.passenger.DataUtils.MessageObject;
import com.obnolix.passenger.R;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.ViewHolder> {
    private List<MessageObject> list ;
    private Context context;
    ShowMessagesEmptyViewInterface showMessagesEmptyViewInterface ;
    public interface ShowMessagesEmptyViewInterface{
        void showMessagesEmptyView(boolean  show);
    }
    public MessageAdapter(Context context, List<MessageObject> list , ShowMessagesEmptyViewInterface showMessagesEmptyViewInterface) {
        this.context = context ;
        this.list = list;
        this.showMessagesEmptyViewInterface = showMessagesEmptyViewInterface;
    }
    public void notifyData(JSONArray array){
        try {
            for (int i=0;i<array.length();i++){
                JSONObject row = array.getJSONObject(i);
                // All eight keys are read with getString, so every row must have each one. A
                // missing key throws JSONException, keeps the rows already appended and skips the
                // empty-view callback.
                this.list.add(new MessageObject(row.getString("id") , row.getString("driver_id") , row.getString("passenger_id")
                 , row.getString("operator_id") , row.getString("body") , row.getString("in_out") , row.getString("created_at") , row.getString("updated_at")));
            }
            // Checks the accumulated list, so an empty array after earlier loads still reports
            // non-empty.
            if(list.size()>0)
                showMessagesEmptyViewInterface.showMessagesEmptyView(false);
            else
                showMessagesEmptyViewInterface.showMessagesEmptyView(true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Sits outside the try, so the view refreshes even after a parse failure.
        this.notifyDataSetChanged();
    }
    @Override
    public MessageAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.message_row , parent , false );
        return new MessageAdapter.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Time and date both come from the update timestamp, not the creation one.
        holder.msgTxt.setText(list.get(position).getBody());
        holder.timeTxt.setText(list.get(position).getUpdated_time());
        holder.dateTxt.setText(list.get(position).getUpdated_date());
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder{
        TextView msgTxt , timeTxt , dateTxt ;
        public ViewHolder(View v) {
            super(v);
            msgTxt = v.findViewById(R.id.msgTxt);
            dateTxt = v.findViewById(R.id.dateTxt);
            timeTxt = v.findViewById(R.id.timeTxt);
        }
    }
}
