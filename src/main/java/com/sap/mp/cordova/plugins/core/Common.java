package com.sap.mp.cordova.plugins.core;

import org.apache.cordova.CordovaWebView;

/**
 * Common class that holds all uncategorized common code
 * that's used by any class in this package.
 */
public class Common {
    /**
     * Check if the {@link CordovaWebView} is Crosswalk or platform based
     *
     * @param webview WebView to inspect
     * @return True if WebView instance is Crosswalk, False for platform based WebView
     */
    public static boolean crosswalkInUse(CordovaWebView webview) {
        // Exact match on the engine's class string ("class " plus full name), so no Crosswalk
        // import is needed; subclasses return false.
        return webview.getEngine().getClass().toString().equals("class org.crosswalk.engine.XWalkWebViewEngine");
    }
}
