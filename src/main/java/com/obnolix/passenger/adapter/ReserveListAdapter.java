/*
 * Binds a list of reservation records to RecyclerView rows, showing each route, pause, return
 * flag, price and status and, once accepted, the driver's details with an avatar loaded through a
 * Volley ImageLoader backed by a small in-memory cache. Row controls carry their adapter position
 * as a view tag. The cancel button asks for confirmation, marks the record as deleting and posts a
 * multipart form through HttpHandler, keyed by the reserve id. HttpHandler answers through
 * getHttpResponse or getNullHttpResponse with that key, and the adapter finds the record by id to
 * remove it or clear its flag. Chat dialogs are created lazily and stored on each record, so
 * incoming messages reuse the same dialog.
 */
package com.obnolix.passenger.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.obnolix.passenger.ConstantsURL;
import com.obnolix.passenger.DataUtils.FontFitTextView;
import com.obnolix.passenger.DataUtils.ReserveObject;
import com.obnolix.passenger.DataUtils.RoundedCornerNetworkImageView;
import com.obnolix.passenger.HttpHandler;
import com.obnolix.passenger.R;
import com.obnolix.passenger.SharedPreferencesManager;
import com.obnolix.passenger.custom.MessageToDriverDialogFromReserveList;
import com.obnolix.passenger.custom.YesNoDialog;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.RequestBody;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Besides adapting rows, the class is the shared click listener for the call and message cards and
 * the callback target for its own HttpHandler.
 */
public class ReserveListAdapter extends RecyclerView.Adapter<ReserveListAdapter.ViewHolder> implements View.OnClickListener, HttpHandler.HttpResponseInterface {
    private Context context;
    /**
     * The caller's list is stored by reference, so the removals and flag changes made here are
     * visible to whoever passed it in.
     */
    private List<ReserveObject> list;
    /**
     * Built with this adapter as its response interface, so replies to cancel requests arrive in
     * getHttpResponse or getNullHttpResponse.
     */
    HttpHandler httpHandler;
    RequestQueue mRequestQueue;
    ImageLoader mImageLoader;
    /**
     * Host callback run after each cancel outcome so the screen can switch to its empty view when
     * no records remain.
     */
    VisibleEmptyViewInterface visibleEmptyViewInterface;
    public interface VisibleEmptyViewInterface {
        void visibleEmptyView();
    }

    public ReserveListAdapter(Context context, List<ReserveObject> list,VisibleEmptyViewInterface visibleEmptyViewInterface) {
        this.context = context;
        this.list = list;
        this.visibleEmptyViewInterface=visibleEmptyViewInterface;
        httpHandler = new HttpHandler(context, this);
        // One request queue per adapter instance; the image loader below uses it for all avatar
        // downloads.
        mRequestQueue = Volley.newRequestQueue(context);
        mImageLoader = new ImageLoader(mRequestQueue, new ImageLoader.ImageCache() {
            // LruCache with a max size of 10 and the default sizeOf counts entries, so at most ten
            // bitmaps are kept and the least recently used is evicted first.
            private final android.support.v4.util.LruCache<String, Bitmap> mCache = new android.support.v4.util.LruCache<String, Bitmap>(10);

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                // Stores each decoded bitmap under the key string ImageLoader supplies, so later
                // requests with the same key skip the network.
                mCache.put(url, bitmap);
            }

            @Override
            public Bitmap getBitmap(String url) {
                return mCache.get(url);
            }
        });


    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself; the parent
        // is passed only so layout params resolve.
        View view = LayoutInflater.from(context).inflate(R.layout.reserve_list_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        final ReserveObject object = list.get(position);

        holder.srcTitleTxt.setText(object.getSrc_title());
        holder.dstTitleTxt.setText(object.getDst_title());
        // The second destination is hidden when missing, blank or equal to either zero
        // placeholder; trimming first means a value like " 0,0 " is also hidden.
        if (object.getTwo_dst()==null || object.getTwo_dst().trim().equals("") || object.getTwo_dst().trim().equals("0,0") || object.getTwo_dst().trim().equals("0.0")) {
            holder.dst2CardView.setVisibility(View.GONE);
        } else {
            holder.dst2TitleTxt.setText(object.getTwo_dst_title());
            holder.dst2CardView.setVisibility(View.VISIBLE);
        }

        // A pause of zero minutes hides the pause card; otherwise in_order equal to 1 selects one
        // label and any other value the other.
        if(object.getPause_minutes()==0){
            holder.pauseCardView.setVisibility(View.GONE);
        }else {
            holder.pauseCardView.setVisibility(View.VISIBLE);
            if(object.getIn_order()==1){
                holder.pauseMinTitleTxt.setText(context.getString(R.string.pause_inoder));
            }else {
                holder.pauseMinTitleTxt.setText(context.getString(R.string.pause_min));

            }
            // For example, a pause of 15 shows as "15 " followed by the minute string.
            holder.pauseTitleTxt.setText(object.getPause_minutes()+" "+context.getString(R.string.minute));

        }

        // Any non-zero returned value shows the return card with a fixed text.
        if(object.getReturned()==0){
            holder.returnCardView.setVisibility(View.GONE);
        }else {
            holder.returnCardView.setVisibility(View.VISIBLE);
            holder.returnTitleTxt.setText(context.getString(R.string.have_str));

        }


        // Tints the cancel spinner with a fixed red on every bind, using SRC_IN so only the
        // drawable's own pixels take the color.
        holder.cancelLoading.getIndeterminateDrawable().setColorFilter(Color.parseColor("#B71C1C"), PorterDuff.Mode.SRC_IN);

        holder.priceTxt.setText(object.getP_price()+ " " + context.getString(R.string.toman_str));
        // The start time is split on spaces and its first two pieces feed the title below, e.g.
        // "DAY TIME" gives "DAY" and "TIME".
        String[] dateTempArray = object.getStart_time().split(" ");
        // Any non-zero status is treated as accepted: green styling and the driver block; zero
        // falls to the orange waiting style with the driver block hidden.
        if (object.getStatus() != 0) {
            holder.titleCardView.setCardBackgroundColor(ContextCompat.getColor(context, R.color.green_800));
            holder.reserveStatusTxt.setText(context.getString(R.string.accepted));
            holder.reserveStatusTxt.setTextColor(context.getResources().getColor(R.color.green_800));
            // Plate pieces are placed out of order and guarded by length: for "A B C D", pelakTxt1
            // shows " A", pelakTxt4 " B | ", pelakTxt3 " C" and pelakTxt2 "D".
            String[] pelak = object.getPelak().split(" ");
            holder.pelakTxt1.setText(" " + pelak[0]);
            if(pelak.length>3){
                holder.pelakTxt2.setText(pelak[3]);
            }
            if(pelak.length>2){
                holder.pelakTxt3.setText(" " + pelak[2]);
            }
            if(pelak.length>1){
                holder.pelakTxt4.setText(" " + pelak[1]+" | ");
            }
            setDriverAvatar(object.getAvatar(), holder.avatar);


            holder.driverNameTxt.setText(object.getDriver_name());

            holder.carModelTxt.setText(object.getCar_name());
            holder.driverView.setVisibility(View.VISIBLE);
            holder.ratingBar.setRating(object.getRate());

        } else {
            holder.titleCardView.setCardBackgroundColor(ContextCompat.getColor(context, R.color.orange_A700));
            holder.reserveStatusTxt.setText(context.getString(R.string.wait_for_accept));
            holder.reserveStatusTxt.setTextColor(context.getResources().getColor(R.color.orange_A700));
            holder.driverView.setVisibility(View.GONE);
        }

        holder.titleTxt.setText(context.getString(R.string.reserved_in) + " " + dateTempArray[0] + " " +
                context.getString(R.string.hour) + " " + dateTempArray[1]);
        // While a cancel request is pending the spinner shows and the button is disabled, so the
        // same record cannot be cancelled twice at once.
        if(object.getIsDeleting()){
            holder.cancelLoading.setVisibility(View.VISIBLE);
            holder.cancelReserveBtn.setEnabled(false);
        }else {
            holder.cancelLoading.setVisibility(View.INVISIBLE);
            holder.cancelReserveBtn.setEnabled(true);
        }
        // The badge is hidden at zero unread messages; otherwise the count is shown as text.
        if(object.getMsg_count()==0){
            holder.msgCountTxt.setVisibility(View.GONE);
        }else {
            holder.msgCountTxt.setVisibility(View.VISIBLE);
            holder.msgCountTxt.setText(object.getMsg_count()+"");
        }

        // The position is read back from the tag at click time and handed to cancelTransit.
        holder.cancelReserveBtn.setTag(position);
        holder.cancelReserveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int taggedPosition = (int) v.getTag();  // position stored on the button with setTag
                cancelTransit(v,taggedPosition);
            }
        });


        // Both cards route to the adapter's onClick, which tells them apart by view id and reads
        // the position from the tag.
        holder.callCardView.setTag(position);
        holder.callCardView.setOnClickListener(this);
        holder.messageCardView.setTag(position);
        holder.messageCardView.setOnClickListener(this);


    }
    /**
     * Shows a yes/no dialog; only the yes branch marks the record and sends the request, and the
     * no branch does nothing.
     */
    void cancelTransit(View reserveBtn,final int position){
        final ReserveObject reserveObject = list.get(position);

        final YesNoDialog yesNoDialog = new YesNoDialog(context, context.getString(R.string.cancel_reserve));
        yesNoDialog.setOnClickListenerOfButtons(new YesNoDialog.OnClickListenerOfButtons() {
            @Override
            public void okClicked() {
                reserveObject.setIsDeleting(true);
                // Writes the same object back at its current index, then the full rebind turns on
                // the spinner and disables the button for that row.
                list.set(list.indexOf(reserveObject), reserveObject);
                notifyDataSetChanged();
                // The stored phone and password are sent as form fields alongside the action name
                // and the reserve id.
                String myTel = SharedPreferencesManager.readTel();
                String myPass = SharedPreferencesManager.readPass();

                MultipartBuilder bodyBuilder = new MultipartBuilder().type(MultipartBuilder.FORM);
                bodyBuilder.addFormDataPart("tel", myTel)
                        .addFormDataPart("password", myPass)
                        .addFormDataPart("action", "cancelThisBooking")
                        .addFormDataPart("item_id", reserveObject.getReserveId() + "");
                RequestBody reqBody = bodyBuilder.build();

                // The reserve id doubles as the request key, which HttpHandler hands back so the
                // reply can be matched to its record by id rather than by position.
                httpHandler.sendRequest(String.valueOf(reserveObject.getReserveId()), ConstantsURL.cancelThisBooking, reqBody);
                yesNoDialog.dismiss();
            }

            @Override
            public void cancelClicked() {
            }
        });
        yesNoDialog.show();

    }
    @Override
    public void getHttpResponse(String reserveId, String response) {
        try {

            int reserveIdInt = Integer.parseInt(reserveId);
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.getString("status").equals("ok")) {
                Toast.makeText(context, jsonObject.getString("msg"), Toast.LENGTH_LONG).show();
                // The search is by id because positions may have shifted while the request was in
                // flight; the loop stops at the first match.
                for (int i = 0; i < list.size(); i++) {
                    if(reserveIdInt==list.get(i).getReserveId()){
                        list.remove(i);
                        // The host callback runs before the rebind, right after the record leaves
                        // the list.
                        visibleEmptyViewInterface.visibleEmptyView();
                        notifyDataSetChanged();
                        break;
                    }
                }

            } else {
                Toast.makeText(context, jsonObject.getString("msg"), Toast.LENGTH_LONG).show();
                // On a refusal the server's message is shown and the record stays in the list with
                // its spinner turned off.
                for (int i = 0; i < list.size(); i++) {
                    ReserveObject object = list.get(i);
                    if(reserveIdInt==object.getReserveId()){
                        object.setIsDeleting(false);
                        list.set(i,object);
                        visibleEmptyViewInterface.visibleEmptyView();
                        notifyDataSetChanged();
                        break;
                    }
                }
            }

        } catch (JSONException e) {
            // The id is parsed again here because the variable from the try block is out of scope
            // in the catch.
            int reserveIdInt = Integer.parseInt(reserveId);
            for (int i = 0; i < list.size(); i++) {
                ReserveObject object = list.get(i);
                if(reserveIdInt==object.getReserveId()){
                    object.setIsDeleting(false);
                    list.set(i,object);
                    visibleEmptyViewInterface.visibleEmptyView();
                    notifyDataSetChanged();
                    break;
                }
            }
            // A generic server-error toast replaces the server message, which could not be read
            // from the body.
            Toast.makeText(context, context.getString(R.string.server_error_responding), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }

    }

    @Override
    public void getNullHttpResponse(String reserveId) {
        int reserveIdInt = Integer.parseInt(reserveId);
        for (int i = 0; i < list.size(); i++) {
            ReserveObject object = list.get(i);
            if(reserveIdInt==object.getReserveId()){
                object.setIsDeleting(false);
                list.set(i,object);
                visibleEmptyViewInterface.visibleEmptyView();
                notifyDataSetChanged();
                break;
            }
        }
        Toast.makeText(context, context.getString(R.string.check_internet_access), Toast.LENGTH_SHORT).show();

    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    @Override
    public void onClick(View v) {
        // The tag set during binding gives the position of the card that was tapped.
        final int position = (int) v.getTag();
        final ReserveObject reserveObject = list.get(position);

        if (v.getId() == R.id.callCardView) {
            final YesNoDialog yesNoDialog = new YesNoDialog(context, context.getString(R.string.ask_call_driver));
            yesNoDialog.setOnClickListenerOfButtons(new YesNoDialog.OnClickListenerOfButtons() {
                @Override
                public void okClicked() {
                    // ACTION_DIAL opens the dialer with the driver's number filled in; the user
                    // still places the call.
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:" + reserveObject.getDriver_tel()));
                    context.startActivity(intent);
                    yesNoDialog.dismiss();
                }
                @Override
                public void cancelClicked() {
                }
            });
            yesNoDialog.show();
        }
        else if (v.getId() == R.id.messageCardView) {
            // Opens the chat dialog for this record, creating it on first use.
            showChatDialog(reserveObject);
        }
    }


    /**
     * Looks up every row view once per inflated row, so binding only sets values.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        TextView srcTitleTxt, dstTitleTxt, dst2TitleTxt,
                priceTxt, pauseMinTitleTxt, pauseTitleTxt,returnTitleTxt,
                 reserveStatusTxt, driverNameTxt,carModelTxt,pelakTxt1,pelakTxt2,pelakTxt3,pelakTxt4,msgCountTxt;
        FontFitTextView titleTxt;
        LinearLayout callCardView,messageCardView, dst2CardView,driverView,pauseCardView,returnCardView;
        RoundedCornerNetworkImageView avatar;
        Button cancelReserveBtn;
        CardView titleCardView;
        ProgressBar cancelLoading;
        RatingBar ratingBar;
        LinearLayout parentLayout;

        public ViewHolder(View itemView) {
            super(itemView);
            srcTitleTxt = itemView.findViewById(R.id.srcTitleTxt);
            dstTitleTxt = itemView.findViewById(R.id.dstTitleTxt);
            dst2TitleTxt = itemView.findViewById(R.id.dst2TitleTxt);
            priceTxt = itemView.findViewById(R.id.priceTxt);
            pauseMinTitleTxt = itemView.findViewById(R.id.pauseMinTitleTxt);
            pauseCardView = itemView.findViewById(R.id.pauseCardView);
            dst2CardView = itemView.findViewById(R.id.dst2CardView);
            returnCardView = itemView.findViewById(R.id.returnCardView);
            titleCardView = itemView.findViewById(R.id.titleCardView);
            pauseTitleTxt=itemView.findViewById(R.id.pauseTitleTxt);
            returnTitleTxt=itemView.findViewById(R.id.returnTitleTxt);

            titleTxt = itemView.findViewById(R.id.titleTxt);
            reserveStatusTxt = itemView.findViewById(R.id.reserveStatusTxt);
            cancelReserveBtn = itemView.findViewById(R.id.cancelReserveBtn);
            avatar = itemView.findViewById(R.id.avatar);
            driverNameTxt = itemView.findViewById(R.id.driverNameTxt);
            carModelTxt = itemView.findViewById(R.id.carModelTxt);
            pelakTxt1 = itemView.findViewById(R.id.pelakTxt1);
            pelakTxt2 = itemView.findViewById(R.id.pelakTxt2);
            pelakTxt3 = itemView.findViewById(R.id.pelakTxt3);
            pelakTxt4 = itemView.findViewById(R.id.pelakTxt4);
            callCardView = itemView.findViewById(R.id.callCardView);
            messageCardView = itemView.findViewById(R.id.messageCardView);
            driverView = itemView.findViewById(R.id.driverView);
            cancelLoading = itemView.findViewById(R.id.cancelLoading);

            parentLayout = itemView.findViewById(R.id.parentLayout);
            ratingBar= itemView.findViewById(R.id.ratingBar);
            // The layout id countMsgTxt differs from the field name msgCountTxt.
            msgCountTxt= itemView.findViewById(R.id.countMsgTxt);


        }
    }
    /**
     * Loads through the adapter's shared ImageLoader, so rows reuse bitmaps held in the ten-entry
     * cache.
     */
    void setDriverAvatar(String avatar, RoundedCornerNetworkImageView avatarImg) {

        // The default avatar is set first, so it is shown while the network image loads. A null or
        // empty URL is passed on as null, which clears a recycled row's photo to the default.
        avatarImg.setDefaultImageResId(R.drawable.man_avatar);
        if (avatar != null && !avatar.equals("")) {
            avatarImg.setImageUrl(avatar, mImageLoader);
        } else {
            avatarImg.setImageUrl(null, mImageLoader);
        }
    }

    // a new chat message arrived for the given reserve
    public void arrivedNewMsg(int reserveId, String msg){
            // The index is kept by hand alongside the for-each so list.set can write the updated
            // record back.
            int i=0;
            for (ReserveObject reserveObject:list ) {
                if(reserveId==reserveObject.getReserveId()){
                    // Raises the unread count by one and rebinds so the row's badge shows the new
                    // number.
                    reserveObject.setMsg_count(reserveObject.getMsg_count()+1);
                    list.set(i,reserveObject);
                    notifyDataSetChanged();
                    // showChatDialog runs before receiveNewMsg because it creates the record's
                    // dialog when none exists, so the next line never finds it missing.
                    showChatDialog(reserveObject);
                    reserveObject.getMessageToDriverDialogFromReserveList().receiveNewMsg(msg);
                    break;
                }
                i++;
            }
        }

        /**
         * The dialog is stored on the record, so repeated taps and incoming messages share one
         * instance per reservation.
         */
        void showChatDialog(final ReserveObject reserveObject){
            if (reserveObject.getMessageToDriverDialogFromReserveList() == null) {
                reserveObject.setMessageToDriverDialogFromReserveList(new MessageToDriverDialogFromReserveList(context,reserveObject));
            }
            // show is skipped while the dialog is already on screen.
            if(!reserveObject.getMessageToDriverDialogFromReserveList().isShowing()){
                reserveObject.getMessageToDriverDialogFromReserveList().show();
            }
        }
}
