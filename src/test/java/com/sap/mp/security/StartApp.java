/*
 * Boots MainActivity in Robolectric, reads its private Cordova web view by reflection and parses
 * config.xml. For every plugin entry there, it looks up the loaded plugin and fails if one is
 * missing. It then prints the activity, each service with its plugin class and onload flag, and
 * the loaded URL.
 */
package com.sap.mp.security;

import java.lang.reflect.Field;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginEntry;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start: boots MainActivity as Android does and prints the plugin services Cordova loaded and the page. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // appView is a protected field of CordovaActivity with no getter, so it is read by
        // reflection.
        Field appView = CordovaActivity.class.getDeclaredField("appView");
        appView.setAccessible(true);
        CordovaWebView webView = (CordovaWebView) appView.get(activity);
        ConfigXmlParser parser = new ConfigXmlParser();
        parser.parse(activity);
        StringBuilder out = new StringBuilder("App started: ").append(activity.getClass().getName()).append('\n');
        for (PluginEntry entry : parser.getPluginEntries()) {
            CordovaPlugin plugin = webView.getPluginManager().getPlugin(entry.service);
            // A service listed in config.xml that the plugin manager cannot give back fails the
            // run.
            if (plugin == null) {
                throw new IllegalStateException("service " + entry.service + " did not load");
            }
            out.append("  service ").append(entry.service).append(" -> ").append(plugin.getClass().getName())
                    .append(entry.onload ? " (onload)" : "").append('\n');
        }
        // The URL that the web view loaded at start.
        out.append("Loaded URL: ").append(webView.getUrl());
        System.out.println(out);
    }
}
