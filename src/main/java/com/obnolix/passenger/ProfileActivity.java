/*
 * Shows the signed-in passenger's profile and sends edits to the server. onCreate fills the static
 * Passenger.TPassenger fields from userPref only where they are still null, then copies them into
 * the form. changeInfo locks the form and posts the edited fields with the stored tel and
 * password. Only an "ok" reply copies the trimmed fields into TPassenger and userPref, and every
 * reply path unlocks the form.
 */
package com.obnolix.passenger;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.Toast;

import com.adjust.sdk.Adjust;
import com.obnolix.passenger.DataUtils.FontFitTextView;
import com.obnolix.passenger.DataUtils.Passenger;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class ProfileActivity extends AppCompatActivity implements HttpHandler.HttpResponseInterface {
    HttpHandler httpHandler;
    ProgressBar progressBar;
    RadioButton ladyButton;
    RadioButton manButton;
    EditText nameTxt;
    EditText lnameTxt;
    EditText emailTxt;
    FontFitTextView mobileTxt;
    /**
     * Preferences file userPref, opened by the same name in the other activities; holds the login
     * under USERNAME and PASSWORDUSER plus the cached profile fields and isLady.
     */
    SharedPreferences userPref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //change language
        ((ObnolixApplication) getApplication()).changeLanguage(this);
        setContentView(R.layout.profile);

        userPref = getSharedPreferences("userPref", Context.MODE_PRIVATE);

        mobileTxt = findViewById(R.id.mobileTxt);
        nameTxt = findViewById(R.id.nameTxt);
        lnameTxt = findViewById(R.id.lnameTxt);
        emailTxt = findViewById(R.id.emailTxt);

        ladyButton = findViewById(R.id.ladyButton);
        manButton = findViewById(R.id.manButton);

        // Values already in TPassenger win over stored ones; each missing key falls back to "", so
        // the form shows an empty field instead of null.
        if (Passenger.TPassenger.tel == null) {
            Passenger.TPassenger.tel = userPref.getString("USERNAME", "");
        }
        if (Passenger.TPassenger.fName == null) {
            Passenger.TPassenger.fName = userPref.getString("fname", "");
        }
        if (Passenger.TPassenger.lName == null) {
            Passenger.TPassenger.lName = userPref.getString("lname", "");
        }
        if (Passenger.TPassenger.email == null) {
            Passenger.TPassenger.email = userPref.getString("email", "");
        }
        // Gender is not kept in TPassenger here; it is read from preferences every time and
        // defaults to the lady button when isLady was never saved.
        if (userPref.getBoolean("isLady", true)) {
            ladyButton.setChecked(true);
        } else {
            manButton.setChecked(true);
        }
        mobileTxt.setText(Passenger.TPassenger.tel);
        nameTxt.setText(Passenger.TPassenger.fName);
        lnameTxt.setText(Passenger.TPassenger.lName);
        emailTxt.setText(Passenger.TPassenger.email);
        httpHandler = new HttpHandler(this, this);
        progressBar = this.findViewById(R.id.progressBar);
        progressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor("#7c0276"), PorterDuff.Mode.SRC_IN);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Takes a View so it can serve as a layout click handler. Input is disabled first so the
     * fields cannot change while the request runs.
     */
    public void changeInfo(View v) {
        clickableEverything(false);
        SharedPreferences userPref = getSharedPreferences("userPref",
                Context.MODE_PRIVATE);
        String tel = userPref.getString("USERNAME", null);
        String pass = userPref.getString("PASSWORDUSER", null);
        // Each text field is trimmed, so "  Ann " is sent as "Ann"; gen is "1" when the lady
        // button is checked and "0" otherwise, matching the isLady flag saved on success.
        RequestBody requestBody = new MultipartBuilder().type(MultipartBuilder.FORM).addFormDataPart("tel",
                tel).addFormDataPart("password", pass).addFormDataPart("lname", lnameTxt.getText().toString().trim()
        ).addFormDataPart("fname", nameTxt.getText().toString().trim()).addFormDataPart("email", emailTxt.getText().toString().trim()
        ).addFormDataPart("gen", ladyButton.isChecked() ? "1" : "0").build();
        httpHandler.sendRequest("updateProfile", ConstantsURL.dingEditProfileURL, requestBody);
    }

    /**
     * false disables the text fields and both radio buttons and shows the spinner; true undoes all
     * of it.
     */
    void clickableEverything(boolean clickable) {
        nameTxt.setEnabled(clickable);
        lnameTxt.setEnabled(clickable);
        emailTxt.setEnabled(clickable);
        progressBar.setVisibility(clickable ? View.INVISIBLE : View.VISIBLE);
        ladyButton.setClickable(clickable);
        manButton.setClickable(clickable);
    }

    /**
     * Only updateProfile is sent from here, so requestName is not checked. A body that is not a
     * JSON object, or lacks status or msg, goes to the catch.
     */
    @Override
    public void getHttpResponse(String requestName, String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.getString("status").equals("ok")) {
                Passenger.TPassenger.lName = lnameTxt.getText().toString().trim();
                Passenger.TPassenger.fName = nameTxt.getText().toString().trim();
                Passenger.TPassenger.email = emailTxt.getText().toString().trim();
                // commit writes synchronously, so the values are stored before the toast shows.
                SharedPreferences.Editor tokenEditor = userPref.edit();
                tokenEditor.putString("fname", Passenger.TPassenger.fName).putString("lname", Passenger.TPassenger.lName)
                        .putBoolean("isLady", ladyButton.isChecked()).putString("email", Passenger.TPassenger.email).commit();
                Toast.makeText(this, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
            }
            clickableEverything(true);
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(this, getString(R.string.server_error_responding), Toast.LENGTH_SHORT).show();
            clickableEverything(true);
        }
    }

    @Override
    public void getNullHttpResponse(String requestName) {
        // Nothing is stored; the form is unlocked with its edits kept so the user can try again.
        Toast.makeText(this, getString(R.string.check_internet_access), Toast.LENGTH_SHORT).show();
        clickableEverything(true);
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
