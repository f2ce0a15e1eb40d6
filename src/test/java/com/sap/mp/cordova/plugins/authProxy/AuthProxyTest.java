/*
 * Exercises the AuthProxy Cordova plugin end to end under Robolectric: each test drives a
 * TestActivity through exec or send, and the plugin's requests go to a local HttpServer whose
 * answer handler records what it received in seen and chooses a reply by path. Both the before and
 * after hooks call resetStatics, because cached credentials, socket factories, conversion URLs and
 * the default cookie handler are static and would otherwise carry over from one test into the
 * next. The send and get helpers turn each PluginResult into a JSONObject with an ok flag, so
 * tests can check statuses, headers and error codes the same way.
 */
package com.sap.mp.cordova.plugins.authProxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.sap.mobile.lib.request.RouteManager;
import com.sap.mp.security.TestActivity;
import com.sap.smp.client.httpc.HttpConversationManager;
import com.sap.smp.client.httpc.IHttpConversation;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.CookieHandler;
import java.net.HttpCookie;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.PluginResult;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AuthProxyTest {
    /**
     * Stored as ordinals because PluginResult.getStatus() returns an int.
     */
    static final int OK = PluginResult.Status.OK.ordinal();
    static final int ERROR = PluginResult.Status.ERROR.ordinal();

    TestActivity app;
    HttpServer server;
    /**
     * The server's http root, with the port that was picked when the server started.
     */
    String base;
    /** What the server saw, per path: the last request's headers and body, and the number of hits. */
    final Map<String, String> seen = new ConcurrentHashMap<String, String>();

    @Before
    public void start() throws Exception {
        resetStatics();
        // Port 0 lets the system pick a free port, which is then read back into base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::answer);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // setup() takes the activity through its lifecycle before any test calls exec or send.
        app = Robolectric.buildActivity(TestActivity.class).setup().get();
    }

    @After
    public void stop() throws Exception {
        // A delay of 0 stops the server without waiting for open exchanges, such as a /slow
        // request that is still sleeping.
        server.stop(0);
        resetStatics();
    }

    static void resetStatics() throws Exception {
        // _suppressedException is private, so it is cleared by reflection before the public reset
        // calls below.
        Field suppressed = HttpsConnection.class.getDeclaredField("_suppressedException");
        suppressed.setAccessible(true);
        suppressed.set(null, null);
        HttpsConnection.clearCachedBasicAuthCredentials();
        SSLContextManager.clearSocketFactories();
        AuthProxy.getHttpsConversionUrls().clear();
        // With no default handler left over, the tests that cast CookieHandler.getDefault() after
        // a request see only the store set up during that test.
        CookieHandler.setDefault(null);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        // Hit counts are kept as strings under "<path> hits": merge stores "1" on the first hit
        // and otherwise adds one, so the SAML resend turns "1" into "2".
        seen.merge(path + " hits", "1", (a, b) -> String.valueOf(Integer.parseInt(a) + 1));
        // HttpServer normalizes header names to one capital and the rest lower case, so tests look
        // for X-a and Content-length; the TreeMap sorts them so the recorded text is stable.
        seen.put(path, exchange.getRequestMethod() + " " + new TreeMap<String, List<String>>(exchange.getRequestHeaders()) + " " + body);
        // By default the reply echoes the request body, e.g. "got hello" for a POST of hello and
        // "got " for a GET.
        byte[] reply = ("got " + body).getBytes(StandardCharsets.UTF_8);
        int status = 200;
        if (path.equals("/bin")) {
            exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
            reply = new byte[] {1, 2, 3};
        } else if (path.equals("/basic") && !"Basic dTpw".equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"r\"");
            status = 401;
        } else if (path.equals("/slow")) {
            // Three seconds, longer than the timeout of 1 that the error-code test passes.
            sleep(3000);
        } else if (path.equals("/saml") && seen.get("/saml hits").equals("1")) {
            exchange.getResponseHeaders().add("X-saml", "login");
        } else {
            exchange.getResponseHeaders().add("Content-Type", "text/plain; charset=utf-8");
            exchange.getResponseHeaders().add("Set-Cookie", "s=1");
        }
        exchange.sendResponseHeaders(status, reply.length);
        exchange.getResponseBody().write(reply);
        exchange.close();
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // read(buffer) returns 0 only for an empty buffer, so in practice the loop ends at end of
        // stream (-1).
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Rethrown unchecked so that callers, including lambdas, need no handling of their
            // own.
            throw new AssertionError(e);
        }
    }

    JSONObject send(String action, Object... args) throws Exception {
        // The varargs become the action's JSON argument array, and JSONObject.NULL entries become
        // JSON nulls.
        PluginResult result = app.exec("AuthProxy", action, new JSONArray(args).toString());
        String text = result.getMessage();
        // A message that is not JSON object text, such as a plain error string, is wrapped under
        // value, so every result can be read as a JSONObject.
        JSONObject message = text.startsWith("{") ? new JSONObject(text) : new JSONObject().put("value", text);
        message.put("ok", result.getStatus() == OK);
        return message;
    }

    JSONObject get(String path, Object headers, String user, String password) throws Exception {
        // Fills sendRequest's argument order: method, url, headers, body (null), user, password,
        // timeout 5 and a null auth config.
        return send("sendRequest", "GET", base + path, headers, JSONObject.NULL, user, password, 5, JSONObject.NULL);
    }

    @Test
    public void sendRequestSendsMethodHeadersAndBodyAndAnswersStatusHeadersAndTextOrBase64() throws Exception {
        // The Cookie value ends in "; " but the server sees only a=b, so the empty trailing part
        // is dropped before the request goes out.
        JSONObject got = get("/t", new JSONObject("{\"X-A\":\"1\",\"Cookie\":\"a=b; \"}"), null, null);

        assertTrue(got.getBoolean("ok"));
        assertEquals(200, got.getInt("status"));
        assertEquals("got ", got.getString("responseText"));
        // The header name comes back in the server's normalized form, Content-type.
        assertEquals("text/plain; charset=utf-8", got.getJSONObject("headers").getString("Content-type"));
        assertTrue(seen.get("/t"), seen.get("/t").startsWith("GET "));
        assertTrue(seen.get("/t"), seen.get("/t").contains("X-a=[1]"));
        assertTrue(seen.get("/t"), seen.get("/t").contains("Cookie=[a=b]"));
        // the server's cookie reaches the web view
        assertTrue(CookieManager.getInstance().getCookie(base + "/t").contains("s=1"));

        got = send("sendRequest", "POST", base + "/p", JSONObject.NULL, "hello", JSONObject.NULL, JSONObject.NULL, 5, JSONObject.NULL);
        assertEquals("got hello", got.getString("responseText"));
        // Content-length 5 is the byte count of the body hello.
        assertTrue(seen.get("/p"), seen.get("/p").startsWith("POST ") && seen.get("/p").contains("Content-length=[5]"));

        // sendRequest2 takes no user and password, so the timeout 5 is its fifth argument here.
        got = send("sendRequest2", "GET", base + "/bin", JSONObject.NULL, JSONObject.NULL, 5, JSONObject.NULL);
        assertEquals("AQID", got.getString("responseBase64"));
        assertFalse(got.has("responseText"));
    }

    @Test
    public void basicAuthIsAnsweredFromTheGivenCredentialsThenFromTheCacheAndWrongOnesEndIn401() throws Exception {
        // With no credentials given and none cached, the challenge reaches the caller as a 401.
        assertEquals(401, get("/basic", JSONObject.NULL, null, null).getInt("status"));

        assertEquals(200, get("/basic", JSONObject.NULL, "u", "p").getInt("status"));
        // No credentials are passed this time, yet the request succeeds because the previous
        // call's credentials were cached.
        assertEquals(200, get("/basic", JSONObject.NULL, null, null).getInt("status"));

        // Explicit wrong credentials end in 401 even though good ones are cached, and the
        // challenge header is passed back to the caller.
        JSONObject wrong = get("/basic", JSONObject.NULL, "u", "x");
        assertEquals(401, wrong.getInt("status"));
        assertEquals("Basic realm=\"r\"", wrong.getJSONObject("headers").getString("Www-authenticate"));
    }

    @Test
    public void sendRequestReportsErrorCodes() throws Exception {
        // A null method gives -3, and a timeout given as the text soon gives -2.
        assertEquals(-3, send("sendRequest", JSONObject.NULL, base + "/t").getInt("errorCode"));
        assertEquals(-2, send("sendRequest", "GET", base + "/t", JSONObject.NULL, JSONObject.NULL, JSONObject.NULL,
                JSONObject.NULL, "soon").getInt("errorCode"));
        // A timeout of 1 against the three-second /slow answer makes the request fail with -120.
        JSONObject timeout = send("sendRequest", "GET", base + "/slow", JSONObject.NULL, JSONObject.NULL, JSONObject.NULL,
                JSONObject.NULL, 1);
        assertFalse(timeout.getBoolean("ok"));
        assertEquals(-120, timeout.getInt("errorCode"));
        // config.xml's whitelist allows http and https only
        assertEquals(-121, send("sendRequest", "GET", "ftp://127.0.0.1/t").getInt("errorCode"));
    }

    @Test
    public void samlChallengeRunsTheLoginInTheWebViewAndResendsWhenItCompletes() throws Exception {
        // The saml entry names the header that marks a login page (X-saml), plus the finish
        // endpoint and its parameter, which both reappear in the javascript loaded below.
        JSONObject saml = new JSONObject().put("data", new JSONObject()
                .put("saml2.web.redirect.identifyingHeader.name", "X-saml")
                .put("saml2.web.redirect.finish.endpoint.param", "fp")
                .put("saml2.web.redirect.finish.endpoint", "/fin"));
        JSONObject authConfig = new JSONObject().put("saml", new JSONArray().put(saml));
        // app.send returns an id at once; the request's result is collected later under that id.
        String id = app.send("AuthProxy", "sendRequest2",
                new JSONArray(new Object[] {"GET", base + "/saml", null, null, 5, authConfig}).toString());

        WebView webView = (WebView) app.getWebView().getView();
        String login = "javascript:(function() {sap.AuthProxy.doSAMLAuthenticationInWebview('/fin','fp')})();";
        // The challenge is handled off the main thread and the web view load is posted to it, so
        // the test idles the looper and sleeps 10 ms up to 500 times, about five seconds.
        for (int i = 0; i < 500 && !login.equals(shadowOf(webView).getLastLoadedUrl()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(10);
        }
        assertEquals(login, shadowOf(webView).getLastLoadedUrl());
        // No result is delivered while the login is still pending.
        assertTrue(app.results(id).isEmpty());

        // Completing with the same finish parameter fp and true triggers the resend, whose answer
        // (the second /saml hit, without X-saml) becomes the pending result.
        assertEquals(OK, app.exec("AuthProxy", "samlAuthenticationComplete", "[\"fp\", true]").getStatus());
        JSONObject got = new JSONObject(app.result(id, 0).getMessage());
        assertEquals(200, got.getInt("status"));
        assertFalse(got.getJSONObject("headers").has("X-saml"));
        assertEquals("2", seen.get("/saml hits"));
    }

    @Test
    public void logonCookiesGoIntoTheWebViewAndTheRequests() throws Exception {
        // The cookie is added through the route for /x, yet it shows up for /page and in the
        // request to /t.
        RouteManager.getRoute(base + "/x").cookieJar.addCookie(new BasicClientCookie("SID", "x"));

        assertTrue(send("putLogonCookiesIntoWebview", base + "/page").getBoolean("ok"));
        assertTrue(CookieManager.getInstance().getCookie(base + "/page").contains("SID=x"));
        get("/t", JSONObject.NULL, null, null);
        assertTrue(seen.get("/t"), seen.get("/t").contains("SID=x"));
    }

    @Test
    public void samlCookiesOfTheWebViewGoToTheRouteAndTheJavaCookieStore() throws Exception {
        // A host of three labels shows how the cookie domain is shortened.
        String url = "https://a.b.example.com/x";
        CookieManager.getInstance().setCookie(url, "sess=42");
        CookieManager.getInstance().setCookie(url, "id=7");

        assertTrue(send("getSAMLCookiesFromWebview", url).getBoolean("ok"));

        // The call also sets the preferred channel to REST in the MAF preference file.
        assertEquals("REST", app.getSharedPreferences("MAF_PREFERENCE_FILE", Context.MODE_PRIVATE)
                .getString("PREFERENCE_ID_PREFERRED_CHANNEL", null));
        // The route is looked up with the explicit port 443; cookies keep the order they were set
        // in, and the domain keeps the last two labels with a leading dot, so a.b.example.com
        // becomes .example.com.
        List<?> routeCookies = (List<?>) RouteManager.getRoute("https://a.b.example.com:443").supRoute.get("Cookie");
        assertEquals(".example.com", ((BasicClientCookie) routeCookies.get(0)).getDomain());
        assertEquals("sess id", ((BasicClientCookie) routeCookies.get(0)).getName() + " " + ((BasicClientCookie) routeCookies.get(1)).getName());
        // The Java default cookie store receives the same cookies, sess first, with the same
        // shortened domain.
        HttpCookie stored = ((java.net.CookieManager) CookieHandler.getDefault()).getCookieStore().getCookies().get(0);
        assertEquals("sess", stored.getName());
        assertEquals(".example.com", stored.getDomain());

        // a host of two labels keeps its whole name; a route without headers gets them
        RouteManager.getRoute("https://example.com/").supRoute = null;
        CookieManager.getInstance().setCookie("https://example.com/", "t=1");
        assertTrue(send("getSAMLCookiesFromWebview", "https://example.com/").getBoolean("ok"));
        routeCookies = (List<?>) RouteManager.getRoute("https://example.com/").supRoute.get("Cookie");
        assertEquals("example.com", ((BasicClientCookie) routeCookies.get(0)).getDomain());
    }

    @Test
    public void theConfiguratorsConversationsAnswerABasicChallengeWithTheDialogsCredentials() throws Exception {
        // Conversations from a manager that has passed through the configurator should meet the
        // 401 from /basic with a credentials dialog.
        HttpConversationManager manager = new AuthProxyManagerConfigurator(app).configure(new HttpConversationManager(app));
        IHttpConversation conversation = manager.create(new URL(base + "/basic"));
        final CompletableFuture<String> answer = new CompletableFuture<String>();
        // The future completes with the status and the body text once the final response arrives,
        // so the test can wait on it.
        conversation.setResponseListener(event ->
                answer.complete(event.getResponseStatusCode() + " " + new String(readAll(event.getStream()), StandardCharsets.UTF_8)));
        conversation.start();

        // The first hit has already answered 401 by the time the dialog shows.
        AlertDialog dialog = awaitCredentialsDialog();
        ViewGroup form = (ViewGroup) shadowOf(dialog).getView();
        assertEquals("The server " + base + "/basic requires a username and password.", ((TextView) form.getChildAt(0)).getText().toString());
        ((EditText) form.getChildAt(1)).setText(" u ");
        ((EditText) form.getChildAt(2)).setText("p");
        // The username is typed with spaces around it and the retry still passes, so the entered
        // value is trimmed before it is used.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("200 got ", answer.get(10, TimeUnit.SECONDS));
        // Two hits: the challenged first request and the retry that carries the dialog's
        // credentials.
        assertEquals("2", seen.get("/basic hits"));
    }

    /** Idles the main looper until the basic-auth dialog shows (Cordova's page-load timeout may show a dialog of its own meanwhile). */
    static AlertDialog awaitCredentialsDialog() {
        // Up to 1000 rounds of idling plus a 10 ms sleep, about ten seconds; dialogs are matched
        // by title, not by being the latest one shown.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Dialog shown : ShadowDialog.getShownDialogs()) {
                if (shown instanceof AlertDialog && "Enter Credentials".equals(String.valueOf(shadowOf((AlertDialog) shown).getTitle()))) {
                    return (AlertDialog) shown;
                }
            }
            sleep(10);
        }
        throw new AssertionError("no basic-auth dialog");
    }

    @Test
    public void resetDataClearsCachedCredentialsAndCookies() throws Exception {
        get("/basic", JSONObject.NULL, "u", "p");
        get("/t", JSONObject.NULL, null, null);
        // After the two requests, the Java cookie store holds at least the s=1 cookie from /t.
        assertFalse(((java.net.CookieManager) CookieHandler.getDefault()).getCookieStore().getCookies().isEmpty());

        // The reset message clears the Java cookie store, the web view's cookies and the
        // credential cache, as the three checks below show.
        app.getWebView().postMessage("smp-reset-data", null);

        assertTrue(((java.net.CookieManager) CookieHandler.getDefault()).getCookieStore().getCookies().isEmpty());
        assertEquals(null, CookieManager.getInstance().getCookie(base + "/t"));
        // With the cache cleared, a request without credentials is challenged again.
        assertEquals(401, get("/basic", JSONObject.NULL, null, null).getInt("status"));
    }
}
