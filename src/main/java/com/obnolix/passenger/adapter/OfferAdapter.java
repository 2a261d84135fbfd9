/*
 * Lists offers in a RecyclerView with title, prize, comment and a logo loaded through Volley, and
 * reacts to taps. onBindViewHolder stores each row's position as the tag of both the row layout
 * and the receive button, and registers the adapter itself as their click listener. onClick reads
 * that tag back to find the offer. The button opens a RecievePrizeDialog with the offer's id, and
 * the row opens a WebViewActivity with its url. The constructor reports once whether the given
 * list is empty.
 */
package com.obnolix.passenger.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.Volley;
import com.obnolix.passenger.DataUtils.OfferObject;
import com.obnolix.passenger.R;
import com.obnolix.passenger.WebViewActivity;
import com.obnolix.passenger.custom.RecievePrizeDialog;

import java.util.List;

public class OfferAdapter extends RecyclerView.Adapter<OfferAdapter.ViewHolder> implements View.OnClickListener{
    private List<OfferObject> list ;
    private Context context;
    ShowOfferEmptyViewInterface showOfferEmptyViewInterface ;
    public RequestQueue mRequestQueue;
    ImageLoader mImageLoader;

    public OfferAdapter(Context context, List<OfferObject> list , ShowOfferEmptyViewInterface showOfferEmptyViewInterface) {
        this.context = context ;
        this.list = list;
        // Each adapter instance creates its own request queue and an image cache holding up to ten
        // bitmaps, counted by entries.
        mRequestQueue = Volley.newRequestQueue(context);
        mImageLoader = new ImageLoader(mRequestQueue,new ImageLoader.ImageCache() {
            private final LruCache<String , Bitmap> mCache = new LruCache<>(10);
            public void putBitmap(String url ,Bitmap bitmap){
                mCache.put(url,bitmap);
            }
            public Bitmap getBitmap(String url){
                return mCache.get(url);
            }
        });
        this.showOfferEmptyViewInterface = showOfferEmptyViewInterface;
        // Runs during construction, so the callback must already be non-null.
        if (list.size()>0)
            showOfferEmptyViewInterface.showOfferEmptyView(false);
        else
            showOfferEmptyViewInterface.showOfferEmptyView(true);
    }

    /**
     * gifts_icon is shown when the logo URL is null or empty, and while the image loads. An empty
     * URL goes on as null, so a recycled row drops the previous offer's logo.
     */
    void setOfferLogo(String logoUrl , NetworkImageView networkImageView){
        networkImageView.setDefaultImageResId(R.drawable.gifts_icon);
        if(logoUrl!=null && !logoUrl.equals(""))
            networkImageView.setImageUrl(logoUrl, mImageLoader);
        else
            networkImageView.setImageUrl(null, mImageLoader);
    }


    @Override
    public OfferAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.offer_list_row , parent , false );
        return new OfferAdapter.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(OfferAdapter.ViewHolder holder, int position) {
        holder.commentTxt.setText(list.get(position).getComment());
        holder.titleTxt.setText(list.get(position).getTitle());
        // Prize and its extra text are joined with one space, so "5" and "x" become "5 x".
        holder.prizeTxt.setText(list.get(position).getPrize()+" "+list.get(position).getPrizeExtra());
        setOfferLogo(list.get(position).getLogo(),holder.logo);
        // The tag must be the position as an Integer because onClick unboxes it with an int cast.
        // It is reset on each bind so a recycled view points at its new row.
        holder.offerParentLayout.setTag(position);
        holder.offerParentLayout.setOnClickListener(this);
        holder.receivBtn.setTag(position);
        holder.receivBtn.setOnClickListener(this);

        
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    @Override
    public void onClick(View v) {
        // The position stored at bind time is read against the current list, so the list must not
        // change between binding and the tap.
        int position = (int) v.getTag();
        // Only the receive button is matched by id. Any other view using this listener, here the
        // row layout, opens the offer's url.
        if (v.getId() == R.id.receivBtn){
            RecievePrizeDialog dialog = new RecievePrizeDialog(context , list.get(position).getId());
            dialog.show();
        }else {
            Intent intent = new Intent(context , WebViewActivity.class);
            intent.putExtra("url" , list.get(position).getUrl());
            context.startActivity(intent);
        }
    }

    /**
     * Holds the row's views, found once at inflation; logo is a NetworkImageView so setOfferLogo
     * can load into it.
     */
    class ViewHolder extends RecyclerView.ViewHolder{
        TextView titleTxt , prizeTxt ,commentTxt ;
        LinearLayout offerParentLayout ;
        NetworkImageView logo ;
        ImageView receivBtn;
        public ViewHolder(View v) {
            super(v);
            titleTxt = v.findViewById(R.id.titleTxt);
            prizeTxt = v.findViewById(R.id.prizeTxt);
            logo = v.findViewById(R.id.logo);
            commentTxt = v.findViewById(R.id.commentTxt);
            receivBtn = v.findViewById(R.id.receivBtn);
            offerParentLayout = v.findViewById(R.id.offerParentLayout);
        }
    }
    public interface ShowOfferEmptyViewInterface{
        void showOfferEmptyView(boolean show);
    }
}
