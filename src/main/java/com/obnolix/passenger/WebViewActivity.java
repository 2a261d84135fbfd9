/*
 * Shows the page whose address arrives in the "url" intent extra, in a WebView with JavaScript
 * enabled, after applying the app's language setting. The back button closes the activity.
 */
package com.obnolix.passenger;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

public class WebViewActivity extends AppCompatActivity {
    WebView webview;
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview_activity);
        webview = findViewById(R.id.webview);
        ((ObnolixApplication) getApplication()).changeLanguage(this);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.loadUrl(getIntent().getStringExtra("url"));
    }
}
