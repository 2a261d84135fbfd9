/*
 * Shows a chat dialog over half the screen: the constructor lays it out and at once loads the
 * message history through getMsgList. HttpHandler calls back getHttpResponse or
 * getNullHttpResponse with the tag the request was sent under. The tag "getmsg" marks the history
 * reply, which builds the MessagesAdapter. Any other tag is the text of a message sent from
 * onClick, which is appended on status ok. The popup menu only fills the text field with preset
 * texts. receiveNewMsg appends incoming messages once the adapter exists, and setBudject relays
 * the adapter's count to the owner.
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
import com.obnolix.passenger.DataUtils.ChatMessageObject;
import com.obnolix.passenger.DataUtils.Passenger;
import com.obnolix.passenger.HttpHandler;
import com.obnolix.passenger.R;
import com.obnolix.passenger.SharedPreferencesManager;
import com.obnolix.passenger.adapter.MessagesAdapter;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.RequestBody;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageDialog extends Dialog implements HttpHandler.HttpResponseInterface, View.OnClickListener, MessagesAdapter.MessageAdapterInterface {

    Context context;
    CardView parentCardView;
    ImageView sendMessageBtn, openDefMsgBtn;
    ProgressBar sendProgressBar, getMsgProgressBar;
    EditText msgEt;
    HttpHandler httpHandler;
    private ArrayList<ChatMessageObject> messageList;
    ListView message_listview;
    RelativeLayout messageParentLayout;
    /**
     * Gets the value the adapter passes up through setBudject. setBudject calls it without a null
     * check, so it must be non-null.
     */
    MessageDialogInterface messageDialogInterface;
    MessagesAdapter messagesAdapter;

    public interface MessageDialogInterface {
        void setBudject(int budject);
    }

    @Override
    public void setBudject(int budject) {
        // Relays the adapter's value unchanged to the object that created this dialog.
        messageDialogInterface.setBudject(budject);
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    public int convertDpToPixel(float dp) {
        // 30dp at 420 dpi is 30 * 2.625 = 78.75, rounded to 79 px.
        float px = dp * (Resources.getSystem().getDisplayMetrics().densityDpi / 160f);
        return Math.round(px);
    }

    public MessageDialog(Context context, MessageDialogInterface messageDialogInterface) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.messages);
        this.messageDialogInterface = messageDialogInterface;
        this.context = context;
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The window style supplies the exit animation. The slide_in_left animation on the decor's
        // first child plays once, during construction.
        getWindow().getAttributes().windowAnimations = R.style.slideoutDialogAnimation;
        ViewGroup root = (ViewGroup) getWindow().getDecorView();
        View animationView = root.getChildAt(0);
        Animation animation = AnimationUtils.loadAnimation(context, android.R.anim.slide_in_left);
        animationView.startAnimation(animation);
        setCancelable(true);
        // This dialog is the HttpHandler's callback target, so every reply or failure comes back
        // to getHttpResponse or getNullHttpResponse.
        httpHandler = new HttpHandler(context, this);
        parentCardView = findViewById(R.id.parentCardView);
        sendMessageBtn = findViewById(R.id.sendMessageBtn);
        openDefMsgBtn = findViewById(R.id.openDefMsgBtn);
        sendProgressBar = findViewById(R.id.sendProgressBar);
        getMsgProgressBar = findViewById(R.id.getMsgProgressBar);
        messageParentLayout = findViewById(R.id.messageParentLayout);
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
        layoutParams.width = width - convertDpToPixel(30);
        // The chat area is the screen width less 30dp by half the screen height; e.g. 1080x1920 at
        // 320 dpi gives 1020 x 960 px.
        layoutParams.height = height / 2;
        messageParentLayout.setLayoutParams(layoutParams);
        messageList = new ArrayList<>();
        message_listview = findViewById(R.id.message_listview);
        // Rows stack from the bottom. Normal transcript mode scrolls to new rows only when the
        // last row is already in view.
        message_listview.setStackFromBottom(true);
        message_listview.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
        // History is fetched as soon as the dialog is constructed, before show is called.
        getMsgList();

    }

    void getMsgList() {
        // Send stays unclickable until the history reply or its failure arrives, so no message
        // goes out while the list is loading.
        sendMessageBtn.setClickable(false);
        getMsgProgressBar.setVisibility(View.VISIBLE);
        String tel = SharedPreferencesManager.readTel();
        String pass = SharedPreferencesManager.readPass();
        RequestBody formBody = new MultipartBuilder()
                .type(MultipartBuilder.FORM)
                .addFormDataPart("tel", tel)
                .addFormDataPart("password", pass)
                .addFormDataPart("action", "getChatMsg")
                .build();

        // The tag "getmsg" is what lets getHttpResponse tell the history reply apart. The form
        // carries the stored tel and password with action getChatMsg.
        httpHandler.sendRequest("getmsg", ConstantsURL.getChatMessages, formBody);
    }

    @Override
    public void getHttpResponse(String tag, String response) {
        try {
            // Any tag other than "getmsg" is the trimmed message text that onClick used as the
            // request tag.
            if (tag.equals("getmsg")) {
                sendMessageBtn.setClickable(true);
                getMsgProgressBar.setVisibility(View.GONE);
                // validates that the response is a JSON array
                new JSONArray(response);
                messagesAdapter = new MessagesAdapter(context, response, MessageDialog.this, Passenger.TTransitInfo.driverAvatar);
                message_listview.setAdapter(messagesAdapter);
            } else {
                JSONObject jsonObject = new JSONObject(response);
                sendProgressBar.setVisibility(View.GONE);
                sendMessageBtn.setVisibility(View.VISIBLE);
                sendMessageBtn.setClickable(true);
                if (jsonObject.getString("status").equals("ok")) {
                    msgEt.setText("");
                    if (messagesAdapter != null) {
                        // On status ok the sent text, which is the tag, is added as the user's own
                        // message (true). If history never loaded, the adapter is null and the
                        // message is not shown locally.
                        messagesAdapter.addToList(tag, true);
                    }
                } else
                    Toast.makeText(context, jsonObject.getString("msg"), Toast.LENGTH_LONG).show();
            }

        } catch (JSONException e) {
            // The catch restores the same controls as the success path, so a bad body never leaves
            // a spinner showing or send disabled.
            if (tag.equals("getmsg")) {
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
        // toast, and its text stays in the field so it can be sent again.
        if (tag.equals("getmsg")) {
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
        // The indefinite snackbar stays until it is dismissed or retry is tapped. Retry re-runs
        // getMsgList, which shows the spinner and disables send again.
        Snackbar snackBar = Snackbar.make(parentCardView, context.getString(R.string.check_internet_access), Snackbar.LENGTH_INDEFINITE);
        snackBar.setActionTextColor(Color.YELLOW);
        // snackbar_text is the support Snackbar's own text view; its text is set to white here.
        TextView textView = snackBar.getView().findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        snackBar.setAction(context.getString(R.string.retry), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getMsgList();
            }
        });
        snackBar.show();
    }

    @Override
    public void onClick(View v) {
        // Only two views register this listener. The preset button opens the menu, and any other
        // id is treated as the send button.
        if (v.getId() == R.id.openDefMsgBtn)
            showPopupMenu(v);
        else {

            // Blank or whitespace-only input is ignored. The send button is hidden behind the
            // spinner until the reply arrives, so only one send is in flight.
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
                        .addFormDataPart("msg", msgEt.getText().toString().trim())
                        .build();
                // The message text itself is the tag, so the reply handler can append it without
                // keeping it anywhere else.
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
            // Each preset only replaces the field's text and does not send it. Returning true
            // marks the click as handled, and other items return false.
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
        // Incoming messages are added with false, unlike sent ones. They are dropped if the
        // history has not loaded yet.
        if (messagesAdapter != null)
            messagesAdapter.addToList(msg, false);
    }
}
