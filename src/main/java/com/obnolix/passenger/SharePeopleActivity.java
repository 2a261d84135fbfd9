/*
 * Shows a code passed in the "code" intent extra and offers two actions on it. shareToFriends
 * builds a multi-line text message from string resources with the code embedded and opens the
 * system share chooser. copyCode puts the code on the clipboard, using the legacy text clipboard
 * below API 11 and ClipData from then on. The activity applies the app language before inflating
 * its layout and wraps its context for Calligraphy fonts.
 */
package com.obnolix.passenger;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONException;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class SharePeopleActivity extends AppCompatActivity {

    TextView codeTxt;
    String code;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ObnolixApplication obnolixApplication = (ObnolixApplication) this.getApplication();
        obnolixApplication.changeLanguage(this);
        setContentView(R.layout.share_code_activity);
        codeTxt = findViewById(R.id.codeTxt);
        // The same field feeds the label, the share text and the clipboard copy.
        code = getIntent().getStringExtra("code");
        codeTxt.setText(code);


        try {
            obnolixApplication.changeView(SharePeopleActivity.this, null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    public void shareToFriends(View view)
    {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        // The text is send_cod_1, a space, the code, a space, then send_cod_2. Parts 3 to 5 each
        // follow break_str, and the code comes directly after send_cod_5 with no space between
        // them.
        sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, getResources().getString(R.string.send_cod_1) + " " +
                code + " " + getResources().getString(R.string.send_cod_2) + getResources().getString(R.string.break_str) +
                getResources().getString(R.string.send_cod_3) + getResources().getString(R.string.break_str) +
                getResources().getString(R.string.send_cod_4) + getResources().getString(R.string.break_str) +
                getResources().getString(R.string.send_cod_5) + code);
        // If no app can handle the share intent, the exception is caught and nothing is shown to
        // the user.
        try {
            startActivity(Intent.createChooser(sendIntent, "Send OBNOLIX..."));
        } catch (ActivityNotFoundException ex) {
        }
    }
    public void copyCode(View view)
    {
        // Before API 11 only the android.text ClipboardManager with setText exists. Later levels
        // use the content ClipboardManager with a plain-text ClipData, labelled "Text Label".
        if (Build.VERSION.SDK_INT < 11) {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(code);
            Toast.makeText(getApplicationContext(), "Copied to Clipboard!", Toast.LENGTH_SHORT).show();
        } else {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("Text Label", code);
            clipboard.setPrimaryClip(clip);
            Toast.makeText(getApplicationContext(), "Copied to Clipboard!", Toast.LENGTH_SHORT).show();
        }
    }
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

}
