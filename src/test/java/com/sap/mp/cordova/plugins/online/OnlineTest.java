/*
 * Drives the Online plugin and its web view client inside a Robolectric activity, checking the
 * busy progress bar, the user agent, the injection of the local cordova.js into remote pages, HTTP
 * auth from the logon vault, and the error pages for load and certificate failures. Each test gets
 * a fresh TestActivity and its WebView from start(), and reaches the client through client(),
 * which also asserts its type. Work the plugin hands to the main thread runs only when a test
 * idles the main looper, so assertions on dialogs and loaded URLs follow such an idle. HTTP auth
 * reads credentials from the logon plugin's private secureStore map, reached by reflection.
 */
package com.sap.mp.cordova.plugins.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.sap.maf.html5.android.MAFLogonCoreCDVPlugin;
import com.sap.mp.security.TestActivity;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.Map;

import org.apache.cordova.CordovaHttpAuthHandler;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class OnlineTest {
    private TestActivity app;
    private WebView view;

    @Before
    public void start() {
        app = Robolectric.buildActivity(TestActivity.class).setup().get();
        view = (WebView) app.getWebView().getView();
    }

    @Test
    public void busyIndicatorShowsAndHidesAProgressBarAndFollowsRemotePageLoads() throws Exception {
        // getStatus returns an int, so the expected Status is compared by its ordinal.
        assertEquals(PluginResult.Status.OK.ordinal(), app.exec("Online", "showBusyIndicator", "[]").getStatus());
        ProgressBar bar = progressBar();
        assertEquals(View.VISIBLE, bar.getVisibility());
        app.exec("Online", "hideBusyIndicator", "[]");
        assertEquals(View.INVISIBLE, bar.getVisibility());

        client().onPageStarted(view, "https://x/", null);
        assertEquals(View.VISIBLE, bar.getVisibility());
        client().onPageFinished(view, "https://x/");
        assertEquals(View.INVISIBLE, bar.getVisibility());
        client().onPageStarted(view, "file:///android_asset/www/index.html", null);
        assertEquals(View.INVISIBLE, bar.getVisibility());

        // without UseBusyIndicator nothing is added
        ViewGroup content = app.findViewById(android.R.id.content);
        app.getWebView().loadUrl("file:///android_asset/www/index.html");
        // _useProgress is private, so it is switched off by reflection on the plugin instance;
        // showBusyIndicator must still answer OK yet add no child to the content view.
        Field use = Online.class.getDeclaredField("_useProgress");
        use.setAccessible(true);
        use.set(app.plugin("Online"), false);
        int children = content.getChildCount();
        assertEquals(PluginResult.Status.OK.ordinal(), app.exec("Online", "showBusyIndicator", "[]").getStatus());
        assertEquals(children, content.getChildCount());
    }

    @Test
    public void userAgentGetsThePrefixAndSuffixOfConfigXml() {
        String agent = view.getSettings().getUserAgentString();
        // Both the WebView settings and the JVM-wide http.agent property carry the same prefix and
        // suffix; the agent is the assertion message so a failure shows it.
        assertTrue(agent, agent.startsWith("Security/1.0.0 ") && agent.endsWith(" Hybrid"));
        String httpAgent = System.getProperty("http.agent");
        assertTrue(httpAgent, httpAgent.startsWith("Security/1.0.0 ") && httpAgent.endsWith(" Hybrid"));
    }

    @Test
    public void aRemotePageGetsCordovaJsFromTheLocalAssets() throws Exception {
        client().onPageStarted(view, "https://x/", null);
        client().onPageFinished(view, "https://x/");
        String js = shadowOf(view).getLastLoadedUrl();
        assertTrue(js, js.startsWith("javascript:") && js.contains("script.src = 'HTTPS://actuallylocalfile/cordova.js'"));

        // the web view asks for that URL and gets the app's www/cordova.js
        WebResourceResponse response = client().shouldInterceptRequest(view, "HTTPS://actuallylocalfile/cordova.js");
        // Reads the whole intercepted stream; the marker variable shows the bytes come from the
        // assets' cordova.js.
        ByteArrayOutputStream read = new ByteArrayOutputStream();
        response.getData().transferTo(read);
        assertTrue(read.toString("UTF-8").contains("var PLATFORM_VERSION_BUILD_LABEL"));
        // Only that exact address is served from the assets; the same file name on the remote host
        // gives null, which lets the web view load it normally.
        assertEquals(null, client().shouldInterceptRequest(view, "https://x/cordova.js"));
    }

    @Test
    public void webViewHttpAuthUsesTheLogonCredentialsOnceThenAsks() throws Exception {
        // Seeds the vault with host h, port 8443 and endpoint credentials; the finally block
        // clears them even when an assertion fails.
        Map<String, String> vault = vault();
        vault.put("VK_HOST_NAME", "h");
        vault.put("VK_HOST_PORT", "8443");
        vault.put("VK_ENDPOINT_USER", "u");
        vault.put("VK_ENDPOINT_PASSWORD", "p");
        try {
            Auth first = new Auth();
            // The first challenge for H:8443 proceeds with u/p without a dialog, so the host
            // comparison ignores case.
            client().onReceivedHttpAuthRequest(view, first, "H:8443", "r");
            assertEquals("u/p", first.result);

            Auth second = new Auth();
            // A second challenge for the same host no longer takes the vault's credentials and
            // shows a dialog whose second and third children are the user and password fields.
            client().onReceivedHttpAuthRequest(view, second, "h:8443", "r");
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            ViewGroup fields = (ViewGroup) shadowOf(dialog).getView();
            ((EditText) fields.getChildAt(1)).setText("typed");
            ((EditText) fields.getChildAt(2)).setText("secret");
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // AlertDialog delivers button clicks through a handler message, so the main looper
            // must be idled before the Auth recorder holds a result.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("typed/secret", second.result);

            // the plugin's own hook: another port than the vault's asks, Cancel cancels
            Auth other = new Auth();
            // The hook returns true to claim the challenge; CordovaHttpAuthHandler wraps the Auth
            // recorder so the dialog's cancel reaches it.
            assertTrue(app.getWebView().getPluginManager().onReceivedHttpAuthRequest(app.getWebView(),
                    new CordovaHttpAuthHandler(other), "h:9999", "r"));
            dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            assertEquals("Enter Credentials", shadowOf(dialog).getTitle());
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("cancel", other.result);
        } finally {
            vault.clear();
        }
    }

    @Test
    public void loadErrorsFromTheRequestWorkerLoadTheErrorPages() throws Exception {
        JSONObject error = new JSONObject().put("errorCode", -2).put("description", "d").put("url", "https://x/").put("errorType", "t");
        assertNotNull(post("onReceivedError", error));
        assertEquals("file:///android_asset/www/CannotReachHost.html?failingUrl=https%3A%2F%2Fx%2F&errorType=t",
                shadowOf(view).getLastLoadedUrl());

        // The certificate page puts the description in errorMessage and, with no certificate in
        // the message, sets cert to not available.
        post("smpSslErrorBadServerCertificate", error);
        assertEquals("file:///android_asset/www/CertificateErrorPage.html?errorMessage=d&failingUrl=https%3A%2F%2Fx%2F"
                + "&cert=not%20available&errorType=t", shadowOf(view).getLastLoadedUrl());
        // Without a description the page falls back to a fixed validation message.
        error.remove("description");
        post("smpSslErrorBadServerCertificate", error);
        assertEquals("file:///android_asset/www/CertificateErrorPage.html?errorMessage=Server%20certificate%20failed%20validation."
                + "&failingUrl=https%3A%2F%2Fx%2F&cert=not%20available&errorType=t", shadowOf(view).getLastLoadedUrl());

        // the web view's own error has no errorType: no page, and Cordova's error handling stays off
        String before = shadowOf(view).getLastLoadedUrl();
        assertNotNull(post("onReceivedError", new JSONObject().put("errorCode", -2).put("url", "https://x/")));
        assertEquals(before, shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void aWebViewCertificateErrorCancelsShowsTheCertificatePageAndTheCloseDialog() {
        Ssl handler = new Ssl();
        // A certificate issued by CN=Test CA to CN=server; both names appear encoded in the cert
        // parameter, joined by an encoded br tag.
        SslCertificate certificate = new SslCertificate("CN=server", "CN=Test CA", new Date(0), new Date(86400000L));
        client().onReceivedSslError(view, handler, new SslError(SslError.SSL_UNTRUSTED, certificate, "https://x/"));

        // The handler is cancelled rather than proceeded, so the failing load does not continue.
        assertTrue(handler.cancelled);
        String page = shadowOf(view).getLastLoadedUrl();
        assertTrue(page, page.startsWith("file:///android_asset/www/CertificateErrorPage.html?fioriUrl=Homepage&failingUrl=https%3A%2F%2Fx%2F&errorMessage="));
        assertTrue(page, page.contains("&cert=Certificate%20Authority%3A%20CN%3DTest%20CA%3Cbr%2F%3EIssued%20To%3A%20CN%3Dserver"));
        // The explanation dialog is posted to the main thread, so it appears only after idling; it
        // must not be cancelable.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Certificate Errors", shadowOf(dialog).getTitle());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("Error Cause: The certificate authority is not trusted."));
        assertFalse(shadowOf(dialog).isCancelable());
    }

    /**
     * Fetches the client installed on the WebView and fails the test unless it is an
     * OnlineWebViewClient.
     */
    private WebViewClient client() {
        WebViewClient client = shadowOf(view).getWebViewClient();
        assertTrue(client instanceof OnlineWebViewClient);
        return client;
    }

    /**
     * Returns the first ProgressBar among the content view's direct children, failing when none
     * was added.
     */
    private ProgressBar progressBar() {
        ViewGroup content = app.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof ProgressBar) {
                return (ProgressBar) content.getChildAt(i);
            }
        }
        throw new AssertionError("no progress bar");
    }

    /** Posts as 007's RequestWorker does, from a worker thread, then runs what it left for the main thread. */
    private Object post(String id, Object data) throws InterruptedException {
        // The one-slot array lets the lambda hand postMessage's return value back; join makes that
        // write visible to this thread before it is read.
        Object[] result = new Object[1];
        Thread worker = new Thread(() -> result[0] = app.getWebView().postMessage(id, data));
        worker.start();
        worker.join();
        // Idling then runs whatever the call posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        return result[0];
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> vault() throws Exception {
        // secureStore is a private instance field of the logon plugin singleton; the map itself is
        // returned, so puts here change what the plugin reads.
        Field store = MAFLogonCoreCDVPlugin.class.getDeclaredField("secureStore");
        store.setAccessible(true);
        return (Map<String, String>) store.get(MAFLogonCoreCDVPlugin.getInstance());
    }

    /**
     * Records how a challenge ended: user/password on proceed, or cancel.
     */
    static class Auth extends HttpAuthHandler {
        String result;

        @Override
        public void proceed(String user, String password) {
            result = user + "/" + password;
        }

        @Override
        public void cancel() {
            result = "cancel";
        }
    }

    /**
     * Records only whether cancel was called.
     */
    static class Ssl extends SslErrorHandler {
        boolean cancelled;

        @Override
        public void cancel() {
            cancelled = true;
        }
    }
}
