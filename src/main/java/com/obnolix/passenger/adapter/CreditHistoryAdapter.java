/*
 * Shows credit history entries in a RecyclerView. notifyCreditList parses server JSON rows into
 * CreditHistoryObject items and appends them to the list passed to the constructor, so the caller
 * sees the same entries. It then tells the host whether to show its empty view and refreshes the
 * rows. onBindViewHolder fills each row's price, payment-type label, tracking code, date and time.
 * The constructor never calls the empty-view callback; only notifyCreditList does.
 */
package com.obnolix.passenger.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obnolix.passenger.DataUtils.CreditHistoryObject;
import com.obnolix.passenger.R;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreditHistoryAdapter extends RecyclerView.Adapter<CreditHistoryAdapter.ViewHolder> {
    private List<CreditHistoryObject> list ;
    private Context context;
    ShowCreditHistoryEmptyViewInterface showCreditHistoryEmptyViewInterface;
    public interface ShowCreditHistoryEmptyViewInterface{
        void showCreditHistoryEmptyView(boolean show);
    }
    public CreditHistoryAdapter(Context context, List<CreditHistoryObject> list, ShowCreditHistoryEmptyViewInterface showCreditHistoryEmptyViewInterface) {
        this.context = context ;
        this.list = list;
        this.showCreditHistoryEmptyViewInterface = showCreditHistoryEmptyViewInterface;
    }
    /**
     * Appends rather than replaces, so calling this twice with the same array shows each row
     * twice.
     */
    public void notifyCreditList(JSONArray array){
        try {
            for (int i = 0; i < array.length(); i++) {
                JSONObject row = array.getJSONObject(i);
                // Every row needs all five keys with the right types. A missing key throws
                // JSONException, which leaves the earlier rows of this array added and skips the
                // empty-view callback.
                this.list.add(new CreditHistoryObject(row.getString("created_at"),row.getString("tracking_code"),row.getString("amount"),row.getInt("payment_mode"),row.getInt("id")));
            }
            // Tests the whole accumulated list, not just this array, so an array with zero rows
            // keeps the empty view hidden if earlier loads added entries.
            if(list.size()>0)
                showCreditHistoryEmptyViewInterface.showCreditHistoryEmptyView(false);
            else
                showCreditHistoryEmptyViewInterface.showCreditHistoryEmptyView(true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Runs after the catch as well, so rows appended before a parse failure still appear.
        this.notifyDataSetChanged();
    }
    @Override
    public CreditHistoryAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.credit_history_item , parent , false );
        return new CreditHistoryAdapter.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(CreditHistoryAdapter.ViewHolder holder, int position) {
        // The price string is shown with the currency label resource appended after one space.
        holder.priceTxt.setText(list.get(position).getPrice() + " "+context.getString(R.string.toman_str));
        String payType = "";
        // Each payment_mode from 0 to 9 picks its own string resource. Any other value leaves
        // payType empty and the label blank.
        switch (list.get(position).getPaymentMode()){
            case 0 :{
                payType = context.getString(R.string.with_mobile_str);
                break;
            }
            case 1 :{
                payType = context.getString(R.string.onlinestr);
                break;
            }
            case 2 :{
                payType = context.getString(R.string.gift_code_str);
                break;
            }
            case 3 :{
                payType = context.getString(R.string.recieve_credit);
                break;
            }
            case 4 :{
                payType = context.getString(R.string.made_gift_card);
                break;
            }
            case 5 :{
                payType = context.getString(R.string.consumed_gift_card);
                break;
            }
            case 6 :{
                payType = context.getString(R.string.penalty_cancel_trip);
                break;
            }
            case 7 :{
                payType = context.getString(R.string.penalty_cancel_reserve);
                break;
            }
            case 8 :{
                payType = context.getString(R.string.signup_gift);
                break;
            }
            case 9 :{
                payType = context.getString(R.string.invite_gift);
                break;
            }
        }
        holder.paymentModeTxt.setText(payType);
        holder.trackingCodeTxt.setText(list.get(position).getTrackingCode());
        holder.dateTxt.setText(list.get(position).getCreatedDate());
        holder.timeTxt.setText(list.get(position).getCreatedTime());
        // A tracking code of "0" hides the tracking row and switches the title text. Both branches
        // set visibility because a recycled holder keeps the previous row's state.
        if(list.get(position).getTrackingCode().equals("0")){
            holder.trackingLayout.setVisibility(View.GONE);
            holder.payTitleTxt.setText(context.getString(R.string.pay_type));
        }
        else {
            holder.trackingLayout.setVisibility(View.VISIBLE);
            holder.payTitleTxt.setText(context.getString(R.string.payment_mode));
        }

    }

    @Override
    public int getItemCount() {
        return list.size();
    }
    /**
     * Finds the row's views once at inflation so each bind does not repeat findViewById.
     */
    class ViewHolder extends RecyclerView.ViewHolder{
        TextView paymentModeTxt,trackingCodeTxt,dateTxt,timeTxt,priceTxt ,payTitleTxt ;
        LinearLayout trackingLayout ;
        public ViewHolder(View itemView) {
            super(itemView);
            paymentModeTxt = itemView.findViewById(R.id.paymentModeTxt);
            trackingCodeTxt = itemView.findViewById(R.id.trackingCodeTxt);
            dateTxt = itemView.findViewById(R.id.dateTxt);
            timeTxt = itemView.findViewById(R.id.timeTxt);
            priceTxt = itemView.findViewById(R.id.priceTxt);
            payTitleTxt = itemView.findViewById(R.id.payTitleTxt);
            trackingLayout = itemView.findViewById(R.id.trackingLayout);
        }
    }
}
