/*
 * Turns a JSON array of sent requests into one line of text each and shows those lines in a
 * RecyclerView. The constructor does all the parsing up front. For each element it reads the
 * confirm status, starts from a fixed prefix, appends a Persian-calendar date and request details
 * chosen by that status, and stores the finished text in a MessageObject. When parsing ends it
 * tells the caller through ShowReceiveEmptyViewInterface whether any rows were built, so that
 * callback fires before the constructor returns. The RecyclerView callbacks only inflate rows and
 * copy each stored text into the row's TextView.
 */
package com.obnolix.passenger.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obnolix.passenger.DataUtils.ChangeDate;
import com.obnolix.passenger.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecieveMessageAdapter extends RecyclerView.Adapter<RecieveMessageAdapter.MyViewHolder> {

    private List<MessageObject> list;
    private Context context;

    /**
     * A parse error stops the loop but keeps the rows built so far, and the empty-view callback
     * still runs afterwards based on how many rows there are. An unparseable jsonStr therefore
     * gives an empty list and showReceiveEmptyView(true).
     */
    public RecieveMessageAdapter(Context context, String jsonStr, ShowReceiveEmptyViewInterface showReceiveEmptyViewInterface) {
        this.context = context;
        list = new ArrayList<>();
        try {
            JSONArray messageArray = new JSONArray(jsonStr);
            for (int i = 0; i < messageArray.length(); i++) {
                JSONObject messageJo = messageArray.getJSONObject(i);
                // A missing confirm throws JSONException and ends the parse. Values other than 0,
                // 1 and 2 match no case, so their row shows only the prefix.
                int confirm = messageJo.getInt("confirm");
                String title = context.getString(R.string.sendedrequestStr) + " ";
                // Strings are immutable, so the later += calls do not change message. The finished
                // text is stored into message after the switch.
                MessageObject message = new MessageObject(title);
                switch (confirm) {
                    case 0: {
                        // Only the date part before the first space is used: a value shaped
                        // YYYY-MM-DD hh:mm:ss splits into YYYY, MM and DD, passed in that order as
                        // year, month and day.
                        String createdAtDate[] = messageJo.getString("created_at").split(" ")[0].split("-");
                        ChangeDate changeDate = new ChangeDate();
                        changeDate.GregorianToPersian(Integer.valueOf(createdAtDate[0]), Integer.valueOf(createdAtDate[1]), Integer.valueOf(createdAtDate[2]));
                        // The prefix already ends with a space, so this adds a second one before
                        // joining the converted date, phone, party title and the localized
                        // connecting words.
                        title += " " + changeDate.toString() + " " + context.getString(R.string.withphone) + " " + messageJo.getString("tel") + " " + context.getString(R.string.forstr)+" " + messageJo.getString("party_title") + " " + context.getString(R.string.sendedstr);
                        break;
                    }
                    // Confirmed (1) and rejected (2) requests are dated by updated_at instead of
                    // created_at. Without updated_at (missing or JSON null) only the prefix is kept.
                    case 1: {
                        if (!messageJo.isNull("updated_at")) {
                            String updatedAtDate[] = messageJo.getString("updated_at").split(" ")[0].split("-");
                            ChangeDate changeDate = new ChangeDate();
                            changeDate.GregorianToPersian(Integer.valueOf(updatedAtDate[0]), Integer.valueOf(updatedAtDate[1]), Integer.valueOf(updatedAtDate[2]));
                            title += " " + changeDate.toString() + " " + context.getString(R.string.bystr) + " " + messageJo.getString("party_title") + " " + context.getString(R.string.confirmed) + " " + messageJo.getString("prize") + " "+context.getString(R.string.addedtocreditstr);
                        }
                        break;
                    }
                    case 2: {
                        if (!messageJo.isNull("updated_at")) {
                            String updatedAtDate[] = messageJo.getString("updated_at").split(" ")[0].split("-");
                            ChangeDate changeDate = new ChangeDate();
                            changeDate.GregorianToPersian(Integer.valueOf(updatedAtDate[0]), Integer.valueOf(updatedAtDate[1]), Integer.valueOf(updatedAtDate[2]));
                            title += " " + changeDate.toString() + " " + context.getString(R.string.bystr) + " " + messageJo.getString("party_title") + " " + context.getString(R.string.rejectedstr);
                        }
                        break;
                    }
                }
                message.messageTitle = title;

                list.add(message);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (list.size() > 0) {
            showReceiveEmptyViewInterface.showReceiveEmptyView(false);
        } else {
            showReceiveEmptyViewInterface.showReceiveEmptyView(true);
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is still
        // passed so the row's layout params are resolved against it.
        View view = LayoutInflater.from(context).inflate(R.layout.recieve_row, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        holder.messageTxt.setText(list.get(position).getMessageTitle());
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        TextView messageTxt;

        public MyViewHolder(View itemView) {
            super(itemView);
            messageTxt = itemView.findViewById(R.id.messageTxt);
        }
    }

    /**
     * Holds one finished row text; the outer constructor writes messageTitle directly, which Java
     * allows for a nested class's private field.
     */
    public class MessageObject {
        private String messageTitle;

        public MessageObject(String messageTitle) {
            this.messageTitle = messageTitle;
        }

        public String getMessageTitle() {
            return this.messageTitle;
        }
    }

    /**
     * Lets the host screen switch its empty-state view; this adapter calls it once, from the
     * constructor.
     */
    public interface ShowReceiveEmptyViewInterface {
        void showReceiveEmptyView(boolean isempty);
    }
}
