/*
 * Robolectric tests for the SettingsExchange plugin: feature invalidation, the check of each
 * finished page against the URL set by setFioriURL and the whitelist, screen size, connection
 * info, and server settings handled by ListenerHelper. Script that the plugin sends to the page is
 * read by acting as cordova.js in polling mode: a gap_init:0 prompt returns the bridge secret, and
 * a gap_poll prompt with that secret returns the queued script. pageFinished loads a URL and
 * reports it loaded so that the plugins see the page change. The whitelist test swaps in plugin
 * entries that record the updateNoBridge messages.
 */
package com.sap.mp.settingsexchange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import com.sap.mobile.lib.request.IResponse;
import com.sap.mp.security.TestActivity;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.apache.http.HttpEntity;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicStatusLine;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsExchangeTest {
    private TestActivity app;
    /**
     * Set by pageOpensTheBridge and needed by every gap_poll prompt.
     */
    private String bridgeSecret;

    @Before
    public void start() {
        app = Robolectric.buildActivity(TestActivity.class).setup().get();
    }

    @Test
    public void invalidateModuleListClearsEachListedNameInThePageAndDisablesTheFeature() {
        // The bridge must be open before the action, so that the script it sends is queued for
        // polling.
        pageOpensTheBridge();
        // The argument is a JSON string that maps each feature to a list of comma-separated JS
        // names.
        PluginResult result = app.exec("SettingsExchange", "invalidateModuleList",
                "[\"{\\\"Camera\\\":[\\\"navigator.camera,Camera\\\"],\\\"X\\\":[\\\"sap.X\\\"]}\"]");

        assertEquals("Feature vector enforcement completed", result.getStrMessage());
        String js = javaScriptSentToThePage();
        // Each listed name is assigned null in the page.
        assertTrue(js, js.contains("Camera=null;navigator.camera=null;"));
        assertTrue(js, js.contains("sap.X=null;"));
        // A listed feature is disabled; a feature that was never listed stays enabled.
        assertFalse(SettingsExchange.isFeatureEnabled("Camera", null));
        assertTrue(SettingsExchange.isFeatureEnabled("Other", null));
    }

    @Test
    public void aPageOutsideTheFioriUrlAndWhitelistLosesTheBridgeAndShowsTheToastAtMostThreeTimes() {
        List<Object> noBridge = new ArrayList<Object>();
        PluginManager plugins = withFioriClientAndUpdateNoBridgeRecorder(noBridge);
        assertEquals(PluginResult.Status.OK.ordinal(), app.exec("SettingsExchange", "setFioriURL", "[\"https://fiori.example.com/sap/bc\"]").getStatus());
        assertEquals("OK", app.exec("SettingsExchange", "setWhiteList", "[\"*.trusted.org\"]").getStrMessage());
        // The second setWhiteList call replaces the first list.
        app.exec("SettingsExchange", "setWhiteList", "[\"*trusted.org\"]");

        pageFinished("https://fiori.example.com/sap/bc/ui");
        pageFinished("https://a.trusted.org/");
        pageFinished("about:blank");
        for (int i = 0; i < 5; i++) {
            pageFinished("https://evil.com/page");
        }
        app.exec("SettingsExchange", "setWhiteList", "[\"*\"]");
        // Sends the reset message to every plugin before the last page.
        plugins.postMessage("smp-reset-data", null);
        pageFinished("https://a.trusted.org/");

        // One message per page, nine in all: true for the page under the set URL and for the
        // whitelisted host, false for about:blank, the five pages on another host and the page
        // after the reset.
        assertEquals(List.of(true, true, false, false, false, false, false, false, false), noBridge);
        // The toast shows three times although more pages failed the check; the count is stored
        // under toastTimes.
        assertEquals(3, ShadowToast.shownToastCount());
        assertEquals(app.getString(R.string.toastMsg), ShadowToast.getTextOfLatestToast());
        assertEquals(3, PreferenceManager.getDefaultSharedPreferences(app).getInt("toastTimes", 0));
    }

    @Test
    public void getScreenSizeGivesTheDiagonalInWholeInches() {
        // The diagonal of Robolectric's default display.
        assertEquals("4.0", app.exec("SettingsExchange", "getScreenSize", "[]").getStrMessage());
    }

    @Test
    public void getConnectionInfoGivesWhatSetConnectionInfoKeptAndAnEmptyObjectErrorBefore() {
        PluginResult before = app.exec("SettingsExchange", "getConnectionInfo", "[]");
        // Before any setConnectionInfo, the action fails with an empty JSON object.
        assertEquals(PluginResult.Status.ERROR.ordinal(), before.getStatus());
        assertEquals("{}", before.getStrMessage());

        assertEquals("OK", app.exec("SettingsExchange", "setConnectionInfo", "[{\"a\":1}]").getStrMessage());

        PluginResult after = app.exec("SettingsExchange", "getConnectionInfo", "[]");
        assertEquals(PluginResult.Status.OK.ordinal(), after.getStatus());
        // getMessage gives the stored object as JSON text.
        assertEquals("{\"a\":1}", after.getMessage());
    }

    @Test
    public void readServerSettingsAreStoredAndANewLogLevelIsSentToThePage() throws Exception {
        // The server answer with the upload flag and the connection log level as d: elements.
        HttpEntity body = new StringEntity("<d:UploadLogs>true</d:UploadLogs><d:ConnectionLogLevel>DEBUG</d:ConnectionLogLevel>");
        StatusLine status = new BasicStatusLine(HttpVersion.HTTP_1_1, 200, "OK");
        pageOpensTheBridge();

        // No callback context is given, so the result reaches the page only through the script it
        // sends.
        new ListenerHelper(app, null).onSuccess(() -> 1, new IResponse() {
            public StatusLine getStatusLine() {
                return status;
            }

            public HttpEntity getEntity() {
                return body;
            }
        });

        // Both values from the answer are kept in the settings store.
        assertTrue(SettingsStore.getInstance(app).getUploadLog());
        assertEquals("DEBUG", SettingsStore.getInstance(app).getLogLevel());
        String js = javaScriptSentToThePage();
        assertTrue(js, js.contains("sap.Settings.logLevelUpdated(\"DEBUG\")"));
    }

    @Test
    public void theSettingsSentAfterAnUpdateKeepAValueWithQuotesAndBackslashes() throws Exception {
        // A value with a quote and a backslash, which the JSON sent back must escape.
        SettingsStore.getInstance(app).setPassword("pa\"ss\\word");
        HttpEntity body = new StringEntity("");
        // Any id works; CallbackContext sends through the web view, where TestActivity records the
        // result under this id.
        String callbackId = "SettingsExchange0";

        new ListenerHelper(app, new CallbackContext(callbackId, app.getWebView())).onSuccess(() -> 2, new IResponse() {
            public StatusLine getStatusLine() {
                return new BasicStatusLine(HttpVersion.HTTP_1_1, 200, "OK");
            }

            public HttpEntity getEntity() {
                return body;
            }
        });

        JSONObject sent = new JSONObject(app.result(callbackId, 0).getStrMessage());
        // Parsing the result gives back the exact password, so its escaping survived.
        assertEquals("pa\"ss\\word", sent.getJSONObject("data").getString("password"));
    }

    /** Plugins are started again from config.xml, with a FioriClient when the build has none, and one that records updateNoBridge. */
    private PluginManager withFioriClientAndUpdateNoBridgeRecorder(List<Object> noBridge) {
        ConfigXmlParser config = new ConfigXmlParser();
        config.parse(app);
        // Copied into a new list so that entries can be added.
        List<PluginEntry> entries = new ArrayList<PluginEntry>(config.getPluginEntries());
        // A plain CordovaPlugin stands in for the FioriClient service when config.xml lists none.
        if (entries.stream().noneMatch(entry -> entry.service.equals("FioriClient"))) {
            entries.add(new PluginEntry("FioriClient", new CordovaPlugin()));
        }
        entries.add(new PluginEntry("UpdateNoBridgeRecorder", new CordovaPlugin() {
            @Override
            public Object onMessage(String id, Object data) {
                // Only updateNoBridge messages are recorded, with their data.
                if (id.equals("updateNoBridge")) {
                    noBridge.add(data);
                }
                return null;
            }
        }));
        PluginManager plugins = app.getWebView().getPluginManager();
        // Replacing the entries starts the plugins again from this list.
        plugins.setPluginEntries(entries);
        return plugins;
    }

    /** The page has loaded the URL: the web view client tells Cordova, which tells the plugins. */
    private void pageFinished(String url) {
        WebView view = (WebView) app.getWebView().getView();
        // The web view's URL has to change before Cordova is told that the page loaded.
        view.loadUrl(url);
        app.pageLoaded(url);
        // Runs what the plugins queued on the page change.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The page's cordova.js opens the bridge when it starts, here in the mode where the page polls for JavaScript. */
    private void pageOpensTheBridge() {
        // The prompt's answer is the secret that later polls must send.
        bridgeSecret = prompt("gap_init:0");
    }

    private String javaScriptSentToThePage() {
        // Returns the script queued since the last poll.
        return prompt("gap_poll:" + bridgeSecret);
    }

    private String prompt(String defaultValue) {
        WebView view = (WebView) app.getWebView().getView();
        JsPromptResult result = new JsPromptResult(r -> { });
        // Passes the prompt to the web chrome client, as the page's prompt() call would, with the
        // current URL as origin.
        shadowOf(view).getWebChromeClient().onJsPrompt(view, app.getWebView().getUrl(), "", defaultValue, result);
        return result.getStringResult();
    }
}
