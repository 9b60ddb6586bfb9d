/*
 * Builds one JavaScript-enabled WebView as its whole screen and points it at the YouTube embed
 * address for the intent's youtube_key, first on creation and again for every later intent.
 */
package com.fenvozo.livestore.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

/** Plays the YouTube trailer named by the extra "youtube_key" in a full-screen WebView. */
public class TrailerActivity extends Activity {
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        setContentView(webView);
        loadTrailer(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent rather than the one the
        // activity was created with.
        setIntent(intent);
        loadTrailer(intent);
    }

    private void loadTrailer(Intent intent) {
        webView.loadUrl("https://www.youtube.com/embed/" + intent.getStringExtra("youtube_key"));
    }
}
