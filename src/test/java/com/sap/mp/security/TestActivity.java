package com.sap.mp.security;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginResult;

/** The app as it starts, with a web view that records the results the plugins send to JS. */
public class TestActivity extends MainActivity {
    /**
     * These are concurrent collections because plugins may send results from worker threads while
     * result() reads them on the test thread.
     */
    private final Map<String, List<PluginResult>> results = new ConcurrentHashMap<String, List<PluginResult>>();
    private final AtomicInteger callbackIds = new AtomicInteger();

    @Override
    protected CordovaWebView makeWebView() {
        // Results are recorded before super passes them on, so a waiter sees them even if sending
        // to the page throws.
        return new CordovaWebViewImpl(makeWebViewEngine()) {
            @Override
            public void sendPluginResult(PluginResult result, String callbackId) {
                results.computeIfAbsent(callbackId, k -> new CopyOnWriteArrayList<PluginResult>()).add(result);
                super.sendPluginResult(result, callbackId);
            }
        };
    }

    public CordovaWebView getWebView() {
        return appView;
    }

    public CordovaPlugin plugin(String service) {
        return appView.getPluginManager().getPlugin(service);
    }

    /** Calls the action as JS does and returns the callback id. */
    public String send(String service, String action, String argsJson) {
        // The counter starts at 1, so ids run SettingsExchange1, SettingsExchange2 and so on, and
        // never end in 0.
        String callbackId = service + callbackIds.incrementAndGet();
        appView.getPluginManager().exec(service, action, callbackId, argsJson);
        return callbackId;
    }

    /** Calls the action and waits for its first result. */
    public PluginResult exec(String service, String action, String argsJson) {
        return result(send(service, action, argsJson), 0);
    }

    /** Waits up to ten seconds for the callback's result number index, running the main looper meanwhile. */
    public PluginResult result(String callbackId, int index) {
        // The main looper is idled on every pass because results posted to it arrive only then.
        // The 10 ms sleeps let worker threads run.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            List<PluginResult> list = results.get(callbackId);
            // index counts from 0, so index 1 waits for the second result.
            if (list != null && list.size() > index) {
                return list.get(index);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no result " + index + " for " + callbackId);
    }

    public List<PluginResult> results(String callbackId) {
        // An unknown id gives a new empty list that is not stored, so adding to it records
        // nothing.
        return results.getOrDefault(callbackId, new CopyOnWriteArrayList<PluginResult>());
    }

    /** The web view client tells Cordova that the page started and finished loading, as on a device. */
    public void pageLoaded(String url) {
        // Robolectric's WebView loads no page and calls no client, so the client Cordova set is
        // called directly.
        WebView view = (WebView) appView.getView();
        shadowOf(view).getWebViewClient().onPageStarted(view, url, null);
        shadowOf(view).getWebViewClient().onPageFinished(view, url);
    }
}
