/*
 * Collects the new passenger's first name, last name, email and referral code, and registers them
 * with the phone number and verification code from the launching intent. doSignup requires
 * non-blank names, locks the button and posts an addNewPassenger form. On an "ok" reply the
 * returned phone and password are stored in SharedPreferencesManager, SplashActivity starts and
 * this screen finishes. Any other reply, a parse failure or a missing response unlocks the button
 * and shows a message.
 */
package com.obnolix.passenger;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class SignUp extends AppCompatActivity implements HttpHandler.HttpResponseInterface
{
    EditText fNameEt,lNameEt,emailEt,refEt;
    Button signupBtn;
    ProgressBar progressBar;
    HttpHandler httpHandler;
    String tel ,verify_code;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ObnolixApplication obnolixApplication = (ObnolixApplication) this.getApplication();
        obnolixApplication.changeLanguage(this);
        setContentView(R.layout.sign_up);

        httpHandler = new HttpHandler(this , this) ;
        fNameEt = findViewById(R.id.fNameEt);
        lNameEt = findViewById(R.id.lNameEt);
        emailEt = findViewById(R.id.emailEt);
        refEt = findViewById(R.id.refEt);
        signupBtn = findViewById(R.id.signupBtn);
        progressBar = findViewById(R.id.progressBar);
        // Tints the indeterminate spinner drawable a fixed grey.
        progressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor("#616161"), PorterDuff.Mode.SRC_IN);
        // getExtras() returns null when the intent carries no extras, so the launcher must supply
        // "tel" and "verify_code" or this line throws.
        tel = getIntent().getExtras().getString("tel");
        verify_code = getIntent().getExtras().getString("verify_code");

        try {
            obnolixApplication.changeView(SignUp.this, null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void doSignup(View view)
    {
        // The first blank field gets focus and an error, so only one error is shown per tap. Email
        // and referral are optional and are sent trimmed, even when empty.
        if(fNameEt.getText().toString().trim().equals(""))
        {
            fNameEt.requestFocus();
            fNameEt.setError(getString(R.string.enter_fname));
            return;
        }
        if(lNameEt.getText().toString().trim().equals(""))
        {
            lNameEt.requestFocus();
            lNameEt.setError(getString(R.string.enter_lname));
            return;
        }

        // The button stays unclickable until one of the callbacks runs, which stops duplicate
        // submissions.
        progressBar.setVisibility(View.VISIBLE);
        signupBtn.setClickable(false);
        final RequestBody formBody = new MultipartBuilder()
                .type(MultipartBuilder.FORM)
                .addFormDataPart("tel",tel)
                .addFormDataPart("f_name",fNameEt.getText().toString().trim())
                .addFormDataPart("l_name",lNameEt.getText().toString().trim())
                .addFormDataPart("ref",refEt.getText().toString().trim())
                .addFormDataPart("email",emailEt.getText().toString().trim())
                .addFormDataPart("verify_code",verify_code)
                .addFormDataPart("action" , "addNewPassenger")
                .build();
        httpHandler.sendRequest("signup" , ConstantsURL.addNewPassenger, formBody);
    }
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void getHttpResponse(String requestName, String receivedText) {

        try {
            JSONObject jsonObject = new JSONObject(receivedText);
            // Only the exact status "ok" counts as success; any other status shows the server's
            // msg, and a missing msg drops into the catch block.
            if(jsonObject.getString("status").equals("ok"))
            {
                // These become the stored credentials that readTel and readPass hand to later
                // requests, such as those in SettingPassengerActivity.
                String tel = jsonObject.getString("tel");
                String pass = jsonObject.getString("pass");
                SharedPreferencesManager.writeTel(tel);
                SharedPreferencesManager.writePass(pass);
                // Finishing removes sign-up from the back stack, so back from the splash screen
                // does not return here.
                startActivity(new Intent(SignUp.this,SplashActivity.class));
                finish();
            }
            else
            {
                Toast.makeText(SignUp.this, jsonObject.getString("msg"), Toast.LENGTH_LONG).show();
            }
            // Runs on both branches, unlocking the form even when the activity is already
            // finishing.
            progressBar.setVisibility(View.INVISIBLE);
            signupBtn.setClickable(true);
        } catch (JSONException e) {
            progressBar.setVisibility(View.INVISIBLE);
            signupBtn.setClickable(true);
            Toast.makeText(SignUp.this, getString(R.string.server_error_responding), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }

    }

    /**
     * Any missing response unlocks the form and asks the user to check the connection.
     */
    @Override
    public void getNullHttpResponse(String response) {
        progressBar.setVisibility(View.INVISIBLE);
        signupBtn.setClickable(true);
        Toast.makeText(SignUp.this, getString(R.string.check_internet_access), Toast.LENGTH_LONG).show();
    }
}
