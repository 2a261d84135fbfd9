/*
 * Shows the passenger's profile and sends edits to the server. onCreate fills any null fields of
 * the shared Passenger.TPassenger from SharedPreferencesManager and copies them into the form.
 * changeInfo locks the form and posts a multipart form through HttpHandler. The reply comes back
 * in getHttpResponse or getNullHttpResponse, which show a toast and unlock the form. Only an "ok"
 * status copies the edited text into Passenger.TPassenger and preferences, so a failed save leaves
 * both unchanged.
 */
package com.obnolix.passenger;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.obnolix.passenger.DataUtils.Passenger;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class PassengerProfileActivity extends AppCompatActivity implements HttpHandler.HttpResponseInterface {

    /**
     * View references bound in onCreate; every method below assumes onCreate has run.
     */
    TextView mobileTxt;
    EditText nameTxt, lnameTxt, emailTxt;
    RadioButton ladyButton, manButton;
    HttpHandler httpHandler;
    ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((ObnolixApplication) getApplication()).changeLanguage(this);
        setContentView(R.layout.profile);
        mobileTxt = findViewById(R.id.mobileTxt);
        nameTxt = findViewById(R.id.nameTxt);
        lnameTxt = findViewById(R.id.lnameTxt);
        emailTxt = findViewById(R.id.emailTxt);

        ladyButton = findViewById(R.id.ladyButton);
        manButton = findViewById(R.id.manButton);

        // Each field is read from preferences only when it is null, so an empty string already
        // held in TPassenger is kept and not read again.
        if(Passenger.TPassenger.tel == null)
            Passenger.TPassenger.tel = SharedPreferencesManager.readTel();
        if(Passenger.TPassenger.fName == null)
            Passenger.TPassenger.fName = SharedPreferencesManager.read("fname", "");
        if(Passenger.TPassenger.lName == null)
            Passenger.TPassenger.lName = SharedPreferencesManager.read("lname", "");
        if(Passenger.TPassenger.email == null)
            Passenger.TPassenger.email = SharedPreferencesManager.read("email", "");

        // The stored flag defaults to true, so with nothing saved the lady button starts checked.
        if(SharedPreferencesManager.read("isLady", true))
            ladyButton.setChecked(true);
        else
            manButton.setChecked(true);

        mobileTxt.setText(Passenger.TPassenger.tel);
        nameTxt.setText(Passenger.TPassenger.fName);
        lnameTxt.setText(Passenger.TPassenger.lName);
        emailTxt.setText(Passenger.TPassenger.email);

        // Passing this activity as the second argument is what routes replies to getHttpResponse
        // and getNullHttpResponse below.
        httpHandler = new HttpHandler(this, this);

        progressBar = findViewById(R.id.progressBar);
        progressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor("#7c0276"), PorterDuff.Mode.SRC_IN);
        ObnolixApplication application = (ObnolixApplication)getApplication();
        // A JSONException here is only printed, and the activity stays open.
        try {
            application.changeView(this, null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Bound as a click handler; the tapped view is unused. Tel and password come from preferences
     * rather than the form, so the mobile number cannot be changed from this screen.
     */
    public void changeInfo(View v)
    {
        String lName, fName, email, gender;
        // Locks input before the request so the form cannot change while it is in flight; both
        // response callbacks unlock it again.
        clickableEverything(false);
        final String TAG_ACTION = "action";
        final String ACTION = "editprofile";
        final String TAG_TEL = "tel";
        String tel = SharedPreferencesManager.readTel();

        final String TAG_PASS = "password";
        String password = SharedPreferencesManager.readPass();

        String TAG_L_NAME = "l_name";
        lName = lnameTxt.getText().toString().trim();
        String TAG_F_NAME = "f_name";
        fName = nameTxt.getText().toString().trim();
        String TAG_EMAIL = "email";
        email = emailTxt.getText().toString().trim();
        String TAG_GENDER = "gender";
        // Gender is sent as "1" when lady is checked and "0" otherwise. For example, with
        // manButton checked the form carries gender=0, and a successful reply stores isLady=false.
        gender = ladyButton.isChecked() ? "1" : "0";

        RequestBody body = new MultipartBuilder()
                .type(MultipartBuilder.FORM)
                .addFormDataPart(TAG_TEL, tel)
                .addFormDataPart(TAG_PASS, password)
                .addFormDataPart(TAG_L_NAME, lName)
                .addFormDataPart(TAG_F_NAME, fName)
                .addFormDataPart(TAG_EMAIL, email)
                .addFormDataPart(TAG_GENDER, gender)
                .addFormDataPart(TAG_ACTION, ACTION)
                .build();

        // The callbacks receive "updateProfile" as requestName, but neither one checks it.
        httpHandler.sendRequest("updateProfile", ConstantsURL.editProfile, body);
    }

    /**
     * Passing false shows the progress bar and turns off clicks on the inputs; passing true hides
     * the bar and turns clicks back on.
     */
    void clickableEverything(boolean clickable)
    {
        nameTxt.setClickable(clickable);
        lnameTxt.setClickable(clickable);
        emailTxt.setClickable(clickable);
        progressBar.setVisibility(clickable ? View.INVISIBLE : View.VISIBLE);
        ladyButton.setClickable(clickable);
        manButton.setClickable(clickable);
    }

    @Override
    public void getHttpResponse(String requestName, String response) {
        try {
            // Expects a JSON object with "status" and "msg"; a body that is not JSON or lacks
            // either key throws into the catch below.
            JSONObject jsonObject = new JSONObject(response);
            if(jsonObject.getString("status").equals("ok"))
            {
                // The values are read from the fields again when the reply arrives, not taken from
                // the request that was sent.
                Passenger.TPassenger.lName = lnameTxt.getText().toString().trim();
                Passenger.TPassenger.fName = nameTxt.getText().toString().trim();
                Passenger.TPassenger.email = emailTxt.getText().toString().trim();

                SharedPreferencesManager.write("fname", Passenger.TPassenger.fName);
                SharedPreferencesManager.write("lname", Passenger.TPassenger.lName);
                SharedPreferencesManager.write("isLady", ladyButton.isChecked());
                SharedPreferencesManager.write("email", Passenger.TPassenger.email);

                Toast.makeText(this, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
            }
            else
            {
                // The server's msg is shown on failure as well as on success.
                Toast.makeText(this, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
            }
            clickableEverything(true);

        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(this, getString(R.string.server_error_responding), Toast.LENGTH_SHORT).show();
            // Needed because the unlock at the end of the try is skipped when parsing throws.
            clickableEverything(true);
        }
    }

    @Override
    public void getNullHttpResponse(String requestName) {
        // Runs when the request produced no response, so the form is unlocked here too.
        Toast.makeText(this, getString(R.string.check_internet_access), Toast.LENGTH_SHORT).show();
        clickableEverything(true);
    }
}
