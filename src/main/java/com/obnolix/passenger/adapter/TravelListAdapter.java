/*
 * Shows a list of passenger trips in a RecyclerView. notifyData parses a JSON array of trip
 * records into TravelObject entries and appends them to the list handed to the constructor, which
 * is used directly, so the caller sees the additions too. It then tells the host whether to show
 * its empty view and refreshes the rows. onBindViewHolder fills one row, hides optional cards when
 * their data is absent, switches layout by trip status and tags both row buttons with the row
 * position. The adapter is itself the click listener and uses that tag to open the trip detail
 * screen or a per-trip report dialog kept on the trip object for reuse.
 */
package com.obnolix.passenger.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obnolix.passenger.DataUtils.CircularTextView;
import com.obnolix.passenger.DataUtils.FontFitTextView;
import com.obnolix.passenger.DataUtils.TravelObject;
import com.obnolix.passenger.R;
import com.obnolix.passenger.TravelDetailActivity;
import com.obnolix.passenger.custom.ReportToSupportDialog;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TravelListAdapter extends RecyclerView.Adapter<TravelListAdapter.ViewHolder> implements View.OnClickListener {

    /**
     * Shared with the caller through the constructor. notifyData only appends, so passing the same
     * records twice gives duplicate rows.
     */
    private List<TravelObject> list;
    private Context context;
    /**
     * Host callback, told after each notifyData whether the list is empty.
     */
    private ShowTravelEmptyViewInterface showTravelEmptyViewInterface;

    /**
     * Every key read below must be present with the right type, or getString/getInt throws
     * JSONException. On that exception the loop stops and records parsed before it stay in the
     * list. The empty-view callback is skipped, but the rows are still refreshed at the end.
     */
    public void notifyData(JSONArray data) {
        try {
            for (int i = 0; i < data.length(); i++) {
                JSONObject jsonObject = data.getJSONObject(i);
                // The "id" value is passed in two argument positions of the constructor.
                list.add(new TravelObject(jsonObject.getString("id"),
                        jsonObject.getString("src_title"),
                        jsonObject.getString("dst_title"),
                        jsonObject.getString("two_dst_title"),
                        jsonObject.getString("price"),
                        jsonObject.getString("p_price"),
                        jsonObject.getInt("returned"),
                        jsonObject.getInt("pause_minutes"),
                        jsonObject.getInt("in_order"),
                        jsonObject.getString("end_time"),
                        jsonObject.getString("start_time"),
                        jsonObject.getInt("status"),
                        jsonObject.getString("lname"),
                        jsonObject.getString("fname"),
                        jsonObject.getInt("service_status"),
                        jsonObject.getInt("payment_mode"),
                        jsonObject.getString("car_name"),
                        jsonObject.getString("avg_rate"),
                        jsonObject.getString("snap_shot"),
                        jsonObject.getString("avatar"),
                        jsonObject.getString("id"),
                        jsonObject.getString("off"),
                        jsonObject.getString("msg_count")));
            }
            // Checks the whole list, not only this batch, so an empty batch after earlier data
            // still hides the empty view.
            if (list.size() > 0) {
                showTravelEmptyViewInterface.showTravelEmptyView(false);
            } else {
                showTravelEmptyViewInterface.showTravelEmptyView(true);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Runs even after a parse failure, so rows added before it still appear.
        notifyDataSetChanged();
    }

    /**
     * Implemented by the host screen to toggle its placeholder for an empty trip list.
     */
    public interface ShowTravelEmptyViewInterface {
        public void showTravelEmptyView(boolean show);
    }

    public TravelListAdapter(Context context, List<TravelObject> list, ShowTravelEmptyViewInterface showTravelEmptyViewInterface) {
        this.context = context;
        this.list = list;
        this.showTravelEmptyViewInterface = showTravelEmptyViewInterface;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.travel_list_row, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        // Each optional card is set visible or gone in its branches because row views are recycled
        // and may still carry the state of an earlier trip.
        TravelObject travelObject = list.get(position);
        viewHolder.srcTitleTxt.setText(travelObject.getSrcTitle());
        viewHolder.dstTitleTxt.setText(travelObject.getDstTitle());

        // A second destination made only of whitespace counts as absent.
        if (travelObject.getDst2Title().trim().equals(""))
            viewHolder.dst2CardView.setVisibility(View.GONE);
        else {
            viewHolder.dst2TitleTxt.setText(travelObject.getDst2Title());
            viewHolder.dst2CardView.setVisibility(View.VISIBLE);
        }
        if (travelObject.getPause() == 0)
            viewHolder.pauseCardView.setVisibility(View.GONE);
        else {
            viewHolder.pauseCardView.setVisibility(View.VISIBLE);
            // An in_order of 1 picks the pause_inoder label, and any other value picks pause_min.
            if (travelObject.getInOrder() == 1) {
                viewHolder.pauseMinTitleTxt.setText(context.getString(R.string.pause_inoder));
            }
            else
                viewHolder.pauseMinTitleTxt.setText(context.getString(R.string.pause_min));
            // For example, a pause of 15 shows "15 " followed by the minute string.
            viewHolder.pauseTitleTxt.setText("" + travelObject.getPause() + " " + context.getString(R.string.minute));
        }

        if (travelObject.getHasReturn() == 0)
            viewHolder.returnCardView.setVisibility(View.GONE);
        else {
            viewHolder.returnCardView.setVisibility(View.VISIBLE);
            viewHolder.returnTitleTxt.setText(context.getString(R.string.have_str));
        }

        // Shows the p_price field, not price, followed by the currency string.
        viewHolder.priceTxt.setText(travelObject.getP_price() + " " + context.getString(R.string.toman_str));

        // end_time must contain at least one space, otherwise endTimeParts[1] throws
        // ArrayIndexOutOfBoundsException. Only the first two tokens are used: "A B C" becomes "A
        // <hour> B".
        String[] endTimeParts = travelObject.getEndTime().split(" ");
        String time = endTimeParts[0] + " " + context.getString(R.string.hour) + " " + endTimeParts[1];

        String start;
        // Status 3 shows the detail and report buttons on a purple header. Every other status
        // hides them, shows the trip code and uses a red header.
        if (travelObject.getStatus() == 3) {
            start = context.getString(R.string.trip_in);
            viewHolder.detailBtn.setVisibility(View.VISIBLE);
            viewHolder.reportBtn.setVisibility(View.VISIBLE);
            viewHolder.codeCardView.setVisibility(View.GONE);
            viewHolder.titleCardView.setBackgroundResource(R.drawable.rounded_purple_fill);
        } else {
            start = context.getString(R.string.canceled_in);
            viewHolder.detailBtn.setVisibility(View.GONE);
            viewHolder.reportBtn.setVisibility(View.GONE);
            viewHolder.codeTxt.setText(travelObject.getTravelCode());
            viewHolder.codeCardView.setVisibility(View.VISIBLE);
            viewHolder.titleCardView.setBackgroundResource(R.drawable.rounded_red_fill);
        }

        // msg_count is compared as a string, so only exactly "0" hides the badge.
        if(travelObject.getMsgCount().equals("0")) {
            viewHolder.msgCountTxt.setVisibility(View.GONE);
        } else {
            viewHolder.msgCountTxt.setVisibility(View.VISIBLE);
            viewHolder.msgCountTxt.setText(travelObject.getMsgCount());
        }

        // The status text from above is placed in front of the formatted end time.
        start = start + " " + time;
        viewHolder.titleTxt.setText(start);

        // The tag stores the adapter position so the shared onClick can find the trip. It is set
        // again on every bind, so a recycled button points at its current row.
        viewHolder.detailBtn.setTag(position);
        viewHolder.detailBtn.setOnClickListener(this);
        viewHolder.reportBtn.setTag(position);
        viewHolder.reportBtn.setOnClickListener(this);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    @Override
    public void onClick(View view) {
        // Any clicked view other than detailBtn is handled as the report button, since only these
        // two buttons get this listener.
        int position = (int) view.getTag();
        if (view.getId() == R.id.detailBtn) {
            TravelObject travelObject = list.get(position);
            Intent intent = new Intent(context, TravelDetailActivity.class);
            intent.putExtra("travelObject", travelObject);
            // The cached report dialog is cleared on the stored object after the object has been
            // put in the intent, so the next report click builds a new dialog.
            travelObject.setReportToSupportDialog(null);
            list.set(position, travelObject);
            context.startActivity(intent);
        } else {
            TravelObject travelObject = list.get(position);
            // The dialog is built once per trip from its id and message count and stored on the
            // object, so later clicks reopen the same instance.
            if (travelObject.getReportToSupportDialog() == null) {
                travelObject.setReportToSupportDialog(new ReportToSupportDialog(context, travelObject.getTravelId(), travelObject.getMsgCount()));
                list.set(position, travelObject);
                travelObject.getReportToSupportDialog().show();
            } else {
                travelObject.getReportToSupportDialog().show();
            }
        }
    }

    /**
     * Looks up each row view once, when the row is inflated. onBindViewHolder only sets text and
     * visibility.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        TextView srcTitleTxt, dstTitleTxt, dst2TitleTxt, priceTxt, pauseTitleTxt, returnTitleTxt, pauseMinTitleTxt, codeTxt;
        FontFitTextView titleTxt;
        LinearLayout titleCardView, dst2CardView, returnCardView, pauseCardView, codeCardView;
        Button detailBtn, reportBtn;
        CircularTextView msgCountTxt;

        public ViewHolder(View view) {
            super(view);
            srcTitleTxt = view.findViewById(R.id.srcTitleTxt);
            dstTitleTxt = view.findViewById(R.id.dstTitleTxt);
            dst2TitleTxt = view.findViewById(R.id.dst2TitleTxt);
            titleCardView = view.findViewById(R.id.titleCardView);
            priceTxt = view.findViewById(R.id.priceTxt);
            pauseMinTitleTxt = view.findViewById(R.id.pauseMinTitleTxt);
            pauseCardView = view.findViewById(R.id.pauseCardView);
            dst2CardView = view.findViewById(R.id.dst2CardView);
            returnCardView = view.findViewById(R.id.returnCardView);
            codeCardView = view.findViewById(R.id.codeCardView);
            pauseTitleTxt = view.findViewById(R.id.pauseTitleTxt);
            returnTitleTxt = view.findViewById(R.id.returnTitleTxt);
            titleTxt = view.findViewById(R.id.titleTxt);
            detailBtn = view.findViewById(R.id.detailBtn);
            reportBtn = view.findViewById(R.id.reportBtn);
            codeTxt = view.findViewById(R.id.codeTxt);
            msgCountTxt = view.findViewById(R.id.msgCountTxt);
            // Gives the message-count badge a solid fill with no border.
            msgCountTxt.setSolidColor("#FF3D00");
            msgCountTxt.setStrokeWidth(0);
        }
    }
}
