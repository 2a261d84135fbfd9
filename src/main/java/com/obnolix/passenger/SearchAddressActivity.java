/*
 * Searches addresses as the user types, with input debounced. Each non-blank edit cancels the
 * pending search message and schedules a new one 1.5 seconds later. When it fires, the handler
 * re-reads the field and sends a GET with the map centre and the encoded query. Results fill the
 * adapter, and choosing one returns its latLng to the caller with RESULT_OK. Back returns
 * RESULT_CANCELED.
 */
package com.obnolix.passenger;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.obnolix.passenger.DataUtils.SearchAddressObject;
import com.obnolix.passenger.adapter.SearchAdapter;

import org.json.JSONException;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class SearchAddressActivity extends AppCompatActivity implements TextWatcher, HttpHandler.HttpResponseInterface, SearchAdapter.AddressSelectedInterface {

    EditText searchEt;

    private String mapCenter;
    HttpHandler httpHandler;

    private RecyclerView recyclerView;
    private SearchAdapter searchAdapter;

    ProgressBar progressBar;

    Handler searchHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((ObnolixApplication) getApplication()).changeLanguage(this);
        setContentView(R.layout.search_layout);

        progressBar=findViewById(R.id.progressBar);
        progressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor("#5c0157"), PorterDuff.Mode.SRC_IN);

        httpHandler=new HttpHandler(this,this);

        // Callers must start this screen with a "mapCenter" extra. It goes into the location
        // parameter exactly as given, without encoding.
        mapCenter = getIntent().getExtras().getString("mapCenter");

        searchEt = findViewById(R.id.searchEt);
        searchEt.addTextChangedListener(this);

        recyclerView = findViewById(R.id.recyclerView);

        // use a linear layout manager
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        searchAdapter = new SearchAdapter(this, this);
        recyclerView.setAdapter(searchAdapter);

        searchHandler=new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                // The field is read again when the message fires, so the search uses the latest
                // text rather than the text from the edit that scheduled it.
                if (searchEt.getText().toString().trim().length()>0) {
                    progressBar.setVisibility(View.VISIBLE);
                    // Only the query is URL-encoded. For example, "  park st " is trimmed and sent
                    // as q=park%20st.
                    String url = ConstantsURL.dingGoogleMapSearchURL + "?location=" + mapCenter + "&q=" + Uri.encode(searchEt.getText().toString().trim());
                    httpHandler.sendGetRequest("searchAddress", url);
                } else {
                    progressBar.setVisibility(View.INVISIBLE);
                    searchAdapter.removeList();
                }
                return true;
            }
        });

        ObnolixApplication application = ((ObnolixApplication) getApplication());
        try {
            application.changeView(this, null);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        if (charSequence.toString().trim().length()>0) {
            // Message 1000 is removed before it is re-posted, so typing five letters quickly sends
            // one request 1500 ms after the last letter instead of five.
            searchHandler.removeMessages(1000);
            searchHandler.sendEmptyMessageDelayed(1000,1500);
        } else {
            // Clearing the field empties the results at once, but a message scheduled earlier can
            // still fire and will find the field empty.
            progressBar.setVisibility(View.INVISIBLE);
            searchAdapter.removeList();
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {

    }

    @Override
    public void getHttpResponse(String tag, String result) {
        if (tag.equals("searchAddress")) {
            progressBar.setVisibility(View.INVISIBLE);
            // A reply that arrives after the field was cleared does not fill the list again.
            if (searchEt.getText().toString().trim().length() == 0) {
                searchAdapter.removeList();
            } else {
                searchAdapter.updateList(result);
            }
        }
    }

    @Override
    public void getNullHttpResponse(String tag) {
        // A failed request only hides the spinner, and the earlier results stay on screen.
        progressBar.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED, new Intent());
        finish();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void getSelectedAddress(SearchAddressObject searchAddressObject) {
        Intent intent = new Intent();
        // The caller reads the chosen location from the "latLng" extra.
        intent.putExtra("latLng", searchAddressObject.getLatLng());
        setResult(RESULT_OK, intent);
        finish();
    }
}
