/*
 * Backs a chat ListView between passenger and driver. The constructor parses a JSON string into
 * ChatMessageObject items, reports the driver message count through setBudject, and builds a
 * Volley image loader for the driver's avatar. getView picks one of two bubble layouts by item
 * view type: passenger messages use the right bubble with the default avatar, and driver messages
 * use the left bubble with the driver's avatar URL. addToList appends a message stamped with the
 * device time and reports the count again.
 */
package com.obnolix.passenger.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.obnolix.passenger.DataUtils.ChatMessageObject;
import com.obnolix.passenger.DataUtils.RoundedCornerNetworkImageView;
import com.obnolix.passenger.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessagesAdapter extends BaseAdapter {
    private LayoutInflater mInflater = null;
    private ArrayList<ChatMessageObject> messageList;
    MessageAdapterInterface messageAdapterInterface;
    private Context context;
    RequestQueue mRequestQueue;
    ImageLoader mImageLoader;
    String driverAvatar;
    /**
     * Reassigned on every getView call and used only within that call, so it carries nothing
     * between rows.
     */
    private ViewHolder holder;

    public MessagesAdapter(Context c, String msgs, MessageAdapterInterface interf,String avatarUrl) {
        messageAdapterInterface = interf;
        context = c;
        driverAvatar = avatarUrl ;
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        messageList = new ArrayList<>();
        try {
            JSONArray arr = new JSONArray(msgs);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject item = arr.getJSONObject(i);
                // created_at must contain a space, and the part after the first space becomes the
                // shown time, so "x y" gives "y". A value without a space throws an index error
                // that the JSONException catch does not handle. A nonzero sender_passenger_is
                // marks the message as the passenger's.
                messageList.add(new ChatMessageObject(item.getString("msg"), item.getString("created_at").split(" ")[1], item.getString("id"), item.getInt("sender_passenger_is") != 0));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Runs even after a parse failure, reporting the driver messages read before it.
        messageAdapterInterface.setBudject(getDriverMsgCount());
        mRequestQueue = Volley.newRequestQueue(c);

        mImageLoader = new ImageLoader(mRequestQueue, new ImageLoader.ImageCache() {
            // The size of 10 counts entries because sizeOf is not overridden, so at most ten
            // bitmaps are kept.
            private final LruCache<String, Bitmap> mCache = new LruCache<String, Bitmap>(10);

            public void putBitmap(String url, Bitmap bitmap) {
                mCache.put(url, bitmap);
            }

            public Bitmap getBitmap(String url) {
                return mCache.get(url);
            }
        });
    }

    public int getCount() {
        return messageList.size();
    }

    public ChatMessageObject getItem(int position) {
        return messageList.get(position);
    }

    public long getItemId(int position) {
        return position;
    }
    /**
     * Only the right or the left fields are filled, depending on which layout was inflated for the
     * row.
     */
    static class ViewHolder {
        TextView rightbubble_time;
        TextView rightbubble_body;
        TextView leftbubble_time;
        TextView leftbubble_body;
        RoundedCornerNetworkImageView right_bubble_avatar ;
        RoundedCornerNetworkImageView left_bubble_avatar ;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            // Because getViewTypeCount returns 2, the list hands back only a convertView of the
            // same type. The tagged holder therefore always has the fields the second switch uses.
            switch (getItemViewType(position)) {
                case 0:
                    holder = new ViewHolder();
                    v = mInflater.inflate(R.layout.right_chat_box,parent,false);
                    holder.rightbubble_time = v.findViewById(R.id.rightbubble_time);
                    holder.rightbubble_body = v.findViewById(R.id.rightbubble_body);
                    holder.right_bubble_avatar = v.findViewById(R.id.right_bubble_avatar);
                    v.setTag(holder);
                    break;
                case 1:
                    holder = new ViewHolder();
                    v = mInflater.inflate(R.layout.left_chet_box,parent
                            ,false);
                    holder.leftbubble_time = v.findViewById(R.id.leftbubble_time);
                    holder.leftbubble_body = v.findViewById(R.id.leftbubble_body);
                    holder.left_bubble_avatar = v.findViewById(R.id.left_bubble_avatar);
                    v.setTag(holder);
                    break;
            }
        }else {
            holder = (MessagesAdapter.ViewHolder)v.getTag();
        }
        ChatMessageObject msg = messageList.get(position);
        switch (getItemViewType(position)) {
            case 0:
                holder.rightbubble_time.setText(msg.getTime());
                holder.rightbubble_body.setText(msg.getBody());
                // Passing null leaves only the default drawable on the passenger's own bubble.
                setDriverAvatar(null,holder.right_bubble_avatar);
                break;
            case 1:
                holder.leftbubble_time.setText(msg.getTime());
                holder.leftbubble_body.setText(msg.getBody());
                setDriverAvatar(driverAvatar,holder.left_bubble_avatar);
                break;
        }
        return v;
    }
    @Override
    public int getViewTypeCount() {
        return 2;
    }
    @Override
    public int getItemViewType(int position) {
        return messageList.get(position).isPassenger() ? 0 : 1;
    }

    public void addToList(String body, boolean isPassenger) {
        // Each added message gets the id "0" and the device's current time. The driver count is
        // sent again, so adding a driver message raises it by one.
        messageList.add(new ChatMessageObject(body, getCurrentTime(), "0", isPassenger));
        this.notifyDataSetChanged();
        messageAdapterInterface.setBudject(getDriverMsgCount());
    }

    /**
     * Counts messages whose isPassenger is false; three passenger and two driver messages give 2.
     */
    int getDriverMsgCount() {
        int count = 0;
        for (ChatMessageObject item : messageList) {
            if (!item.isPassenger()) {
                count++;
            }
        }
        return count;
    }

    public interface MessageAdapterInterface {
        void setBudject(int budject);
    }

    String getCurrentTime() {
        Time now = new Time();
        now.setToNow();
        // Fields are not zero-padded, so 9:05:03 comes out as 9:5:3.
        return now.hour + ":" + now.minute + ":" + now.second;
    }
    void setDriverAvatar(String avatarString , RoundedCornerNetworkImageView networkImageView){
        // Set first so the default shows for a null or empty URL and while the image loads.
        networkImageView.setDefaultImageResId(R.drawable.man_avatar);
        if(avatarString!=null && !avatarString.equals(""))
            networkImageView.setImageUrl(avatarString, mImageLoader);
    }
}
