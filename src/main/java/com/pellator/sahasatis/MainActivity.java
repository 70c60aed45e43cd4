package com.pellator.sahasatis;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * The start: the whole screen is the web front end, which reaches the local store as NativeDb.
 */
public final class MainActivity extends Activity {
    private WebView web;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        web = new WebView(this);
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        web.addJavascriptInterface(new NativeDbBridge(this), "NativeDb");
        setContentView(web);
        web.loadUrl(getString(R.string.start_url));
    }
}
