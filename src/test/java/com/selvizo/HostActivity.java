package com.selvizo;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;

/**
 * The app's own Cordova activity, as an app writes it: it loads its launch URL, which creates the
 * web view and its plugins.
 */
public class HostActivity extends CordovaActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Creates appView and its plugin manager. Without it webView() returns null.
        loadUrl(launchUrl);
    }

    CordovaWebView webView() {
        return appView;
    }
}
