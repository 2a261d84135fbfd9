/*
 * Collects a mobile number, asks the server for a code and, on success, passes the returned tel to
 * VerificationActivity. getCode checks the input, makes the button unclickable, shows the progress
 * bar and calls tryToGetCode. Both response callbacks undo that state on every failure, so the
 * button's clickable flag also marks whether a request is pending, and the keyboard Done listener
 * checks it. A language dialog can be opened, and langSelected reloads the visible texts.
 * RECEIVE_SMS permission is requested at start.
 */
package com.obnolix.passenger;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obnolix.passenger.custom.SelectLangDialog;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class Login extends AppCompatActivity implements HttpHandler.HttpResponseInterface, SelectLangDialog.SelectLangInterface {

    private EditText mobileEt;
    private Button getCodeBtn;
    /**
     * Created when the field is initialised, with this activity as both context and callback.
     */
    HttpHandler httpHandler = new HttpHandler(this, this);
    ProgressBar progressBar;
    TextView lawTxt,changeLangTitleTxt,selctedLangTxt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((ObnolixApplication)getApplication()).changeLanguage(this);
        setContentView(R.layout.login);
        changeLangTitleTxt=findViewById(R.id.changeLangTitleTxt);
        selctedLangTxt=findViewById(R.id.selctedLangTxt);
        progressBar = findViewById(R.id.progressBar);
        // Tints the indeterminate spinner with a fixed color using SRC_IN.
        progressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor("#7c0276"), PorterDuff.Mode.SRC_IN);
        mobileEt = findViewById(R.id.mobileEt);
        getCodeBtn = findViewById(R.id.getCodeBtn);
        lawTxt = findViewById(R.id.lawTxt);
        // LinkMovementMethod makes links inside the terms text tappable.
        lawTxt.setMovementMethod(LinkMovementMethod.getInstance());
        mobileEt.setOnEditorActionListener(new DoneOnEditorActionListener());
        // Request code 1000; no permission result callback is overridden in this class.
        requestPermissions(Manifest.permission.RECEIVE_SMS,1000);
        ObnolixApplication app = (ObnolixApplication) getApplication();
        try {
            app.changeView(this, null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        selctedLangTxt.setText(app.getSelectedLangName());
    }

    private void requestPermissions(String permission, int requestCode) {
        // Runtime permission checks exist only from API 23 (M); on older versions nothing is asked
        // here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int hasPermission = ContextCompat.checkSelfPermission(this, permission);
            if (hasPermission != PackageManager.PERMISSION_GRANTED) {
                // If the system reports that a rationale should be shown, for example after an
                // earlier refusal, the request is skipped.
                boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
                if (!showRationale) {
                    ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
                }
            }
        }
    }

    public void selectLang(View view){
        SelectLangDialog dialog=new SelectLangDialog(this,this);
        dialog.show();
    }

    public void getCode(View view) {
        // Blank or whitespace-only input gets an inline error and focus; otherwise the untrimmed
        // text is sent.
        if (mobileEt.getText().toString().trim().equals("")) {
            mobileEt.requestFocus();
            mobileEt.setError(getString(R.string.no_enter_mobile));
            return;
        }
        // The button stays unclickable until a failure path restores it; on success the activity
        // finishes instead.
        view.setClickable(false);
        progressBar.setVisibility(View.VISIBLE);
        httpHandler.tryToGetCode(mobileEt.getText().toString());
    }

    @Override
    public void getHttpResponse(String request, String response) {
        try {
            // Replies under any other tag are ignored, leaving the button unclickable and the
            // progress bar showing.
            if (request.equals("getkey")) {
                JSONObject jsonObject = new JSONObject(response);
                if (jsonObject.getString("status").equals("ok")) {
                    Toast.makeText(this, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(this, VerificationActivity.class);
                    // The tel passed on comes from the server reply, not from the text field.
                    intent.putExtra("tel", jsonObject.getString("tel"));
                    startActivity(intent);
                    // finish removes the login screen, so going back from verification does not
                    // return to it.
                    finish();
                } else {
                    getCodeBtn.setClickable(true);
                    progressBar.setVisibility(View.INVISIBLE);
                    Toast.makeText(this, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                }
            }
        } catch (JSONException e) {
            // Reached on malformed JSON or a missing status, msg or tel key. The same reset as the
            // error branch lets the user try again.
            getCodeBtn.setClickable(true);
            progressBar.setVisibility(View.INVISIBLE);
            Toast.makeText(this, getString(R.string.server_error_responding), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    @Override
    public void getNullHttpResponse(String error) {
        // No response at all: restore the button and spinner and ask the user to check
        // connectivity.
        getCodeBtn.setClickable(true);
        progressBar.setVisibility(View.INVISIBLE);
        Toast.makeText(this, getString(R.string.check_internet_access), Toast.LENGTH_LONG).show();
    }

    /**
     * The keyboard's Done action hides the keyboard and behaves like tapping the get-code button,
     * which is not clickable while a code request is pending.
     */
    class DoneOnEditorActionListener implements TextView.OnEditorActionListener {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Other editor actions return false so the default handling still runs.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                InputMethodManager inputManager = (InputMethodManager)
                        v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                // Skipped while a request is pending, since getCode would otherwise send a second
                // one.
                if (getCodeBtn.isClickable()) getCode(getCodeBtn);
                return true;
            }
            return false;
        }
    }

    @Override
    public void langSelected(String lang){
        selctedLangTxt.setText(lang);
        // The hint, button label and title are re-read from resources; the language label shows
        // the name the dialog passed in.
        TextInputLayout txtLayout=findViewById(R.id.txtLayout);
        txtLayout.setHint(getString(R.string.no_enter_mobile));
        getCodeBtn.setText(getString(R.string.get_code_str));
        changeLangTitleTxt.setText(getString(R.string.lan_str));
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply its fonts to this screen's views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
