/*
 * Launches MainActivity under Robolectric and prints the app label, the URL loaded by onCreate and
 * the NativeDb ping answer. It asserts nothing, so it fails only if launching or pinging throws.
 */
package com.pellator.sahasatis;

import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric, as the README says; the plain test run does not pick it up.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
        WebView web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("label: " + activity.getApplicationInfo().loadLabel(activity.getPackageManager()));
        // This is the URL passed to loadUrl, read from the start_url string resource.
        System.out.println("url: " + shadowOf(web).getLastLoadedUrl());
        System.out.println("ping: " + ((NativeDbBridge) shadowOf(web).getJavascriptInterface("NativeDb")).ping());
    }
}
