package com.sap.mp.security;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/** The app's one activity: Cordova loads the plugins named in res/xml/config.xml and the start page. */
public class MainActivity extends CordovaActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate reads config.xml and sets launchUrl, so it has to run before loadUrl.
        super.onCreate(savedInstanceState);
        // Set by <content src="index.html" /> in config.xml
        loadUrl(launchUrl);
    }
}
