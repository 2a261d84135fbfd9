/*
 * Shows the same half-screen chat dialog bound to one reservation. Its title is built from the
 * reservation's start time, and the driver avatar it hands to the adapter also comes from the
 * reservation. History is requested through HttpHandler.getReserveMsgList with the reservation id.
 * getHttpResponse treats the tag "getReserveMsg" as that history reply and any other tag as the
 * text of a sent message. Sends add trip_id and is_booking to the form. After a successful send
 * with no adapter yet, the dialog reloads the history instead of appending. Values passed to
 * setBudject are ignored.
 */
package com.obnolix.passenger.custom;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.CardView;
import android.support.v7.widget.PopupMenu;
import android.view.Display;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obnolix.passenger.ConstantsURL;
import com.obnolix.passenger.DataUtils.ReserveObject;
import com.obnolix.passenger.HttpHandler;
import com.obnolix.passenger.R;
import com.obnolix.passenger.SharedPreferencesManager;
import com.obnolix.passenger.adapter.MessagesAdapter;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageToDriverDialogFromReserveList extends Dialog implements HttpHandler.HttpResponseInterface, View.OnClickListener, MessagesAdapter.MessageAdapterInterface {

    Context context;
    TextView chatTitle;
    String driverAvatar;
    CardView parentCardView;
    ImageView sendMessageBtn, openDefMsgBtn;
    ProgressBar sendProgressBar, getMsgProgressBar;
    EditText msgEt;
    HttpHandler httpHandler;
    ListView messageListview;
    RelativeLayout messageParentLayout;
    /**
     * The reservation id as a string, made from getReserveId() + "". Every history request and
     * every send reuses it.
     */
    String reserveId;
    MessagesAdapter messagesAdapter;

    @Override
    public void setBudject(int budject) {
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    public int convertDpToPixel(float dp) {
        float px = dp * (Resources.getSystem().getDisplayMetrics().densityDpi / 160f);
        // 15dp at 480 dpi is 15 * 3 = 45 px.
        return Math.round(px);
    }

    public MessageToDriverDialogFromReserveList(Context context, final ReserveObject reserveObject) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.messages);
        reserveId = reserveObject.getReserveId() + "";
        driverAvatar = reserveObject.getAvatar();
        this.context = context;
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().getAttributes().windowAnimations = R.style.slideoutDialogAnimation;
        ViewGroup root = (ViewGroup) getWindow().getDecorView();
        View animationView = root.getChildAt(0);
        Animation animation = AnimationUtils.loadAnimation(context, android.R.anim.slide_in_left);
        // The window style supplies the exit animation. slide_in_left plays once on the decor's
        // first child while the dialog is built.
        animationView.startAnimation(animation);
        setCancelable(true);
        httpHandler = new HttpHandler(context, this);
        chatTitle = findViewById(R.id.chatTitle);
        messageParentLayout = findViewById(R.id.messageParentLayout);
        parentCardView = findViewById(R.id.parentCardView);
        sendMessageBtn = findViewById(R.id.sendMessageBtn);
        openDefMsgBtn = findViewById(R.id.openDefMsgBtn);
        sendProgressBar = findViewById(R.id.sendProgressBar);
        getMsgProgressBar = findViewById(R.id.getMsgProgressBar);
        msgEt = findViewById(R.id.msgEt);
        sendMessageBtn.setOnClickListener(this);
        openDefMsgBtn.setOnClickListener(this);
        final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        final Point size = new Point();
        display.getSize(size);
        final int width = size.x;
        final int height = size.y;
        ViewGroup.LayoutParams layoutParams = messageParentLayout.getLayoutParams();
        // Width is the screen width less 15dp and height is half the screen; e.g. 1080x1920 at 480
        // dpi gives 1035 x 960 px.
        layoutParams.width = width - convertDpToPixel(15);
        layoutParams.height = height / 2;
        messageParentLayout.setLayoutParams(layoutParams);
        messageListview = findViewById(R.id.message_listview);
        messageListview.setStackFromBottom(true);
        messageListview.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);

        String dateTime = reserveObject.getStart_time();
        // Splits the start time on spaces and takes part 0 as the date and part 1 as the time, so
        // "D T" gives a title ending in "D <hour> T". A value without a space makes allDate[1]
        // throw ArrayIndexOutOfBoundsException.
        String[] allDate = dateTime.split(" ");
        String chatT = context.getString(R.string.chat_whit_driver) + " " + allDate[0]
                + " " + context.getString(R.string.hour) + " " + allDate[1];
        chatTitle.setText(chatT);
        // Send stays unclickable until the history reply or its failure re-enables it.
        sendMessageBtn.setClickable(false);
        // Loads this reservation's history. getHttpResponse and getNullHttpResponse treat the tag
        // "getReserveMsg" as this request's result.
        httpHandler.getReserveMsgList(reserveId);
    }

    @Override
    public void getHttpResponse(String tag, String response) {
        try {
            if (tag.equals("getReserveMsg")) {
                sendMessageBtn.setClickable(true);
                getMsgProgressBar.setVisibility(View.GONE);
                // validates that the response is a JSON array
                new JSONArray(response);
                messagesAdapter = new MessagesAdapter(context, response, MessageToDriverDialogFromReserveList.this, driverAvatar);
                messageListview.setAdapter(messagesAdapter);
            } else {
                JSONObject jsonObject = new JSONObject(response);
                sendProgressBar.setVisibility(View.GONE);
                sendMessageBtn.setVisibility(View.VISIBLE);
                sendMessageBtn.setClickable(true);
                if (jsonObject.getString("status").equals("ok")) {
                    msgEt.setText("");
                    if (messagesAdapter != null) {
                        // The sent text, which is the tag, is added as the user's own message
                        // (true).
                        messagesAdapter.addToList(tag, true);
                    } else
                        httpHandler.getReserveMsgList(reserveId);
                } else
                    Toast.makeText(context, jsonObject.getString("msg"), Toast.LENGTH_LONG).show();
            }

        } catch (JSONException e) {
            // The catch restores the same controls as the success path for either kind of request,
            // then shows the generic server error.
            if (tag.equals("getReserveMsg")) {
                sendMessageBtn.setClickable(true);
                getMsgProgressBar.setVisibility(View.GONE);
            } else {
                sendProgressBar.setVisibility(View.GONE);
                sendMessageBtn.setVisibility(View.VISIBLE);
                sendMessageBtn.setClickable(true);
            }
            Toast.makeText(context, context.getString(R.string.server_error_responding), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    @Override
    public void getNullHttpResponse(String tag) {
        // With no reply, a failed history load offers a retry snackbar. A failed send only shows a
        // toast and leaves the typed text in place.
        if (tag.equals("getReserveMsg")) {
            sendMessageBtn.setClickable(true);
            getMsgProgressBar.setVisibility(View.GONE);
            showRefreshSnakeBar();
        } else {
            sendProgressBar.setVisibility(View.GONE);
            sendMessageBtn.setVisibility(View.VISIBLE);
            sendMessageBtn.setClickable(true);
            Toast.makeText(context, context.getString(R.string.check_internet_access), Toast.LENGTH_LONG).show();
        }
    }

    public void showRefreshSnakeBar() {
        Snackbar snackBar = Snackbar.make(parentCardView, context.getString(R.string.check_internet_access), Snackbar.LENGTH_INDEFINITE);
        snackBar.setActionTextColor(Color.YELLOW);
        TextView textView = snackBar.getView().findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        // Retry repeats the same reservation history request. Unlike the constructor, it does not
        // disable send first.
        snackBar.setAction(context.getString(R.string.try_again_str), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                httpHandler.getReserveMsgList(reserveId);
            }
        });
        snackBar.show();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.openDefMsgBtn)
            showPopupMenu(v);
        else {

            // Blank input is ignored. Hiding the send button behind the spinner allows only one
            // send in flight.
            if (!msgEt.getText().toString().trim().equals("")) {
                sendProgressBar.setVisibility(View.VISIBLE);
                sendMessageBtn.setVisibility(View.GONE);
                sendMessageBtn.setClickable(false);
                String tel = SharedPreferencesManager.readTel();
                String pass = SharedPreferencesManager.readPass();
                RequestBody formBody = new MultipartBuilder()
                        .type(MultipartBuilder.FORM)
                        .addFormDataPart("tel", tel)
                        .addFormDataPart("password", pass)
                        .addFormDataPart("action", "sendChatMsg")
                        .addFormDataPart("trip_id", reserveId)
                        .addFormDataPart("is_booking", "1")
                        .addFormDataPart("msg", msgEt.getText().toString().trim())
                        .build();
                // The trimmed text doubles as the request tag, so the reply handler appends it
                // without keeping it elsewhere.
                httpHandler.sendRequest(msgEt.getText().toString().trim(), ConstantsURL.sendChatMessage, formBody);
            }
        }
    }

    private void showPopupMenu(View v) {
        PopupMenu popup = new PopupMenu(context, v);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.default_msg_menu, popup.getMenu());
        popup.setOnMenuItemClickListener(new MenuItemClickListener());
        popup.show();
    }

    class MenuItemClickListener implements PopupMenu.OnMenuItemClickListener {

        // menu item click listener
        public MenuItemClickListener() {
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // Each preset only fills the field and does not send it. Returns true when handled,
            // false for any other item.
            switch (item.getItemId()) {
                case R.id.def_msg1:
                    msgEt.setText(context.getString(R.string.def_msg1));
                    return true;
                case R.id.def_msg2:
                    msgEt.setText(context.getString(R.string.def_msg2));
                    return true;
                case R.id.def_msg3:
                    msgEt.setText(context.getString(R.string.def_msg3));
                    return true;
                default:
            }
            return false;
        }
    }

    public void receiveNewMsg(String msg) {
        // Incoming messages are added with false. They are dropped if the history adapter does not
        // exist yet.
        if (messagesAdapter != null)
            messagesAdapter.addToList(msg, false);
    }
}
