/*
 * Shows each saved route as a row with its source, destination and title, and turns row taps into
 * actions. A tap on the row or on the reverse button asks for confirmation and then hands the
 * route to the host through PathSelectedInterface. The delete button asks first, then posts a
 * delete request with the stored phone number and password, and on an "ok" reply removes the route
 * from ObnolixApplication and reloads the rows. The shortcut button broadcasts a launcher request
 * for a home-screen icon that opens SplashActivity. The row data comes from the application's
 * transit list, and deleteDialog is shared between onClick and the HTTP callbacks.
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
import com.obnolix.passenger.DataUtils.Choosed_transit;
import com.obnolix.passenger.DataUtils.Passenger;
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
 * Lists the saved paths (Choosed_transit) held by ObnolixApplication. One click listener serves
 * every row button. Only delete requests go through httpHandler, so every HTTP callback here
 * belongs to a delete.
 */
public class PathAdapter extends RecyclerView.Adapter<PathAdapter.ViewHolder> implements View.OnClickListener, HttpHandler.HttpResponseInterface {

    /**
     * Must be an Activity, because the constructor, notifyPathList and getHttpResponse cast it to
     * reach ObnolixApplication; it also inflates rows and hosts dialogs and toasts.
     */
    private Context context;
    /**
     * Whatever getTransitList returns; the adapter reads it directly and fetches it again only in
     * notifyPathList.
     */
    private List<Choosed_transit> list;
    private PathSelectedInterface pathSelectedInterface;
    /**
     * Built once with this adapter as the receiver, so its answers arrive in getHttpResponse or
     * getNullHttpResponse below.
     */
    HttpHandler httpHandler;
    /**
     * Holds the most recently opened delete dialog; the HTTP callbacks update whichever dialog
     * this field holds when they run.
     */
    LoadingYesNoDialog deleteDialog;

    /**
     * Reports emptiness during construction, so the host must be ready to handle showPathEmptyView
     * before this constructor returns; a Context that is not an Activity throws ClassCastException
     * here.
     */
    public PathAdapter(Context context, PathSelectedInterface pathSelectedInterface){
        this.context = context;
        list = ((ObnolixApplication)((Activity) context).getApplication()).getTransitList();
        this.pathSelectedInterface = pathSelectedInterface;
        httpHandler = new HttpHandler(context, this);

        // With zero saved routes the host gets showPathEmptyView(true); with one or more it gets
        // false.
        if(list.size() > 0)
            this.pathSelectedInterface.showPathEmptyView(false);
        else
            this.pathSelectedInterface.showPathEmptyView(true);
    }

    /**
     * Call after the application's transit list changes: fetches the list again, updates the empty
     * view, then redraws every row.
     */
    public void notifyPathList(){
        list = ((ObnolixApplication)((Activity) context).getApplication()).getTransitList();

        if(list.size() > 0)
            pathSelectedInterface.showPathEmptyView(false);
        else
            pathSelectedInterface.showPathEmptyView(true);

        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing parent with attach=false gives the row layout params from the RecyclerView
        // without adding it; the RecyclerView attaches it itself.
        View view = LayoutInflater.from(context).inflate(R.layout.path_row,parent,false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.src.setText(list.get(position).getSrc_title());
        holder.dst.setText(list.get(position).getDst_title());
        holder.title.setText(list.get(position).getTitle());
        // Selected state is what lets a TextView with marquee ellipsizing scroll text that does
        // not fit.
        holder.src.setSelected(true);
        holder.dst.setSelected(true);
        holder.title.setSelected(true);

        // Tags hold the bound position so the shared onClick can find the route; they are set on
        // every bind because a recycled holder may have shown another position.
        holder.delBtn.setTag(position);
        holder.reverseBtn.setTag(position);
        holder.shortCutBtn.setTag(position);
        holder.pathRowCardview.setTag(position);
        holder.delBtn.setOnClickListener(this);
        holder.reverseBtn.setOnClickListener(this);
        holder.pathRowCardview.setOnClickListener(this);
        holder.shortCutBtn.setOnClickListener(this);

    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    @Override
    public void onClick(View v) {
        // Unboxes the Integer tag set in onBindViewHolder; each view registered with this listener
        // carries one.
        final int position = (int)v.getTag();
        switch (v.getId()){
            case R.id.pathRowCardview:
                // While a positive driverId is set, a toast replaces the dialog and the host is
                // not called; the reverse button below applies the same check.
                if(Passenger.TTransitInfo.driverId > 0){
                    Toast.makeText(context,context.getString(R.string.you_in_transit),Toast.LENGTH_SHORT).show();
                } else {
                    YesNoDialog yesNoDialog = new YesNoDialog(context, context.getString(R.string.show_path_on_map));
                    yesNoDialog.setOnClickListenerOfButtons(new YesNoDialog.OnClickListenerOfButtons() {
                        @Override
                        public void okClicked() {
                            // Reads the list at the moment OK is pressed, using the position
                            // captured when the row was tapped.
                            pathSelectedInterface.pathSelected(list.get(position));
                        }

                        @Override
                        public void cancelClicked() {

                        }
                    });
                    yesNoDialog.show();
                }
                break;
            case R.id.reverseBtn:
                if(Passenger.TTransitInfo.driverId > 0){
                    Toast.makeText(context,context.getString(R.string.you_in_transit),Toast.LENGTH_SHORT).show();
                }else {
                    YesNoDialog yesNoDialog = new YesNoDialog(context, context.getString(R.string.reverse_path_on_map));
                    yesNoDialog.setOnClickListenerOfButtons(new YesNoDialog.OnClickListenerOfButtons() {
                        @Override
                        public void okClicked() {
                            pathSelectedInterface.reversePathSelected(list.get(position));
                        }

                        @Override
                        public void cancelClicked() {

                        }
                    });
                    yesNoDialog.show();
                }
                break;
            case R.id.delBtn:
                // The question is the ask_del_path text, the route's title and the is text, joined
                // with spaces.
                deleteDialog = new LoadingYesNoDialog(context,context.getString(R.string.ask_del_path) + " " + list.get(position).getTitle() + " " +context.getString(R.string.is));
                deleteDialog.setOnClickListenerOfButtons(new YesNoDialog.OnClickListenerOfButtons() {
                    @Override
                    public void okClicked() {
                        // Disabling the buttons and showing the progress bar keeps OK from sending
                        // a second request; both HTTP callbacks undo this.
                        deleteDialog.enableButtons(false);
                        deleteDialog.showProgressbar(View.VISIBLE);
                        String tel = SharedPreferencesManager.readTel();
                        String pass = SharedPreferencesManager.readPass();

                        // Form fields: tel, password, action=deleteThisTrip and item_id, the id as
                        // decimal text, so id 42 is sent as "42".
                        RequestBody postBody = new MultipartBuilder()
                                .type(MultipartBuilder.FORM)
                                .addFormDataPart("tel", tel)
                                .addFormDataPart("password", pass)
                                .addFormDataPart("action", "deleteThisTrip")
                                .addFormDataPart("item_id", list.get(position).getId() + "")
                                .build();
                        // The same decimal id is the request ID, which getHttpResponse parses back
                        // with Long.parseLong to delete the route locally.
                        httpHandler.sendRequest(list.get(position).getId() +"", ConstantsURL.removeThisPath,postBody);
                    }

                    @Override
                    public void cancelClicked() {

                    }
                });
                deleteDialog.show();
                break;
            case R.id.shortCutBtn:
                Intent shortcutIntent = new Intent(context, SplashActivity.class);
                shortcutIntent.setData(Uri.parse("waze://?src=" + list.get(position).getSrc() +
                        "&dst=" + list.get(position).getDst()));
                // NEW_TASK lets the launcher start the activity from outside any task; CLEAR_TOP
                // finishes activities above SplashActivity if it is already in the task.
                shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                Intent addIntent = new Intent();
                addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
                addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, list.get(position).getTitle());
                addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(context,
                        R.mipmap.notif));
                // Launchers that handle this broadcast add the icon; the toast below appears
                // whether or not any launcher acted on it.
                addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
                context.sendBroadcast(addIntent);
                Toast.makeText(context,context.getString(R.string.created_shortcut1) + " " + list.get(position).getTitle() + " " + context.getString(R.string.created_shortcut2), Toast.LENGTH_LONG).show();
                break;
        }
    }

    @Override
    public void getHttpResponse(String ID, String body) {
        // The dialog is restored before parsing, so the buttons work again on any reply.
        deleteDialog.showProgressbar(View.INVISIBLE);
        deleteDialog.enableButtons(true);
        try {
            JSONObject jsonObject = new JSONObject(body);
            String status = jsonObject.getString("status");
            // On "ok" the route is removed by id, the rows reload and the dialog closes. Otherwise
            // the server's msg is shown and the dialog stays open for another try or cancel. A
            // body that is not JSON, or lacks status or msg, is only printed and also leaves the
            // dialog open.
            if(status.equals("ok")){
                ((ObnolixApplication)((Activity) context).getApplication()).deleteTransit(Long.parseLong(ID));
                notifyPathList();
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
     * Looks up each row's views once at inflation so binding does not search the layout again.
     */
    class ViewHolder extends RecyclerView.ViewHolder{
        TextView src,dst,title;
        ImageView delBtn,reverseBtn,shortCutBtn;
        LinearLayout pathRowCardview;
        public ViewHolder(View itemView) {
            super(itemView);
            src = itemView.findViewById(R.id.pathSrcTxt);
            dst = itemView.findViewById(R.id.pathDstTxt);
            title = itemView.findViewById(R.id.pathTitleTxt);
            delBtn = itemView.findViewById(R.id.delBtn);
            reverseBtn = itemView.findViewById(R.id.reverseBtn);
            shortCutBtn = itemView.findViewById(R.id.shortCutBtn);
            pathRowCardview = itemView.findViewById(R.id.pathRowCardview);

        }
    }

    /**
     * Implemented by the host screen: receives confirmed route selections and toggles its
     * empty-list view.
     */
    public interface PathSelectedInterface{
        void pathSelected(Choosed_transit transit);

        void reversePathSelected(Choosed_transit transit);

        void showPathEmptyView(boolean visibility);
    }
}
