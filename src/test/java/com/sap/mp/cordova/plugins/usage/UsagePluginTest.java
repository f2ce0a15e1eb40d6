/*
 * Robolectric tests for the Usage plugin against a local HttpServer that puts each request it gets
 * into the received queue as method, path and body. start() binds the server to a free port,
 * builds the upload URL from that port, creates a new activity and calls destroy so each test
 * begins with the plugin not initialized. The tests cover which actions answer before init, the
 * records that init, logging and timers produce and how they survive a key change and a restart,
 * and an upload that posts the records and then empties them.
 */
package com.sap.mp.cordova.plugins.usage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sap.mp.security.TestActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UsagePluginTest {
    /**
     * Status ordinals, because PluginResult.getStatus returns an int.
     */
    static final int OK = PluginResult.Status.OK.ordinal();
    static final int ERROR = PluginResult.Status.ERROR.ordinal();
    /**
     * The error text that each guarded action returns before init.
     */
    static final String NOT_INITIALIZED = "Usage plugin should be initialized with init function before calling other Usage functions.";

    TestActivity app;
    HttpServer server;
    String url;
    /** The requests the server received: method, path and body. */
    final BlockingQueue<String> received = new ArrayBlockingQueue<String>(10);

    @Before
    public void start() throws Exception {
        // Port 0 lets the system pick a free port; backlog 0 keeps the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            received.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // 201 with a length of -1 sends the status with no body.
            exchange.sendResponseHeaders(201, -1);
            exchange.close();
        });
        server.start();
        // The port is read back from the bound address, because it was chosen at bind time.
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/usage";
        app = Robolectric.buildActivity(TestActivity.class).setup().get();
        // Removes records and state that an earlier test may have left, so that checkExistence
        // starts out false.
        app.exec("Usage", "destroy", "[]");
    }

    @After
    public void stop() {
        // Stops at once, with no delay for running exchanges.
        server.stop(0);
    }

    @Test
    public void beforeInitOnlyTheUnguardedActionsAnswer() {
        // getMessage gives the JSON form of a boolean result, so false comes back as the text
        // false.
        assertEquals("false", app.exec("Usage", "isInitialized", "[]").getMessage());
        assertEquals("false", app.exec("Usage", "checkExistence", "[]").getMessage());
        String key = app.exec("Usage", "getRandomBytes", "[]").getStrMessage();
        // 32 random bytes give 44 base64 characters, and the DEFAULT flag adds a line break, which
        // makes 45.
        assertEquals(45, key.length());
        assertEquals(32, android.util.Base64.decode(key, android.util.Base64.DEFAULT).length);
        // Each guarded action, and an unknown action as well, fails the same way before init.
        for (String action : new String[] {"getReports", "uploadReport", "log", "changeEncryptionKey", "startUserSession", "closeUserSession", "unknown"}) {
            PluginResult result = app.exec("Usage", action, "[]");
            // The action name is the assertion message, so a failure shows which action answered.
            assertEquals(action, ERROR, result.getStatus());
            assertEquals(action, NOT_INITIALIZED, result.getStrMessage());
        }
    }

    @Test
    public void initRecordsSessionsEventsAndTimersThatGetReportsShows() throws Exception {
        assertEquals(OK, app.exec("Usage", "init", "[\"" + url + "\", \"secret\", 7]").getStatus());
        assertEquals("true", app.exec("Usage", "isInitialized", "[]").getMessage());
        assertEquals("true", app.exec("Usage", "checkExistence", "[]").getMessage());

        assertEquals(OK, app.exec("Usage", "startUserSession", "[]").getStatus());
        assertEquals(OK, app.exec("Usage", "log", "[\"evt\", {\"i_result\": \"success\"}, \"u1\"]").getStatus());
        // makeTimer returns the id that stopTimer needs in order to end that timer.
        String timerId = app.exec("Usage", "makeTimer", "[\"t\"]").getStrMessage();
        assertEquals(OK, app.exec("Usage", "stopTimer", "[\"" + timerId + "\", {}, \"u2\"]").getStatus());
        assertEquals(OK, app.exec("Usage", "timeStart", "[\"k\"]").getStatus());
        // timeStart and timeEnd match by the key k, not by a returned id.
        assertEquals(OK, app.exec("Usage", "timeEnd", "[\"k\", {\"i_case\": \"5\"}, \"u3\"]").getStatus());
        assertEquals(OK, app.exec("Usage", "closeUserSession", "[]").getStatus());
        PluginResult bogus = app.exec("Usage", "log", "[\"evt\", {\"bogus\": \"x\"}, \"u\"]");
        assertEquals(ERROR, bogus.getStatus());
        // An info key that is not an enum constant fails in Enum.valueOf, whose message starts
        // this way, and it adds no record.
        assertTrue(bogus.getStrMessage(), bogus.getStrMessage().startsWith("No enum constant"));

        JSONArray reports = new JSONArray(app.exec("Usage", "getReports", "[]").getStrMessage());
        // Five records in call order: session start, event, makeTimer timer, named timer, session
        // close; the bogus log is not among them.
        assertEquals(5, reports.length());
        assertEquals("start", reports.getJSONObject(0).getString("key"));
        JSONObject event = reports.getJSONObject(1);
        assertEquals("event evt success u1", event.getString("type") + " " + event.getString("key") + " "
                + event.getJSONObject("info").getString("i_result") + " " + event.getString("userInfo"));
        JSONObject timer = reports.getJSONObject(2);
        assertEquals("timer t u2", timer.getString("type") + " " + timer.getString("key") + " " + timer.getString("userInfo"));
        assertTrue(timer.getLong("duration") >= 0);
        JSONObject named = reports.getJSONObject(3);
        assertEquals("timer k 5", named.getString("type") + " " + named.getString("key") + " " + named.getJSONObject("info").getString("i_case"));
        assertEquals("close", reports.getJSONObject(4).getString("key"));
        byte[] stored = Files.readAllBytes(new File(app.getFilesDir(), "usage/records").toPath());
        // ISO_8859_1 maps each byte to one char, so the search runs over the raw file bytes and
        // shows that the event name is not in the file as plain text.
        assertFalse(new String(stored, StandardCharsets.ISO_8859_1).contains("evt"));

        // the records outlive a key change and a new start with the new key
        assertEquals(OK, app.exec("Usage", "changeEncryptionKey", "[\"secret\", \"other\"]").getStatus());
        // A new activity stands in for a restart; init with the new key must read the same
        // records.
        app = Robolectric.buildActivity(TestActivity.class).setup().get();
        assertEquals(OK, app.exec("Usage", "init", "[\"" + url + "\", \"other\"]").getStatus());
        // The reports text must be identical to the one read before the key change.
        assertEquals(reports.toString(), app.exec("Usage", "getReports", "[]").getStrMessage());

        assertEquals(OK, app.exec("Usage", "destroy", "[]").getStatus());
        assertEquals("false", app.exec("Usage", "checkExistence", "[]").getMessage());
        // After destroy the plugin is back to not initialized, so getReports fails again.
        assertEquals(NOT_INITIALIZED, app.exec("Usage", "getReports", "[]").getStrMessage());
    }

    @Test
    public void uploadReportPostsTheRecordsToTheInitUrlAndDropsThemWhenTaken() throws Exception {
        // init with only the URL argument.
        app.exec("Usage", "init", "[\"" + url + "\"]");
        app.exec("Usage", "log", "[\"sent\", {}, \"u\"]");

        assertEquals(OK, app.exec("Usage", "uploadReport", "[]").getStatus());
        // Waits up to ten seconds for the upload to reach the server.
        String request = received.poll(10, TimeUnit.SECONDS);
        // The body is a JSON array whose first record is the logged event named sent.
        assertTrue(request, request.startsWith("POST /usage [{\"type\":\"event\",\"key\":\"sent\""));
        // The records are dropped only after the upload completes, so getReports is polled every
        // 20 ms for up to ten seconds until it returns an empty array.
        long end = System.currentTimeMillis() + 10000;
        while (!app.exec("Usage", "getReports", "[]").getStrMessage().equals("[]")) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
