/*
 * Drives the E2ETrace plugin through a Robolectric TestActivity and checks the trace documents it
 * uploads to a local HttpServer. connInfo points the registration context at that server with
 * connection id cid1. The answer handler stores the last upload in seen and replies with
 * answerStatus, which a test can change to make the upload fail. Tests start and end traces,
 * record requests with traceBefore and traceAfter, then upload and look for parts of the XML text
 * with count and regular expressions.
 */
package com.sap.mp.cordova.plugins.e2etrace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sap.mp.security.TestActivity;
import com.sap.smp.client.supportability.E2ETraceManager;
import com.sap.smp.client.supportability.Supportability;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class E2ETraceTest {
    TestActivity app;
    HttpServer server;
    String connInfo;
    /**
     * Volatile because the test thread sets it and the server thread reads it.
     */
    volatile int answerStatus = 200;
    /** The last upload the server saw: method, path, connection id header and body. */
    volatile String seen = "";

    @Before
    public void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::answer);
        server.start();
        // The uploadTrace argument array: one connection object with id cid1 and a context at the
        // server's host and port over plain http.
        connInfo = "[{\"applicationConnectionId\":\"cid1\",\"registrationContext\":{\"serverHost\":\"127.0.0.1\",\"serverPort\":"
                + server.getAddress().getPort() + ",\"https\":false}}]";
        app = Robolectric.buildActivity(TestActivity.class).setup().get();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        seen = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " "
                + exchange.getRequestHeaders().getFirst("X-SMP-APPCID") + " " + new String(body, StandardCharsets.UTF_8);
        // A 200 has an empty body; any other status sends "trace refused", which the failed upload
        // reports as its statusMessage.
        byte[] answer = (answerStatus == 200 ? "" : "trace refused").getBytes(StandardCharsets.UTF_8);
        // To HttpServer, -1 means no body at all, while 0 would mean a chunked body.
        exchange.sendResponseHeaders(answerStatus, answer.length == 0 ? -1 : answer.length);
        exchange.getResponseBody().write(answer);
        exchange.close();
    }

    /** Uploads the trace, expects OK and returns the document the server received at /btx. */
    private String upload() {
        // exec returns only once there is a result, so seen already holds this upload: a POST to
        // /btx with X-SMP-APPCID cid1 and an XML body.
        PluginResult result = app.exec("E2ETrace", "uploadTrace", connInfo);
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        assertTrue(seen, seen.startsWith("POST /btx cid1 <?xml"));
        return seen;
    }

    private static int count(String text, String part) {
        // The limit -1 keeps trailing empty parts, so parts minus one counts the occurrences:
        // "a<step b<step " splits into a, b and "", giving 2.
        return text.split(Pattern.quote(part), -1).length - 1;
    }

    @Test
    public void startAndEndTraceRecordATransactionWithOneStep() {
        app.send("E2ETrace", "startTrace", "[\"tx1\"]");
        // A second startTrace while a trace is running is ignored, so the document names tx1 only.
        app.send("E2ETrace", "startTrace", "[\"ignored\"]");
        app.send("E2ETrace", "endTrace", "[]");
        String document = upload();
        assertTrue(document, document.contains("<transaction name=\"tx1\"") && !document.contains("ignored"));
        // startTrace and endTrace alone yield exactly one step.
        assertEquals(1, count(document, "<step "));
    }

    @Test
    public void traceBeforeAndAfterRecordTheRequest() {
        // A null name gives the transaction the name kapsel.
        app.send("E2ETrace", "startTrace", "[null]");
        app.send("E2ETrace", "traceBefore", "[{\"method\":\"GET\",\"url\":\"http://h/x\",\"headers\":{\"A\":\"1\"}}]");
        app.send("E2ETrace", "traceAfter", "[\"http://h/x\",{\"status\":200,\"data\":\"abc\",\"headers\":{\"B\":\"2\"}}]");
        // a url that traceBefore never saw is ignored, as traceAfter is without a step
        assertTrue(app.results(app.send("E2ETrace", "traceAfter", "[\"http://h/y\",{\"status\":404}]")).isEmpty());
        String document = upload();
        assertTrue(document, document.contains("<transaction name=\"kapsel\""));
        // The response data abc counts as 3 bytes received and the request without a body as 0
        // sent; the captured correlation id must match the X-CorrelationID header that the plugin
        // added.
        Matcher request = Pattern.compile("<request correlationId=\"([^\"]+)\" returnCode=\"200\" bytesSent=\"0\" bytesReceived=\"3\"")
                .matcher(document);
        assertTrue(document, request.find());
        assertTrue(document, document.contains("<requestLine>GET http://h/x</requestLine><requestHeader name=\"A\">1</requestHeader>"));
        assertTrue(document, document.contains("<requestHeader name=\"X-CorrelationID\">" + request.group(1) + "</requestHeader>"));
        assertTrue(document, document.contains("<requestHeader name=\"SAP-PASSPORT\">"));
        assertTrue(document, document.contains("<responseHeader name=\"B\">2</responseHeader>"));
    }

    @Test
    public void setTraceLevelShowsInTheUpload() {
        // A level set before startTrace shows up in the uploaded document.
        app.send("E2ETrace", "setTraceLevel", "[\"HIGH\"]");
        app.send("E2ETrace", "startTrace", "[\"tx2\"]");
        assertTrue(upload().contains("level=\"HIGH\""));
    }

    @Test
    public void uploadTraceFailures() throws Exception {
        // An upload before any startTrace fails at once with a fixed message.
        PluginResult result = app.exec("E2ETrace", "uploadTrace", connInfo);
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        assertEquals("A trace must be started before it can be uploaded.  Call startTrace before uploadTrace.", result.getStrMessage());

        // With the server answering 500, the error result carries the server's status and body as
        // statusCode and statusMessage.
        answerStatus = 500;
        app.send("E2ETrace", "startTrace", "[\"tx3\"]");
        result = app.exec("E2ETrace", "uploadTrace", connInfo);
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        JSONObject error = new JSONObject(result.getMessage());
        assertEquals(500, error.getInt("statusCode"));
        assertEquals("trace refused", error.getString("statusMessage"));
    }

    @Test
    public void uploadTraceAnswersWhenTheUploadCannotStart() {
        app.send("E2ETrace", "startTrace", "[\"tx4\"]");
        // An empty connection object, or one with a negative port, fails without anything being
        // uploaded.
        assertEquals(PluginResult.Status.ERROR.ordinal(), app.exec("E2ETrace", "uploadTrace", "[{}]").getStatus());
        assertEquals(PluginResult.Status.ERROR.ordinal(), app.exec("E2ETrace", "uploadTrace", connInfo.replaceFirst("\"serverPort\":\\d+", "\"serverPort\":-2")).getStatus());

        // two uploads of one trace: both pass the check before either takes the trace (the manager's
        // lock holds them), so the second finds nothing to upload
        E2ETraceManager manager = Supportability.getInstance().getE2ETraceManager(app.getApplicationContext());
        String first;
        String second;
        synchronized (manager) {
            first = app.send("E2ETrace", "uploadTrace", connInfo);
            second = app.send("E2ETrace", "uploadTrace", connInfo);
        }
        // The two results may come back in either order; since OK's ordinal is lower than ERROR's,
        // min and max check for one of each.
        int one = app.result(first, 0).getStatus();
        int other = app.result(second, 0).getStatus();
        assertEquals(PluginResult.Status.OK.ordinal(), Math.min(one, other));
        assertEquals(PluginResult.Status.ERROR.ordinal(), Math.max(one, other));
        // The upload that succeeded carried the tx4 transaction.
        assertTrue(seen, seen.contains("<transaction name=\"tx4\""));
    }
}
