package com.pellator.sahasatis;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.journeyapps.barcodescanner.ScanIntentResult;
import com.journeyapps.barcodescanner.ScanOptions;

import org.json.JSONObject;

/**
 * The start: the whole screen is the web front end, which reaches the local store as NativeDb
 * and barcode scanning as NativeScanner.
 */
public final class MainActivity extends Activity {
    private static final int REQ_CAMERA_SCAN = 29020;
    private static final int REQ_CAPTURE_SCAN = 29021;
    private WebView web;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        web = new WebView(this);
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        web.addJavascriptInterface(new NativeDbBridge(this), "NativeDb");
        web.addJavascriptInterface(new Scanner(), "NativeScanner");
        setContentView(web);
        web.loadUrl(getString(R.string.start_url));
    }

    public final class Scanner {
        @JavascriptInterface public void scan() {
            runOnUiThread(() -> startActivityForResult(new Intent(MainActivity.this, Camera2BarcodeActivity.class), REQ_CAMERA_SCAN));
        }
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == REQ_CAMERA_SCAN) {
            String error = data == null ? null : data.getStringExtra(Camera2BarcodeActivity.EXTRA_ERROR);
            // When the camera screen fails, zxing-android-embedded's capture screen scans instead.
            if (error != null && !error.isEmpty()) {
                startActivityForResult(new ScanOptions().setCaptureActivity(BarcodeCaptureActivity.class).createScanIntent(this), REQ_CAPTURE_SCAN);
            } else {
                onBarcode(data == null ? null : data.getStringExtra(Camera2BarcodeActivity.EXTRA_VALUE));
            }
        } else if (request == REQ_CAPTURE_SCAN) {
            onBarcode(ScanIntentResult.parseActivityResult(result, data).getContents());
        }
    }

    /**
     * Hands a scanned code to the page, empty when there is none; errors never reach it, as they
     * open the capture screen instead.
     */
    private void onBarcode(String value) {
        web.evaluateJavascript("window.onNativeBarcode(" + JSONObject.quote(value) + ",\"\")", null);
    }
}
