/*
 * Manages the passenger's notification choices for email ("rte"), news and SMS ("rts") against the
 * server, plus the language label. On creation it shows all three spinners, locks all three
 * buttons and asks the server for the saved values. Each toggle flips its checkbox right away and
 * sends one setUserSettings field. The request is tagged "1", "2" or "3" so the shared callbacks
 * know which row to unlock. A server "error" status, a reply that fails to parse, or a null
 * response flips the box back to its prior state. Picking a language recreates the activity, which
 * runs the whole load again.
 */
package com.obnolix.passenger;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obnolix.passenger.custom.SelectLangDialog;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class SettingPassengerActivity extends AppCompatActivity implements HttpHandler.HttpResponseInterface,SelectLangDialog.SelectLangInterface {


    private CheckBox emailChk;
    private CheckBox newsChk;
    private CheckBox smsChk;
    /**
     * One handler serves every request here and reports back through this activity's callbacks. It
     * must exist before getSettings runs in onCreate.
     */
    HttpHandler httpHandler;
    Button emailBtn,newsBtn,smsBtn;
    ProgressBar emailLoading,newsLoading,smsLoading;
    TextView langTitleTxt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Called before setContentView, so whatever it changes is in place when the layout is
        // inflated.
        ObnolixApplication obnolixApplication = (ObnolixApplication) this.getApplication();
        obnolixApplication.changeLanguage(this);

        setContentView(R.layout.setting);


        emailChk = findViewById(R.id.emailChk);
        newsChk = findViewById(R.id.newsChk);
        smsChk = findViewById(R.id.smsChk);
        emailBtn= findViewById(R.id.emailBtn);
        newsBtn= findViewById(R.id.newsBtn);
        smsBtn= findViewById(R.id.smsBtn);
        emailLoading = findViewById(R.id.email_loading);
        newsLoading= findViewById(R.id.news_loading);
        smsLoading = findViewById(R.id.sms_loading);
        langTitleTxt = findViewById(R.id.langTitle);
        httpHandler = new HttpHandler(this , this) ;

        // Sets off the initial load; the controls stay locked until getHttpResponse or
        // getNullHttpResponse sees the "getsettings" tag.
        getSettings();
        // The stored index picks the label shown: 0 gives Farsi, 1 English, 2 Arabic. It defaults
        // to 0 when nothing is stored, and any other value keeps the layout's own text.
        switch (SharedPreferencesManager.read("localetag", 0))
        {
            case 0:
                langTitleTxt.setText(getString(R.string.farsi_str));
                break;
            case 1:
                langTitleTxt.setText(getString(R.string.english_str));
                break;
            case 2:
                langTitleTxt.setText(getString(R.string.arabic_str));
                break;
        }

        // A JSONException here is only printed, so the screen still opens.
        try {
            obnolixApplication.changeView(SettingPassengerActivity.this, null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * This activity is both the dialog's context and its listener, so a choice comes back through
     * langSelected.
     */
    public void selectLang(View view)
    {
        SelectLangDialog selectLangDialog = new SelectLangDialog(SettingPassengerActivity.this,SettingPassengerActivity.this);
        selectLangDialog.show();
    }
    /**
     * The checkbox is flipped before the request is sent. For example, a checked email box becomes
     * unchecked and sends rte=0 under tag "1"; the callbacks undo the flip if the server rejects
     * it.
     */
    public void recieveEmail(View view)
    {
        emailChk.setChecked(!emailChk.isChecked());
        setSettings("rte",emailChk.isChecked() ? "1" : "0" ,emailBtn,emailLoading,"1");
    }
    public void recieveNews(View view)
    {
        newsChk.setChecked(!newsChk.isChecked());
        setSettings("news",newsChk.isChecked() ? "1" : "0" ,newsBtn,newsLoading, "2");
    }
    public void recieveSms(View view)
    {
        smsChk.setChecked(!smsChk.isChecked());
        setSettings("rts",smsChk.isChecked() ? "1" : "0" ,smsBtn,smsLoading, "3");
    }
    /**
     * Handles only request code 1000. If the first permission was granted, it opens the audio
     * media picker with request code 1; an empty result array does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1000:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(Intent.ACTION_PICK,
                            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(intent, 1);

                }
                return;
        }
    }
    /**
     * Locks all three rows while the current values are fetched. Credentials come from stored
     * preferences and are empty strings if none were saved.
     */
    private void getSettings()
    {
        emailLoading.setVisibility(View.VISIBLE);
        newsLoading.setVisibility(View.VISIBLE);
        smsLoading.setVisibility(View.VISIBLE);
        emailBtn.setClickable(false);
        newsBtn.setClickable(false);
        smsBtn.setClickable(false);
        String tel = SharedPreferencesManager.readTel();
        String pass = SharedPreferencesManager.readPass();
        final RequestBody formBody = new MultipartBuilder()
                .type(MultipartBuilder.FORM)
                .addFormDataPart("tel", tel)
                .addFormDataPart("password", pass)
                .addFormDataPart("action", "getUserSettings")
                .build();
        httpHandler.sendRequest("getsettings" , ConstantsURL.getUserSettings, formBody);
    }

    /**
     * Sends a single key/value field. requestTag names which row's spinner and button the reply
     * must restore, so each toggle has to use its own tag.
     */
    private void setSettings(String key,String value,Button button,ProgressBar loading,String requestTag)
    {
        loading.setVisibility(View.VISIBLE);
        button.setClickable(false);
        String tel = SharedPreferencesManager.readTel();
        String pass = SharedPreferencesManager.readPass();
        final RequestBody formBody = new MultipartBuilder()
                .type(MultipartBuilder.FORM)
                .addFormDataPart("tel", tel)
                .addFormDataPart("password", pass)
                .addFormDataPart("action", "setUserSettings")
                .addFormDataPart(key, value)
                .build();
        httpHandler.sendRequest(requestTag, ConstantsURL.setNewSettings, formBody);
    }

    @Override
    public void getHttpResponse(String requestName, String receivedText) {
        try
        {
            // The controls are unlocked before parsing, so the screen stays usable even if the
            // reply is not a JSON object.
            if(requestName.equals("getsettings"))
            {
                emailLoading.setVisibility(View.GONE);
                newsLoading.setVisibility(View.GONE);
                smsLoading.setVisibility(View.GONE);
                emailBtn.setClickable(true);
                newsBtn.setClickable(true);
                smsBtn.setClickable(true);
                // Only a JSON object updates the boxes; an array or bare value is skipped without
                // a message. A missing key makes getInt throw into the catch block.
                if(new JSONTokener(receivedText).nextValue() instanceof JSONObject)
                {
                    JSONObject jsonObject = new JSONObject(receivedText);
                    int news = jsonObject.getInt("news");
                    int rte = jsonObject.getInt("rte");
                    int rts = jsonObject.getInt("rts");
                    // Only the value 1 checks a box; any other number leaves it unchecked.
                    emailChk.setChecked(rte == 1);
                    newsChk.setChecked(news == 1);
                    smsChk.setChecked(rts == 1);
                }
                // Returns so that the status handling below runs only for toggle replies.
                return;
            }

            // Unlocks the row whose tag came back, before the reply body is read.
            if(requestName.equals("1"))
            {
                emailLoading.setVisibility(View.GONE);
                emailBtn.setClickable(true);
            }
            else if(requestName.equals("2"))
            {
                newsLoading.setVisibility(View.GONE);
                newsBtn.setClickable(true);
            }
            else if(requestName.equals("3"))
            {
                smsLoading.setVisibility(View.GONE);
                smsBtn.setClickable(true);
            }

            // A toggle reply must be an object with a "status" string; otherwise the catch block
            // reverts the row.
            JSONObject jsonObject = new JSONObject(receivedText);
            final String status = jsonObject.getString("status");
            // On "ok" the optimistic flip stays and the server's msg is shown. A status other than
            // "ok" or "error" leaves the box as flipped and shows nothing.
            if(status.equals("ok"))
            {
                Toast.makeText(this, jsonObject.getString("msg") , Toast.LENGTH_SHORT).show();
            }
            else if(status.equals("error"))
            {
                // Undoes the flip made before sending. For example, checking SMS and getting
                // "error" on tag "3" unchecks it again.
                if(requestName.equals("1"))
                {
                    emailChk.setChecked(!emailChk.isChecked());
                }
                else if(requestName.equals("2"))
                {
                    newsChk.setChecked(!newsChk.isChecked());
                }
                else if(requestName.equals("3"))
                {
                    smsChk.setChecked(!smsChk.isChecked());
                }

                Toast.makeText(this, jsonObject.getString("msg") , Toast.LENGTH_SHORT).show();
            }
        }
        catch (JSONException e)
        {
            // A reply that cannot be parsed unlocks the matching row and, for toggles, flips its
            // box back. For "getsettings" it only unlocks the controls, leaving the boxes as they
            // were.
            if(requestName.equals("1"))
            {
                emailLoading.setVisibility(View.GONE);
                emailBtn.setClickable(true);
                emailChk.setChecked(!emailChk.isChecked());
            }
            else if(requestName.equals("2"))
            {
                newsLoading.setVisibility(View.GONE);
                newsBtn.setClickable(true);
                newsChk.setChecked(!newsChk.isChecked());
            }
            else if(requestName.equals("3"))
            {
                smsLoading.setVisibility(View.GONE);
                smsBtn.setClickable(true);
                smsChk.setChecked(!smsChk.isChecked());
            }
            else if(requestName.equals("getsettings"))
            {
                emailLoading.setVisibility(View.GONE);
                newsLoading.setVisibility(View.GONE);
                smsLoading.setVisibility(View.GONE);
                emailBtn.setClickable(true);
                newsBtn.setClickable(true);
                smsBtn.setClickable(true);
            }
            // The same server-error message is shown for every tag.
            Toast.makeText(this, getString(R.string.server_error_responding), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Without a response, every case is handled like a parse failure: the row is unlocked, any
     * toggle is reverted, and the message asks the user to check the connection.
     */
    @Override
    public void getNullHttpResponse(String requestName) {
        if(requestName.equals("getsettings"))
        {
            emailLoading.setVisibility(View.GONE);
            newsLoading.setVisibility(View.GONE);
            smsLoading.setVisibility(View.GONE);
            emailBtn.setClickable(true);
            newsBtn.setClickable(true);
            smsBtn.setClickable(true);
        }

        else if(requestName.equals("1"))
        {
            emailLoading.setVisibility(View.GONE);
            emailBtn.setClickable(true);
            emailChk.setChecked(!emailChk.isChecked());
        }
        else if(requestName.equals("2"))
        {
            newsLoading.setVisibility(View.GONE);
            newsBtn.setClickable(true);
            newsChk.setChecked(!newsChk.isChecked());
        }
        else if(requestName.equals("3"))
        {
            smsLoading.setVisibility(View.GONE);
            smsBtn.setClickable(true);
            smsChk.setChecked(!smsChk.isChecked());
        }
        Toast.makeText(this, getString(R.string.check_internet_access), Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Rebuilding the activity runs onCreate again, which reapplies the language, reloads the
     * settings and updates the language label.
     */
    @Override
    public void langSelected(String langTag) {
        recreate();
    }
}
