/*
 * Shows the stored credit and its history, and runs a three-step credit purchase. getSkuPremume
 * asks the server for a payload for the chosen SKU, the "getpayload" reply launches the market
 * purchase flow with it, and onIabPurchaseFinished keeps the paid purchase and has increaseCredit
 * report SKU, payload and token. getHttpResponse routes replies by request tag, and
 * getNullHttpResponse offers a retry when the report gets no reply. selectedSku and paidPurchase
 * carry state between these steps, and showProgress keeps the buy button disabled while a request
 * runs or a paid purchase is unreported.
 */
package com.obnolix.passenger;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.farsitel.bazaar.iab.IabHelper;
import com.farsitel.bazaar.iab.IabResult;
import com.farsitel.bazaar.iab.Purchase;
import com.obnolix.passenger.DataUtils.Passenger;
import com.obnolix.passenger.custom.BazaarPurchaseDialog;
import com.obnolix.passenger.fragments.CreditHistoryFragment;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * The passenger's credit, its history, and buying credit through the market. A purchase takes a
 * payload from the server first, then goes through the market, then the paid purchase is reported
 * so the server adds the credit. Opened with "difference" (the credit still missing for the trip),
 * it says how much is missing and offers the packages at once.
 */
public class FinanceActivity extends AppCompatActivity implements HttpHandler.HttpResponseInterface,
        BazaarPurchaseDialog.BazaarCreditSelected, IabHelper.OnIabPurchaseFinishedListener {

    /**
     * Request code handed to launchPurchaseFlow with each purchase.
     */
    static final int RC_PURCHASE = 10001;

    TextView creditTxt;
    TextView differenceTxt;
    Button buyCreditBtn;
    ProgressBar purchaseProgress;
    LinearLayout parentContent;
    HttpHandler httpHandler;
    IabHelper iabHelper;
    /**
     * The SKU being bought, from the package picked until the server has added its credit.
     */
    String selectedSku;
    /**
     * The paid purchase being reported, kept so a failed report can be sent again.
     */
    Purchase paidPurchase;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((ObnolixApplication) getApplication()).changeLanguage(this);
        // setContentView comes after changeLanguage, so the layout's texts resolve under the
        // stored locale.
        setContentView(R.layout.finance);

        creditTxt = (TextView) findViewById(R.id.creditTxt);
        differenceTxt = (TextView) findViewById(R.id.differenceTxt);
        buyCreditBtn = (Button) findViewById(R.id.buyCreditBtn);
        purchaseProgress = (ProgressBar) findViewById(R.id.purchaseProgress);
        parentContent = (LinearLayout) findViewById(R.id.parentContent);
        httpHandler = new HttpHandler(this, this);
        iabHelper = new IabHelper(this);

        // Shows the last stored credit, "0" when none is stored; a successful report below updates
        // it.
        setCredit(SharedPreferencesManager.read("credit", "0"));

        // Buying is offered only where the version check enabled the market.
        boolean showMarket = SharedPreferencesManager.read("show_bazar_market", false);
        buyCreditBtn.setVisibility(showMarket ? View.VISIBLE : View.GONE);

        // On recreation the fragment manager restores the history fragment itself, so adding it
        // again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.creditHistoryContainer, new CreditHistoryFragment())
                    .commit();
        }

        ObnolixApplication app = (ObnolixApplication) getApplication();
        try {
            // Needs setContentView done, since a null root makes it look views up in this
            // activity; a JSON error is only printed.
            app.changeView(this, null);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String difference = getIntent().getStringExtra("difference");
        if (difference != null) {
            differenceTxt.setText(getString(R.string.credit_difference_str, difference));
            differenceTxt.setVisibility(View.VISIBLE);
            // The packages open by themselves only on first creation, so a rotation does not open
            // the dialog again.
            if (showMarket && savedInstanceState == null)
                buyCredit(buyCreditBtn);
        }
    }

    /**
     * credit is the text the server gave ("credit" pref). A debt shows as "12,500-" like in the
     * drawer.
     */
    void setCredit(String credit) {
        try {
            int value = Integer.parseInt(credit);
            // For credit "-12500", value is -12500 and its absolute value is formatted as "12,500"
            // with the default locale's grouping, then "- " comes before the currency word.
            String output = String.format("%,d", Math.abs(value));
            creditTxt.setText(getString(R.string.your_credi) + " " + output + (value < 0 ? "- " : " ") + getString(R.string.toman_str));
        } catch (NumberFormatException e) {
            // Text that isn't an int, such as "12.5" or null, is shown as it is.
            creditTxt.setText(getString(R.string.your_credi) + " " + credit + " " + getString(R.string.toman_str));
        }
    }

    public void buyCredit(View view) {
        new BazaarPurchaseDialog(this, this).show();
    }

    @Override
    public void getSkuPremume(String sku, String count) {
        // Kept for two later steps: launching the purchase once the payload arrives and reporting
        // it in increaseCredit.
        selectedSku = sku;
        showProgress(true);
        RequestBody requestBody = new MultipartBuilder()
                .type(MultipartBuilder.FORM)
                .addFormDataPart("tel", SharedPreferencesManager.readTel())
                .addFormDataPart("password", SharedPreferencesManager.readPass())
                .addFormDataPart("sku", sku)
                .build();
        // The tag "getpayload" is how getHttpResponse and getNullHttpResponse tell this reply
        // apart.
        httpHandler.sendRequest("getpayload", ConstantsURL.getMarketPayload, requestBody);
    }

    @Override
    public void onIabPurchaseFinished(IabResult result, Purchase info) {
        // A cancelled or failed market purchase ends the flow here; nothing is reported, and
        // paidPurchase keeps its earlier value.
        if (result.isFailure()) {
            showProgress(false);
            Toast.makeText(this, getString(R.string.purchase_not_done_str), Toast.LENGTH_LONG).show();
            return;
        }
        // Set before reporting, so the report can be resent from paidPurchase and the buy button
        // stays disabled until it is cleared.
        paidPurchase = info;
        increaseCredit();
    }

    void increaseCredit() {
        showProgress(true);
        RequestBody requestBody = new MultipartBuilder()
                .type(MultipartBuilder.FORM)
                .addFormDataPart("tel", SharedPreferencesManager.readTel())
                .addFormDataPart("password", SharedPreferencesManager.readPass())
                .addFormDataPart("sku", selectedSku)
                .addFormDataPart("payload", paidPurchase.getDeveloperPayload())
                .addFormDataPart("token", paidPurchase.getToken())
                .build();
        // Sends the purchase's developer payload and token with the SKU; the same fields go again
        // on every retry.
        httpHandler.sendRequest("increasecredit", ConstantsURL.increaseCredit, requestBody);
    }

    void showProgress(boolean show) {
        purchaseProgress.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        // No new purchase while a paid one still waits to be reported.
        buyCreditBtn.setEnabled(!show && paidPurchase == null);
    }

    @Override
    public void getHttpResponse(String requestAction, String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            if (requestAction.equals("getpayload")) {
                if (jsonObject.getString("status").equals("ok")) {
                    // The progress stays shown; the market's result comes back through
                    // onIabPurchaseFinished, since this activity is the listener.
                    iabHelper.launchPurchaseFlow(this, selectedSku, RC_PURCHASE, this, jsonObject.getString("payload"));
                } else {
                    showProgress(false);
                    Toast.makeText(this, jsonObject.getString("msg"), Toast.LENGTH_LONG).show();
                }
            } else if (requestAction.equals("increasecredit")) {
                showProgress(false);
                // Any parsed reply ends the report, whether or not the server added the credit, so
                // no retry follows it.
                paidPurchase = null;
                if (jsonObject.getString("status").equals("ok")) {
                    int credit = jsonObject.getInt("credit");
                    // The new credit goes to the preference, the shared passenger object and the
                    // label, so other screens read the same value.
                    SharedPreferencesManager.write("credit", credit + "");
                    Passenger.TPassenger.credit = credit;
                    setCredit(credit + "");
                    differenceTxt.setVisibility(View.GONE);
                    // A new fragment loads the history again, now with this purchase.
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.creditHistoryContainer, new CreditHistoryFragment())
                            .commit();
                    // Tells the calling screen the credit went up; when the server refuses, the
                    // caller gets the default RESULT_CANCELED.
                    setResult(RESULT_OK);
                }
                Toast.makeText(this, jsonObject.getString("msg"), Toast.LENGTH_LONG).show();
            }
        } catch (JSONException e) {
            // A reply that isn't JSON or lacks a key lands here for either step.
            showProgress(false);
            Toast.makeText(this, getString(R.string.server_error_responding), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    @Override
    public void getNullHttpResponse(String requestAction) {
        showProgress(false);
        // A missing reply to getpayload costs nothing, as no purchase was made yet; only the
        // report needs a retry.
        if (requestAction.equals("increasecredit")) {
            // The purchase is paid: the report is offered again until it reaches the server, which
            // adds the credit once per payload.
            Snackbar snackbar = Snackbar.make(parentContent, getString(R.string.check_internet_access), Snackbar.LENGTH_INDEFINITE);
            snackbar.setAction(getString(R.string.retry), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Resends from paidPurchase and selectedSku, which a null reply leaves
                    // unchanged.
                    increaseCredit();
                }
            });
            snackbar.setActionTextColor(Color.YELLOW);
            snackbar.show();
        } else {
            Toast.makeText(this, getString(R.string.check_internet_access), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the context so the default font set up in the application applies to this screen's
        // views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
