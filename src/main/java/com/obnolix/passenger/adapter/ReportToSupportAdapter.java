/*
 * Backs a ListView that shows a support chat thread built from a JSON array of messages. The
 * constructor reads subject and section from the first element, inserts the subject as a title
 * entry, then appends one ChatMessageObject per element, marking it as the passenger's when
 * operator_id is 0. getItemViewType sorts entries into three layouts: passenger messages on the
 * right, operator messages on the left, and the title. Only its null time tells the title apart
 * from passenger messages. getView inflates the layout for each type and caches its views in a
 * ViewHolder tag, and addToList appends new messages stamped with the device clock.
 */
package com.obnolix.passenger.adapter;

import android.content.Context;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obnolix.passenger.DataUtils.ChatMessageObject;
import com.obnolix.passenger.DataUtils.RoundedCornerNetworkImageView;
import com.obnolix.passenger.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportToSupportAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater mInflater = null;
    private ArrayList<ChatMessageObject> messageList;
    /**
     * Scratch reference: getView reassigns it on every call, either to a new holder or to the
     * recycled view's tag, so it carries no state between rows.
     */
    private ViewHolder holder;
    /**
     * Public so the host screen can read the thread's subject and section after construction; both
     * stay null when the array is empty or unparseable.
     */
    public String section, subject;

    public ReportToSupportAdapter(Context context, String jsonStr) {
        this.context = context;
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        messageList = new ArrayList<>();
        try {
            JSONArray messageListJa = new JSONArray(jsonStr);
            for (int i = 0; i < messageListJa.length(); i++) {
                JSONObject messageJo = messageListJa.getJSONObject(i);
                // Only the first element supplies subject and section, and its subject is added
                // before its message so the title sits at position 0.
                if (i==0) {
                    subject = messageJo.getString("subject");
                    section = messageJo.getString("sections");
                    addTitleMsgToList(subject);
                }


                // The time is the part of created_at after the first space, for example hh:mm:ss
                // from YYYY-MM-DD hh:mm:ss. A non-null time keeps these entries out of the title
                // type.
                messageList.add(new ChatMessageObject(messageJo.getString("msg"), messageJo.getString("created_at").split(" ")[1], messageJo.getString("id"), messageJo.getInt("operator_id") == 0));

            }
        } catch (JSONException e) {
            // A JSON error stops the loop but keeps the entries already added, including the
            // title.
            e.printStackTrace();
        }
    }

    @Override
    public int getCount() {
        return messageList.size();
    }

    @Override
    public ChatMessageObject getItem(int position) {
        return messageList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so an entry's id changes if entries are inserted before it.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;

        if (vi == null) {

            // Because getViewTypeCount reports 3, ListView only hands back a convertView that was
            // inflated for the same type, so the tag's holder has the fields this type fills
            // below.
            switch (this.getItemViewType(position)) {
                case 0:
                    holder = new ViewHolder();
                    vi = mInflater.inflate(R.layout.right_chat_box, parent,
                            false);
                    holder.rightbubble_time = vi
                            .findViewById(R.id.rightbubble_time);
                    holder.rightbubble_body = vi
                            .findViewById(R.id.rightbubble_body);
                    holder.right_bubble_avatar = vi
                            .findViewById(R.id.right_bubble_avatar);
                    vi.setTag(holder);
                    break;

                case 1:
                    holder = new ViewHolder();
                    vi = mInflater.inflate(R.layout.left_chet_box, parent,
                            false);

                    holder.leftbubble_time = vi
                            .findViewById(R.id.leftbubble_time);
                    holder.leftbubble_body = vi
                            .findViewById(R.id.leftbubble_body);
                    holder.left_bubble_avatar = vi
                            .findViewById(R.id.left_bubble_avatar);
                    vi.setTag(holder);
                    break;

                case 2:
                    holder = new ViewHolder();
                    vi = mInflater.inflate(R.layout.title_chat_box, parent,
                            false);
                    holder.titleTxt = vi.findViewById(R.id.titleTxt);
                    vi.setTag(holder);
                    break;
            }

        } else {
            holder = (ViewHolder) vi.getTag();
        }
        ChatMessageObject bean = messageList.get(position);

        switch (this.getItemViewType(position)) {

            case 0:

                // *** for Sender
                holder.rightbubble_time.setText(bean.getTime());
                holder.rightbubble_body.setText(bean.getBody());
                holder.right_bubble_avatar
                        .setDefaultImageResId(R.drawable.man_avatar);

                break;

            case 1:

                // *** For Receiver
                holder.leftbubble_time.setText(bean.getTime());
                holder.leftbubble_body.setText(bean.getBody());
                holder.left_bubble_avatar
                        .setDefaultImageResId(R.mipmap.notif);
                break;

            case 2:
                // *** For Title
                holder.titleTxt.setText(bean.getBody());

                break;
        }

        return vi;
    }

    @Override
    public int getItemViewType(int position) {

        ChatMessageObject item = messageList.get(position);

        if (item.isPassenger()) {
            if (item.getTime() == null) {
                return 2;
            } else {
                return 0;
            }
        } else {
            return 1;
        }
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    /**
     * Appends at the end and refreshes the list; entries made locally get the fixed id 0.
     */
    public void addToList(String body, boolean isPassenger) {
        messageList.add(new ChatMessageObject(body,
                getCurrentTime(), "0", isPassenger));
        notifyDataSetChanged();
    }

    /**
     * The null time is what makes getItemViewType treat this entry as a title rather than a
     * passenger message.
     */
    public void addTitleMsgToList(String body) {
        messageList.add(new ChatMessageObject(body,
                null, "0", true));
        notifyDataSetChanged();
    }

    String getCurrentTime() {
        Time now = new Time();
        now.setToNow();
        // The fields are not zero-padded, so 9 hours, 5 minutes and 7 seconds give 9:5:7.
        return now.hour + ":" + now.minute + ":"
                + now.second;
    }

    static class ViewHolder {
        TextView rightbubble_time;
        TextView rightbubble_body;
        RoundedCornerNetworkImageView right_bubble_avatar;

        TextView leftbubble_time;
        TextView leftbubble_body;
        RoundedCornerNetworkImageView left_bubble_avatar;

        TextView titleTxt;
    }
}
