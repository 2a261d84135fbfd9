/*
 * Shows the passenger's share code and lets it be sent to other apps or copied. The code comes
 * from the launching intent's "code" extra, falling back to Passenger.TPassenger.hash when the
 * extra is absent. onCreate stores it in the code field that both click handlers read.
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

import com.adjust.sdk.Adjust;
import com.obnolix.passenger.DataUtils.Passenger;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class ShareCodeActivity extends AppCompatActivity {

    TextView codeTxt;
    String code;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.share_code_activity);
        codeTxt = findViewById(R.id.codeTxt);
        code = getIntent().getStringExtra("code");
        if (code == null)
            code = Passenger.TPassenger.hash;
        codeTxt.setText(code);


    }

    public void shareToFriends(View v) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        // The message joins five string resources with break_str between parts and puts the code
        // in twice, after send_cod_1 and at the very end.
        send.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.send_cod_1) + " " + code + " " + getResources().getString(R.string.send_cod_2)
                + getResources().getString(R.string.break_str) + getResources().getString(R.string.send_cod_3) + getResources().getString(R.string.break_str)
                + getResources().getString(R.string.send_cod_4) + getResources().getString(R.string.break_str) + getResources().getString(R.string.send_cod_5) + code);
        // createChooser shows the system picker; if no activity can take it, the exception is
        // swallowed and the tap does nothing.
        try {
            startActivity(Intent.createChooser(send, "Send OBNOLIX..."));
        } catch (ActivityNotFoundException e) {
        }
    }

    public void copyCode(View view) {
        // Before Honeycomb only android.text.ClipboardManager with setText exists; newer versions
        // use ClipData on android.content.ClipboardManager. Both branches show the same toast.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(code);
            Toast.makeText(getApplicationContext(), "Copied to Clipboard!", Toast.LENGTH_SHORT).show();
        } else {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            // Text Label is the clip's user-visible description, not part of the copied text.
            ClipData clip = ClipData.newPlainText("Text Label", code);
            clipboard.setPrimaryClip(clip);
            Toast.makeText(getApplicationContext(), "Copied to Clipboard!", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onResume() {
        super.onResume();
        //for tracking analytic
        Adjust.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        //for tracking analytic
        Adjust.onPause();
    }
}
