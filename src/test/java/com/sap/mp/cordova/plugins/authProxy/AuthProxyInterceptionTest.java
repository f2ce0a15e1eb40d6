/*
 * Checks how the auth proxy intercepts web view traffic. With the intent extra present, the plugin
 * starts a local proxy and points the http and https proxy properties at it. Each test connects to
 * that proxy with a raw socket and sends absolute-URI requests to a local origin server, whose
 * answer method chooses the reply by path. Replies are read up to the final chunk. Setup saves the
 * proxy properties and the default CookieHandler, and teardown puts them back, because the plugin
 * changes JVM-wide state. exchange runs on a pool thread while await keeps the main looper going,
 * since the dialogs and page loads the proxy triggers are posted there.
 */
package com.sap.mp.cordova.plugins.authProxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.ProxyInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.sap.mp.security.TestActivity;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.CookieHandler;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The web view's requests through the local proxy, as a raw socket client sends them to it. */
@RunWith(RobolectricTestRunner.class)
public class AuthProxyInterceptionTest {
    /**
     * The properties interception changes, saved before each test and restored after it.
     */
    static final String[] PROXY_PROPERTIES = {"http.proxyHost", "http.proxyPort", "http.nonProxyHosts",
            "https.proxyHost", "https.proxyPort", "https.nonProxyHosts"};

    final Map<String, String> savedProperties = new HashMap<String, String>();
    CookieHandler savedCookieHandler;
    TestActivity app;
    HttpServer server;
    String base;

    @Before
    public void startIntercepting() throws Exception {
        for (String name : PROXY_PROPERTIES) {
            savedProperties.put(name, System.getProperty(name));
        }
        savedCookieHandler = CookieHandler.getDefault();
        AuthProxyTest.resetStatics();
        server = serve(this::answer);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The intent extra enables request handling by the proxy.
        app = Robolectric.buildActivity(TestActivity.class, new Intent().putExtra("sapkapselhandlehttprequests", "true"))
                .setup().get();
        // with the logon component present, interception waits for this action
        app.exec("AuthProxy", "startInterceptingIfNeeded", "[]");
        // The finished-page message starts interception. The loop waits up to about five seconds
        // until the proxy host property points at the loopback address.
        app.getWebView().postMessage("onPageFinished", "about:blank");
        for (int i = 0; i < 500 && !"127.0.0.1".equals(System.getProperty("http.proxyHost")); i++) {
            AuthProxyTest.sleep(10);
        }
    }

    @After
    public void stopIntercepting() throws Exception {
        app.exec("AuthProxy", "stopIntercepting", "[]");
        server.stop(0);
        // Forgets the proxy remembered from this test, so the next test starts without one.
        RequestRedirector.setOriginalProxy(null);
        AuthProxyTest.resetStatics();
        CookieHandler.setDefault(savedCookieHandler);
        for (String name : PROXY_PROPERTIES) {
            // A property that was unset before must be cleared, since setProperty cannot take
            // null.
            if (savedProperties.get(name) == null) {
                System.clearProperty(name);
            } else {
                System.setProperty(name, savedProperties.get(name));
            }
        }
    }

    static HttpServer serve(com.sun.net.httpserver.HttpHandler handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", handler);
        server.start();
        return server;
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = new byte[0];
        int status = 404;
        if (path.equals("/page")) {
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            body = "<img src=\"https://a.example.com/x.png\"><a href=\"https://b.example.com/\">b</a>".getBytes(StandardCharsets.UTF_8);
            status = 200;
        } else if (path.equals("/moved")) {
            exchange.getResponseHeaders().add("Location", "https://h2.example.com/next");
            status = 302;
        } else if (path.equals("/basic") && !"Basic dTpw".equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"r\"");
            status = 401;
        } else if (path.equals("/basic")) {
            body = "welcome".getBytes(StandardCharsets.UTF_8);
            status = 200;
        } else if (path.equals("/echo")) {
            body = AuthProxyTest.readAll(exchange.getRequestBody());
            status = 200;
        } else if (path.equals("/cut")) {
            // the connection ends in the middle of the html body
            exchange.getResponseHeaders().add("Content-Type", "text/html");
            // Length 0 makes the server send a chunked reply, so the headers and the first chunk
            // leave before the handler throws.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("<p>".getBytes(StandardCharsets.UTF_8));
            exchange.getResponseBody().flush();
            throw new IOException("cut off");
        }
        // A 404 or 302 has no body, and -1 sends none.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    Socket connect() throws IOException {
        Socket socket = new Socket("127.0.0.1", RequestRedirector.getInterceptorProxyPort());
        // A ten-second read timeout turns a missing reply into a failure instead of a hang.
        socket.setSoTimeout(10000);
        return socket;
    }

    /** Sends a GET for the path through the proxy on the socket and reads the chunked reply to its last chunk. */
    CompletableFuture<String> exchange(Socket socket, String path) {
        return exchange(socket, "GET " + base + path + " HTTP/1.1\r\nHost: " + base.substring(7) + "\r\n\r\n", "");
    }

    /** Sends the request's head, then its rest 200 ms later, and reads the chunked reply to its last chunk. */
    CompletableFuture<String> exchange(Socket socket, String head, String rest) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                socket.getOutputStream().write(head.getBytes(StandardCharsets.UTF_8));
                if (!rest.isEmpty()) {
                    AuthProxyTest.sleep(200);
                    socket.getOutputStream().write(rest.getBytes(StandardCharsets.UTF_8));
                }
                InputStream in = socket.getInputStream();
                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                // Reads one byte at a time until the zero-length last chunk or the end of the
                // stream, so a reply that is not chunked is read to the end.
                for (int b; !reply.toString("UTF-8").endsWith("\r\n0\r\n\r\n") && (b = in.read()) >= 0; ) {
                    reply.write(b);
                }
                return reply.toString("UTF-8");
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }

    /** Waits for the reply while running the main looper. */
    static String await(CompletableFuture<String> reply) throws Exception {
        // Up to 1000 rounds of 10 ms, about ten seconds. getNow gives "no reply" on a timeout, so
        // the failing assert shows that text.
        for (int i = 0; i < 1000 && !reply.isDone(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            AuthProxyTest.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return reply.getNow("no reply");
    }

    @Test
    public void theWebViewsRequestsGoThroughTheLocalProxyWithHttpsLinksTurnedToHttp() throws Exception {
        // "1" means the proxy is intercepting.
        assertEquals("1", app.exec("AuthProxy", "isInterceptingRequests", "[false]").getMessage());
        String port = String.valueOf(RequestRedirector.getInterceptorProxyPort());
        assertEquals("127.0.0.1:" + port, System.getProperty("http.proxyHost") + ":" + System.getProperty("http.proxyPort"));
        assertEquals("127.0.0.1:" + port, System.getProperty("https.proxyHost") + ":" + System.getProperty("https.proxyPort"));
        // The resource API turns https into http, so the web view sends those requests to the
        // proxy in plain form.
        assertEquals("http://h/x", app.getWebView().getResourceApi().remapUri(Uri.parse("https://h/x")).toString());

        try (Socket socket = connect()) {
            String moved = await(exchange(socket, "/moved"));
            assertTrue(moved, moved.startsWith("HTTP/1.1 302 ") && moved.contains("Transfer-Encoding: chunked\r\n"));
            // The redirect target is rewritten to http, and its host is added to the conversion
            // hosts, so the follow-up request goes out as https.
            assertTrue(moved, moved.contains("Location: http://h2.example.com/next\r\n"));
            assertTrue(AuthProxy.getHttpsConversionUrls().contains("h2.example.com"));
            // the empty body ends with one terminator, so the connection carries the next reply
            String page = await(exchange(socket, "/page"));
            assertTrue(page, page.startsWith("HTTP/1.1 200 "));
            assertTrue(page, page.contains("Content-type: text/html\r\n"));
            // https links in an html body are rewritten to http.
            assertTrue(page, page.contains("<img src=\"http://a.example.com/x.png\"><a href=\"http://b.example.com/\">b</a>"));
        }

        app.exec("AuthProxy", "stopIntercepting", "[]");
        assertEquals("0", app.exec("AuthProxy", "isInterceptingRequests", "[false]").getMessage());
        // Stopping puts back the property values saved before the test.
        assertEquals(savedProperties.get("http.proxyHost"), System.getProperty("http.proxyHost"));
        assertEquals(savedProperties.get("https.proxyPort"), System.getProperty("https.proxyPort"));
    }

    @Test
    public void aProxied404AfterThePageStartedShowsTheErrorPageUnlessItsUrlIsSkipped() throws Exception {
        // After this, a 404 for /usage/upload must not load the error page again.
        RequestWorker.skipErrorPageOn404For(Pattern.compile(Pattern.quote(base + "/usage")));
        WebView view = (WebView) app.getWebView().getView();
        // The error page gets the encoded failing URL and the error type as query parameters.
        String errorPage = "file:///android_asset/www/CannotReachHost.html?failingUrl=" + Uri.encode(base + "/missing")
                + "&errorType=Err_Type_FileNotFound";
        try (Socket socket = connect()) {
            // The error page only follows a 404 that arrives after a page has started.
            app.getWebView().postMessage("onPageStarted", "file:///android_asset/www/index.html");
            assertTrue(await(exchange(socket, "/missing")).startsWith("HTTP/1.1 404 "));
            assertEquals(errorPage, shadowOf(view).getLastLoadedUrl());

            app.getWebView().postMessage("onPageStarted", "file:///android_asset/www/index.html");
            assertTrue(await(exchange(socket, "/usage/upload")).startsWith("HTTP/1.1 404 "));
            // The last URL is still the first error page, so the skipped URL caused no new load.
            assertEquals(errorPage, shadowOf(view).getLastLoadedUrl());
        }
    }

    @Test
    public void aBasicChallengeOfAProxiedRequestIsAnsweredFromTheDialogThenFromTheCache() throws Exception {
        try (Socket socket = connect()) {
            // The reply is awaited in the background while the credentials dialog is filled in on
            // this thread.
            CompletableFuture<String> reply = exchange(socket, "/basic");
            AlertDialog dialog = AuthProxyTest.awaitCredentialsDialog();
            ViewGroup form = (ViewGroup) shadowOf(dialog).getView();
            ((EditText) form.getChildAt(1)).setText("u");
            ((EditText) form.getChildAt(2)).setText("p");
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            String welcome = await(reply);
            assertTrue(welcome, welcome.startsWith("HTTP/1.1 200 ") && welcome.endsWith("\r\nwelcome\r\n0\r\n\r\n"));

            int dialogs = ShadowDialog.getShownDialogs().size();
            // The same dialog count afterwards shows that the second challenge was answered from
            // the cache.
            assertTrue(await(exchange(socket, "/basic")).endsWith("\r\nwelcome\r\n0\r\n\r\n"));
            assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        }
    }

    @Test
    public void theProxyReadsABodyThatComesLaterAndKeepsServingAfterOddRequests() throws Exception {
        String post = "POST " + base + "/echo HTTP/1.1\r\nHost: " + base.substring(7) + "\r\n";
        try (Socket socket = connect()) {
            // Only three of the five body bytes come with the head; the proxy must wait for the
            // last two, sent 200 ms later.
            String echo = await(exchange(socket, post + "Content-Length: 5\r\n\r\nhel", "lo"));
            assertTrue(echo, echo.startsWith("HTTP/1.1 200 ") && echo.endsWith("\r\nhello\r\n0\r\n\r\n"));
        }
        try (Socket socket = connect()) {
            // A trailing space after the Content-Length value still gives a length of 5.
            String echo = await(exchange(socket, post + "Content-Length: 5 \r\n\r\nhello", ""));
            assertTrue(echo, echo.endsWith("\r\nhello\r\n0\r\n\r\n"));
        }
        // a client that half-closes after its request
        try (Socket socket = connect()) {
            socket.getOutputStream().write(("GET " + base + "/page HTTP/1.1\r\nHost: " + base.substring(7) + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            // shutdownOutput half-closes the socket, and the read then waits for any answer or for
            // the end of the stream.
            socket.shutdownOutput();
            socket.getInputStream().read();
        }
        // an html body that breaks off gets an error reply
        try (Socket socket = connect()) {
            // A cut html body is answered with status 0 and the reason "Error sending request",
            // and the same socket still serves the next request.
            assertTrue(await(exchange(socket, "/cut")).startsWith("HTTP/1.1 0 Error sending request\r\n"));
            assertTrue(await(exchange(socket, "/page")).startsWith("HTTP/1.1 200 "));
        }
    }

    @Test
    public void aBasicChallengeWhileTheActivityIsFinishingEndsAsCancelled() throws Exception {
        // With the activity finishing, no dialog is shown, and the 401 comes through to the
        // client.
        app.finish();
        try (Socket socket = connect()) {
            String reply = await(exchange(socket, "/basic"));
            assertTrue(reply, reply.startsWith("HTTP/1.1 401 "));
        }
    }

    @Test
    public void aNetworkChangeSendsTheProxiedRequestsThroughTheNewSystemProxy() throws Exception {
        // A second server acts as the system proxy and answers with the request URI it received,
        // which is the full origin URL for a proxied request.
        HttpServer systemProxy = serve(exchange -> {
            byte[] body = ("via proxy " + exchange.getRequestURI()).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        try (Socket socket = connect()) {
            ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
            shadowOf(connectivity).setProxyForNetwork(null, ProxyInfo.buildDirectProxy("127.0.0.1", systemProxy.getAddress().getPort()));
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            // The connectivity broadcast makes the plugin read the new network proxy; the idle
            // lets the receiver run.
            shadowOf(Looper.getMainLooper()).idle();

            String reply = await(exchange(socket, "/page"));
            // The origin URL in the reply shows that the request went through the new system
            // proxy.
            assertTrue(reply, reply.contains("via proxy " + base + "/page"));
        }
        try {
            // after a native page load the one receiver is still the manifest's
            app.getWebView().loadUrl("file:///android_asset/www/index.html");
            Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
            // Exactly one WifiChangeReceiver may handle the broadcast, even after a page load.
            assertEquals(1, shadowOf(app.getApplication()).getReceiversForIntent(change).stream()
                    .filter(receiver -> receiver instanceof WifiChangeReceiver).count());
            // a move to a network without a proxy after stopping sends requests directly
            app.exec("AuthProxy", "stopIntercepting", "[]");
            shadowOf(app.getSystemService(ConnectivityManager.class)).setProxyForNetwork(null, null);
            app.sendBroadcast(change);
            shadowOf(Looper.getMainLooper()).idle();
            String direct = app.exec("AuthProxy", "sendRequest", new JSONArray(new Object[] {"GET", base + "/page",
                    JSONObject.NULL, JSONObject.NULL, JSONObject.NULL, JSONObject.NULL, 5, JSONObject.NULL}).toString()).getMessage();
            // The reply holds the origin's page rather than the proxy server's text, so the
            // request went directly.
            assertTrue(direct, direct.contains("b.example.com"));
        } finally {
            // Stops the proxy server even when an assert fails.
            systemProxy.stop(0);
        }
    }
}
