/*
 * Runs a chat-style report to support about one trip. When msgCount is "0" there is no thread yet,
 * so the user picks a topic from nested ListDialogs; the pick sets section and subject and adds
 * the topic text as the first list entry. Any other count loads the existing thread with a
 * "getmsg" request, and the adapter supplies subject and section. Sending posts the message with
 * that topic, tagged with the message text itself, so the response handler can append it on
 * success. The dialogLoaded flag keeps the topic pick or load from running again on later show
 * calls.
 */
package com.obnolix.passenger.custom;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.CardView;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obnolix.passenger.ConstantsURL;
import com.obnolix.passenger.HttpHandler;
import com.obnolix.passenger.R;
import com.obnolix.passenger.SharedPreferencesManager;
import com.obnolix.passenger.adapter.ReportToSupportAdapter;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportToSupportDialog extends Dialog implements HttpHandler.HttpResponseInterface, View.OnClickListener {


    /**
     * section has the form "top,sub" built from 1-based positions, subject is the chosen title
     * text, and msgCount decides between a new and an existing thread.
     */
    String transitId, subject, section, msgCount;
    Context context;
    HttpHandler httpHandler;
    ListView messageListview;
    EditText msgEt;
    ImageView sendMessageBtn, openDefMsgBtn;
    ProgressBar sendProgressBar, getMsgProgressBar;
    RelativeLayout messageParentLayout;
    /**
     * Becomes true once a topic is chosen or the thread is loaded; show() skips setup after that.
     */
    boolean dialogLoaded = false;
    TextView chatTitle;
    CardView parentCardView;
    ReportToSupportAdapter reportToSupportAdapter;


    public ReportToSupportDialog(Context context, String transitId, String msgCount) {
        super(context);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.messages);
        this.msgCount = msgCount;
        this.transitId = transitId;
        this.context = context;
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        getWindow().getAttributes().windowAnimations = R.style.slideoutDialogAnimation;
        ((ViewGroup) getWindow().getDecorView()).getChildAt(0).startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.slide_in_left));

        setCancelable(true);
        httpHandler = new HttpHandler(context, this);
        openDefMsgBtn = findViewById(R.id.openDefMsgBtn);
        openDefMsgBtn.setVisibility(View.GONE);

        parentCardView = findViewById(R.id.parentCardView);


        sendMessageBtn = findViewById(R.id.sendMessageBtn);
        sendProgressBar = findViewById(R.id.sendProgressBar);
        getMsgProgressBar = findViewById(R.id.getMsgProgressBar);
        messageParentLayout = findViewById(R.id.messageParentLayout);
        chatTitle = findViewById(R.id.chatTitle);
        msgEt = findViewById(R.id.msgEt);
        sendMessageBtn.setOnClickListener(this);

        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        int width = size.x;
        int height = size.y;
        ViewGroup.LayoutParams params = messageParentLayout.getLayoutParams();
        // The message area is the screen width less 15dp and half the screen height.
        params.width = width - convertDpToPixel(15);
        params.height = height / 2;
        messageParentLayout.setLayoutParams(params);


        messageListview = findViewById(R.id.message_listview);
        // Stacking from the bottom with the normal transcript mode keeps the newest messages in
        // view as entries are added.
        messageListview.setStackFromBottom(true);
        messageListview.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
        chatTitle.setText(context.getString(R.string.report_to_support));

    }

    public int convertDpToPixel(float dp) {
        float px = dp * ((float) Resources.getSystem().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
        return Math.round(px);
    }

    /**
     * super.show runs first, so the topic lists or the load start only once this dialog is on
     * screen.
     */
    @Override
    public void show() {
        super.show();
        // msgCount is compared as text; any value other than "0", such as "3", fetches the
        // existing thread.
        if (msgCount.equals("0")) {
            if (!dialogLoaded)
                openListDialog();
        } else {
            if (!dialogLoaded)
                getMsgList();
        }
    }

    void openListDialog() {

        // An adapter over an empty JSON array gives the chosen topic text a list to be appended
        // to.
        reportToSupportAdapter = new ReportToSupportAdapter(context, "[]");
        messageListview.setAdapter(reportToSupportAdapter);

        // The two arrays are parallel: the title at a row becomes the subject sent to the server,
        // and the subject array's text at that row is shown in the list.
        TypedArray title = context.getResources().obtainTypedArray(R.array.report_title_array);
        TypedArray subject = context.getResources().obtainTypedArray(R.array.report_subject_array);
        ListDialog listDialog = new ListDialog(context, title);
        listDialog.setSelectedListInterface(new ListDialog.selectedListInterface() {
            @Override
            public void selectedRow(long row) {
                if (row == 0) {
                    // The flag is cleared before every dismiss made from a selection;
                    // dialogDismissed, by contrast, closes this report dialog as well.
                    listDialog.shouldRevokeinterfaceDismiss = false;
                    listDialog.dismiss();

                    TypedArray title1 = context.getResources().obtainTypedArray(R.array.sub_report_title_1_array);
                    TypedArray subject1 = context.getResources().obtainTypedArray(R.array.sub_report_subject_1_array);
                    ListDialog subListDialog = new ListDialog(context, title1);
                    subListDialog.setSelectedListInterface(new ListDialog.selectedListInterface() {
                        @Override
                        public void selectedRow(long subrow) {
                            if (reportToSupportAdapter != null) {
                                // Rows 0 and 1 open sub-lists, so section is "1," plus the 1-based
                                // sub-row; e.g. sub-row 2 gives "1,3".
                                section = "1," + (subrow + 1);
                                ReportToSupportDialog.this.subject = title1.getText((int) subrow) + "";
                                reportToSupportAdapter.addTitleMsgToList(subject1.getText((int) subrow) + "");
                                dialogLoaded = true;
                            }
                            subListDialog.shouldRevokeinterfaceDismiss = false;
                            subListDialog.dismiss();
                        }

                        @Override
                        public void dialogDismissed() {
                            // Leaving the sub-list through dialogDismissed closes the report
                            // dialog, since no topic was chosen.
                            dismiss();
                        }
                    });
                    subListDialog.show();

                } else if (row == 1) {
                    listDialog.shouldRevokeinterfaceDismiss = false;
                    listDialog.dismiss();

                    TypedArray title2 = context.getResources().obtainTypedArray(R.array.sub_report_title_2_array);
                    TypedArray subject2 = context.getResources().obtainTypedArray(R.array.sub_report_subject_2_array);
                    ListDialog subListDialog = new ListDialog(context, title2);
                    subListDialog.setSelectedListInterface(new ListDialog.selectedListInterface() {
                        @Override
                        public void selectedRow(long subrow) {
                            if (reportToSupportAdapter != null) {
                                // The same as the first sub-list, but under top-level section 2;
                                // e.g. sub-row 0 gives "2,1".
                                section = "2," + (subrow + 1);
                                ReportToSupportDialog.this.subject = title2.getText((int) subrow) + "";
                                reportToSupportAdapter.addTitleMsgToList(subject2.getText((int) subrow) + "");
                                dialogLoaded = true;
                            }
                            subListDialog.shouldRevokeinterfaceDismiss = false;
                            subListDialog.dismiss();
                        }

                        @Override
                        public void dialogDismissed() {
                            dismiss();
                        }
                    });
                    subListDialog.show();

                } else {
                    if (reportToSupportAdapter != null) {
                        // Rows without a sub-list use sub-part 0; e.g. row 3 gives "4,0".
                        section = (row + 1) + ",0";
                        ReportToSupportDialog.this.subject = title.getText((int) row) + "";
                        reportToSupportAdapter.addTitleMsgToList(subject.getText((int) row) + "");
                        dialogLoaded = true;
                    }
                    listDialog.shouldRevokeinterfaceDismiss = false;
                    listDialog.dismiss();
                }
            }

            @Override
            public void dialogDismissed() {
                // Leaving the top-level list through dialogDismissed closes the report dialog.
                dismiss();
            }
        });
        listDialog.show();

    }

    void getMsgList() {
        // Sending is blocked while the thread loads, so no message goes out before subject and
        // section arrive.
        sendMessageBtn.setClickable(false);
        getMsgProgressBar.setVisibility(View.VISIBLE);
        String myTel = SharedPreferencesManager.readTel();
        String myPass = SharedPreferencesManager.readPass();
        RequestBody requestBody = new MultipartBuilder()
                .type(MultipartBuilder.FORM)
                .addFormDataPart("tel", myTel)
                .addFormDataPart("password", myPass)
                .addFormDataPart("action", "gettripreport")
                .addFormDataPart("trip_id", transitId)
                .build();
        // The "getmsg" tag is how both response handlers tell this load apart from a send.
        httpHandler.sendRequest("getmsg", ConstantsURL.getTripReport, requestBody);
    }


    @Override
    public void getHttpResponse(String friendlyName, String response) {
        try {
            // For a load the raw response goes straight to the adapter, which also supplies
            // subject and section; any other tag is a send, and the tag is the sent text.
            if (friendlyName.equals("getmsg")) {
                sendMessageBtn.setClickable(true);
                getMsgProgressBar.setVisibility(View.GONE);
                reportToSupportAdapter = new ReportToSupportAdapter(context, response);
                messageListview.setAdapter(reportToSupportAdapter);
                subject = reportToSupportAdapter.subject;
                section = reportToSupportAdapter.section;
                dialogLoaded = true;
            } else {
                JSONObject jsonObject = new JSONObject(response);
                sendProgressBar.setVisibility(View.GONE);
                sendMessageBtn.setVisibility(View.VISIBLE);
                sendMessageBtn.setClickable(true);
                // On "ok" the field is cleared and the tag, which is the sent text, is appended to
                // the list; otherwise the server's message is shown and the text stays in the
                // field.
                if (jsonObject.getString("status").equals("ok")) {
                    msgEt.setText("");
                    if (reportToSupportAdapter != null) {
                        reportToSupportAdapter.addToList(friendlyName, true);
                    }
                } else {
                    Toast.makeText(context, jsonObject.getString("msg"), Toast.LENGTH_LONG).show();
                }
            }
        } catch (JSONException e) {
            // A parse failure unlocks whichever controls the failed request had disabled, then
            // shows a generic error.
            if (friendlyName.equals("getmsg")) {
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
    public void getNullHttpResponse(String friendlyName) {
        // A failed load offers a retry bar, while a failed send only shows a toast and leaves the
        // text for another try.
        if (friendlyName.equals("getmsg")) {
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
        // Each call builds a new indefinite snackbar whose retry action calls getMsgList again.
        Snackbar snackbar = Snackbar.make(parentCardView, context.getString(R.string.check_internet_access), Snackbar.LENGTH_INDEFINITE);
        snackbar.setActionTextColor(Color.YELLOW);
        View sbView = snackbar.getView();
        TextView textView = sbView.findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        snackbar.setAction(context.getString(R.string.retry), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getMsgList();
            }
        });
        snackbar.show();
    }

    /**
     * Only the send button registers this listener.
     */
    @Override
    public void onClick(View view) {
        // Nothing is sent until the topic is known: a failed load leaves it null.
        if (section != null && !msgEt.getText().toString().trim().equals("")) {
            sendMsg(section, subject, msgEt.getText().toString().trim());
        }
    }

    /**
     * The send button is hidden and the progress bar shown until a response handler restores them.
     */
    void sendMsg(String section, String subject, String msg) {
        sendProgressBar.setVisibility(View.VISIBLE);
        sendMessageBtn.setVisibility(View.GONE);
        sendMessageBtn.setClickable(false);
        String myTel = SharedPreferencesManager.readTel();
        String myPass = SharedPreferencesManager.readPass();
        RequestBody requestBody = new MultipartBuilder()
                .type(MultipartBuilder.FORM)
                .addFormDataPart("tel", myTel)
                .addFormDataPart("password", myPass)
                .addFormDataPart("trip_id", transitId)
                .addFormDataPart("subject", subject)
                .addFormDataPart("sections", section)
                .addFormDataPart("msg", msg)
                .addFormDataPart("action", "reportthistrip")
                .build();
        // The trimmed field text is used as the tag; it matches msg because the field is only
        // cleared after a successful response.
        httpHandler.sendRequest(msgEt.getText().toString().trim(), ConstantsURL.reportThisTrip, requestBody);
    }


}
