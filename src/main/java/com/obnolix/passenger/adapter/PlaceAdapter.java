/*
 * Shows each saved place as a row with its address and title and handles three row actions.
 * Tapping the row hands the place to the host at once through PlaceSelectedInterface, with no
 * confirmation. The delete button asks first, posts a delete request with the stored phone number
 * and password, and on an "ok" reply removes the place from ObnolixApplication and reloads the
 * rows. The shortcut button broadcasts a launcher request for an icon that opens SplashActivity.
 * The row data comes from the application's places list, and deleteDialog is shared between
 * onClick and the HTTP callbacks.
 */
package com.obnolix.passenger.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obnolix.passenger.ConstantsURL;
import com.obnolix.passenger.DataUtils.Choosed_place;
import com.obnolix.passenger.ObnolixApplication;
import com.obnolix.passenger.HttpHandler;
import com.obnolix.passenger.R;
import com.obnolix.passenger.SharedPreferencesManager;
import com.obnolix.passenger.SplashActivity;
import com.obnolix.passenger.custom.LoadingYesNoDialog;
import com.obnolix.passenger.custom.YesNoDialog;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.RequestBody;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the saved places held by ObnolixApplication. As in PathAdapter, one listener serves every
 * row button, and only delete requests use httpHandler, so each HTTP callback belongs to a delete.
 */
public class PlaceAdapter extends RecyclerView.Adapter<PlaceAdapter.ViewHolder> implements View.OnClickListener, HttpHandler.HttpResponseInterface {

    /**
     * Must be an Activity; the constructor, notifyPlaceList and getHttpResponse cast it to reach
     * ObnolixApplication.
     */
    private Context context;
    private List<Choosed_place> list;
    private PlaceSelectedInterface placeSelectedInterface;
    HttpHandler httpHandler;
    /**
     * The latest delete dialog; the HTTP callbacks act on whatever this field holds when they run.
     */
    LoadingYesNoDialog deleteDialog;

    /**
     * Reports emptiness during construction, so the host must be able to take showPlaceEmptyView
     * before this returns.
     */
    public PlaceAdapter(Context context, PlaceSelectedInterface placeSelectedInterface){
        this.context = context;
        list = ((ObnolixApplication)((Activity) context).getApplication()).getPlacesList();
        this.placeSelectedInterface = placeSelectedInterface;
        httpHandler = new HttpHandler(context, this);
        if(list.size() > 0)
            this.placeSelectedInterface.showPlaceEmptyView(false);
        else
            this.placeSelectedInterface.showPlaceEmptyView(true);
    }

    /**
     * Call after the application's places list changes: fetches it again, sets the empty view
     * (true when zero places), and redraws every row.
     */
    public void notifyPlaceList(){
        list = ((ObnolixApplication)((Activity) context).getApplication()).getPlacesList();

        if(list.size() > 0)
            placeSelectedInterface.showPlaceEmptyView(false);
        else
            placeSelectedInterface.showPlaceEmptyView(true);

        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.place_row,parent,false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.address.setText(list.get(position).getAddress());
        holder.title.setText(list.get(position).getTitle());
        holder.address.setSelected(true);
        holder.title.setSelected(true);
        // Each bind tags the buttons with the current position, because recycled holders move
        // between positions and the shared onClick reads the tag.
        holder.delBtn.setTag(position);
        holder.placeRowCardview.setTag(position);
        holder.shortCutBtn.setTag(position);
        holder.delBtn.setOnClickListener(this);
        holder.placeRowCardview.setOnClickListener(this);
        holder.shortCutBtn.setOnClickListener(this);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    @Override
    public void onClick(View v) {
        // Unboxes the Integer tag set in onBindViewHolder.
        final int position = (int)v.getTag();
        switch (v.getId()){
            case R.id.placeRowCardview:
                // Unlike routes, there is no in-transit check or confirmation before the host is
                // called.
                placeSelectedInterface.placeSelected(list.get(position));
                break;
            case R.id.delBtn:
                deleteDialog = new LoadingYesNoDialog(context ,context.getString(R.string.ask_del_place) + " " + list.get(position).getTitle() + " " +context.getString(R.string.is));
                deleteDialog.setOnClickListenerOfButtons(new YesNoDialog.OnClickListenerOfButtons() {
                    @Override
                    public void okClicked() {
                        // Locks the dialog and shows progress until one of the HTTP callbacks
                        // restores it.
                        deleteDialog.enableButtons(false);
                        deleteDialog.showProgressbar(View.VISIBLE);
                        String tel = SharedPreferencesManager.readTel();
                        String pass = SharedPreferencesManager.readPass();

                        // Same form fields as the route delete, with action deleteThisPlace;
                        // item_id is the id as decimal text, so id 7 is sent as "7".
                        RequestBody postBody = new MultipartBuilder()
                                .type(MultipartBuilder.FORM)
                                .addFormDataPart("tel", tel)
                                .addFormDataPart("password", pass)
                                .addFormDataPart("action", "deleteThisPlace")
                                .addFormDataPart("item_id", list.get(position).getId() + "")
                                .build();
                        // The decimal id doubles as the request ID, which getHttpResponse parses
                        // back to delete the place locally.
                        httpHandler.sendRequest(list.get(position).getId() +"", ConstantsURL.removeThisPlace,postBody);
                    }

                    @Override
                    public void cancelClicked() {

                    }
                });
                deleteDialog.show();
                break;
            case R.id.shortCutBtn:
                Intent shortcutIntent = new Intent(context, SplashActivity.class);
                // The place's getLatlng() is concatenated as text into the dst parameter.
                shortcutIntent.setData(Uri.parse("waze://?src=" +
                        "&dst=" + list.get(position).getLatlng()));
                shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                Intent addIntent = new Intent();
                addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
                // The icon label is the go_to_place text followed by the place's title.
                addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, context.getString(R.string.go_to_place) + " " +list.get(position).getTitle());
                addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(context,
                        R.mipmap.notif));
                // Launchers that handle this broadcast add the icon; the toast follows without any
                // check of the outcome.
                addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
                context.sendBroadcast(addIntent);
                Toast.makeText(context,context.getString(R.string.created_shortcut_place) + " " + list.get(position).getTitle() + " " + context.getString(R.string.created_shortcut2), Toast.LENGTH_LONG).show();
                break;
        }
    }

    @Override
    public void getHttpResponse(String ID, String body) {
        // The buttons are restored before parsing, whatever the reply says.
        deleteDialog.showProgressbar(View.INVISIBLE);
        deleteDialog.enableButtons(true);
        try {
            JSONObject jsonObject = new JSONObject(body);
            String status = jsonObject.getString("status");
            // On "ok" the place is removed by id, the rows reload and the dialog closes. Otherwise
            // the server's msg is shown and the dialog stays open. A JSONException from a bad body
            // or a missing field is only printed, and the dialog also stays open.
            if(status.equals("ok")){
                ((ObnolixApplication)((Activity) context).getApplication()).deletePlace(Long.parseLong(ID));
                notifyPlaceList();
                deleteDialog.dismiss();
            }else
                Toast.makeText(context,jsonObject.getString("msg"),Toast.LENGTH_SHORT).show();
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    @Override
    public void getNullHttpResponse(String ID) {
        deleteDialog.enableButtons(true);
        deleteDialog.showProgressbar(View.INVISIBLE);
        Toast.makeText(context,context.getString(R.string.check_internet_access),Toast.LENGTH_SHORT).show();
    }


    /**
     * Finds the row's views once, when the row is inflated.
     */
    class ViewHolder extends RecyclerView.ViewHolder{
        TextView address,title;
        ImageView delBtn,shortCutBtn;
        LinearLayout placeRowCardview;
        public ViewHolder(View itemView) {
            super(itemView);
            address = itemView.findViewById(R.id.addressTxt);
            title = itemView.findViewById(R.id.titleTxt);
            delBtn = itemView.findViewById(R.id.delBtn);
            shortCutBtn = itemView.findViewById(R.id.shortCutBtn);
            placeRowCardview = itemView.findViewById(R.id.placeRowCardview);

        }
    }

    /**
     * Implemented by the host: receives tapped places and toggles its empty-list view.
     */
    public interface PlaceSelectedInterface{
        void placeSelected(Choosed_place place);

        void showPlaceEmptyView(boolean visibility);
    }
}
