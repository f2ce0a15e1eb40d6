/*
 * Exercises the Logging plugin's actions end to end: level changes, stored entries, the
 * HTML-formatted log, settings held in preferences, a console-only destination, upload to a server
 * and emailing the log file. A JDK HttpServer on a free loopback port receives uploads; its
 * handler keeps the last request in seen and replies with the code in status, so a test can switch
 * it to failure. Each test starts from a cleared log, and stop() returns the destination to
 * filesystem plus console, which the stored-entry tests rely on since console-only keeps entries
 * out of the stored log.
 */
package com.sap.mp.cordova.plugins.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.sap.mp.security.TestActivity;
import com.sap.smp.client.supportability.ClientLogLevel;
import com.sap.smp.client.supportability.Supportability;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.cordova.PluginResult;
import org.apache.cordova.Whitelist;
import org.apache.cordova.whitelist.WhitelistPlugin;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {
    static final int OK = PluginResult.Status.OK.ordinal();
    static final int ERROR = PluginResult.Status.ERROR.ordinal();

    TestActivity app;
    HttpServer server;
    /**
     * JSON argument for uploadLog: the application connection id, which reaches the server as a
     * request header, and a registration context pointing at the local server over plain HTTP.
     */
    String connectionInfo;
    /** What the server saw: method, path, app connection id and body. */
    final Map<String, String> seen = new ConcurrentHashMap<String, String>();
    /**
     * Volatile because the handler reads it on the server's threads while the test thread changes
     * it.
     */
    volatile int status = 200;

    @Before
    public void start() throws Exception {
        // Port 0 asks for any free port; the chosen port is read back from getAddress when
        // building the connection info and the expected URLs.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            seen.put("request", exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " "
                    + exchange.getRequestHeaders().getFirst("X-SMP-APPCID") + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] reply = (status == 200 ? "" : "boom").getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer there is no body, which the empty 200 reply needs;
            // any other status gets the body boom.
            exchange.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        connectionInfo = new JSONObject().put("applicationConnectionId", "cid1").put("registrationContext", new JSONObject()
                .put("serverHost", "127.0.0.1").put("serverPort", server.getAddress().getPort()).put("https", false)).toString();
        app = Robolectric.buildActivity(TestActivity.class).setup().get();
        // Starts each test from an empty log, since the entry counts and the exact texts below
        // assume only this test's entries.
        assertEquals(OK, app.exec("Logging", "clearLog", "[]").getStatus());
    }

    @After
    public void stop() {
        server.stop(0);
        app.exec("Logging", "setDestination", "[[\"FILESYSTEM\", \"CONSOLE\"]]");
    }

    @Test
    public void logActionsStoreTheEntriesThatTheLevelKeeps() {
        assertEquals(OK, app.exec("Logging", "setLogLevel", "[\"debug\"]").getStatus());
        assertEquals("DEBUG", app.exec("Logging", "getLogLevel", "[]").getStrMessage());
        // The level is saved to default shared preferences in the case it was given, while
        // getLogLevel reports it in upper case.
        assertEquals("debug", prefs().getString("loggerLogLevel", null));
        assertEquals(OK, app.exec("Logging", "logDebug", "[\"hello\", \"T\"]").getStatus());
        app.exec("Logging", "logInfo", "[\"info\"]");
        app.exec("Logging", "logWarning", "[\"warn\", \"T\"]");
        app.exec("Logging", "setLogLevel", "[\"ERROR\"]");
        assertEquals("ERROR", app.exec("Logging", "getLogLevel", "[]").getStrMessage());
        app.exec("Logging", "logInfo", "[\"dropped\"]");
        app.exec("Logging", "logError", "[\"error\", \"T\"]");

        String entries = app.exec("Logging", "getLogEntries", "[]").getStrMessage();
        // Four lines: debug, info and warning kept while the level is DEBUG, then only the error
        // once it is ERROR; the info sent at ERROR is dropped.
        assertEquals(entries, 4, entries.split("\n").length);
        assertTrue(entries, entries.contains("DEBUG SMP_LOGGER [T] hello\n"));
        // With no tag argument the entry carries the logger's own tag in the brackets.
        assertTrue(entries, entries.contains("INFO SMP_LOGGER [SMP_LOGGER] info\n"));
        assertTrue(entries, entries.contains("WARNING SMP_LOGGER [T] warn\n"));
        assertTrue(entries, entries.contains("ERROR SMP_LOGGER [T] error\n"));
        assertFalse(entries, entries.contains("dropped"));
    }

    @Test
    public void formattedLogShowsTheNewestEntryFirstWithItsMillisecondsAndItsTextAsText() {
        app.exec("Logging", "logError", "[\"first\"]");
        app.exec("Logging", "logError", "[\"second\"]");

        String rows = app.exec("Logging", "getFormattedLog", "[]").getStrMessage();
        // Each row holds the date with milliseconds after a colon and a zone offset, then tag,
        // level, the bracketed source tag and the text; row classes alternate even and odd.
        Matcher row = Pattern.compile("<tr class=\"(even|odd)\"><td>\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d:(\\d{3})[+-]\\d{4} "
                + "SMP_LOGGER ERROR \\[SMP_LOGGER\\] (\\w+)</td></tr>").matcher(rows);
        assertTrue(rows, row.find());
        // Newest first: the second entry is the first row and has class odd.
        assertEquals("odd", row.group(1));
        assertEquals("second", row.group(3));
        // Index 1 of the stored entry list is the second entry, so its milliseconds, padded to
        // three digits, must match the first row; for 7 ms the row shows 007.
        Calendar date = Supportability.getInstance().getClientLogManager(null).getLogEntries(ClientLogLevel.ALL).get(1).getDate();
        assertEquals(String.format("%03d", date.get(Calendar.MILLISECOND)), row.group(2));
        assertTrue(rows, row.find());
        assertEquals("first", row.group(3));
        assertFalse(rows, row.find());

        app.exec("Logging", "clearLog", "[]");
        app.exec("Logging", "logError", "[\"a < b & c > d\", \"R&D\"]");
        rows = app.exec("Logging", "getFormattedLog", "[]").getStrMessage();
        // Both the text and the tag are HTML-escaped, so <, & and > come out as entities.
        assertTrue(rows, rows.endsWith(" SMP_LOGGER ERROR [R&amp;D] a &lt; b &amp; c &gt; d</td></tr>"));
    }

    @Test
    public void theSettingsScreensPreferencesSetTheLevelAndClearTheLog() {
        // Writing the preference directly, as a settings screen would, changes the level that
        // getLogLevel reports.
        prefs().edit().putString("loggerLogLevel", "INFO").commit();
        assertEquals("INFO", app.exec("Logging", "getLogLevel", "[]").getStrMessage());
        app.exec("Logging", "logInfo", "[\"kept until cleared\"]");
        assertTrue(app.exec("Logging", "getLogEntries", "[]").getStrMessage().contains("kept until cleared"));

        // The value is flipped rather than set, so the preference changes whatever an earlier run
        // left in it, and that change clears the log.
        prefs().edit().putBoolean("ClearLog", !prefs().getBoolean("ClearLog", false)).commit();
        assertEquals("", app.exec("Logging", "getLogEntries", "[]").getStrMessage());
        app.exec("Logging", "logError", "[\"e\"]");
        assertEquals(OK, app.exec("Logging", "clearLog", "[]").getStatus());
        assertEquals("", app.exec("Logging", "getLogEntries", "[]").getStrMessage());
    }

    @Test
    public void setDestinationToTheConsoleKeepsNewEntriesOutOfTheStoredLog() {
        // With only CONSOLE as destination, entries go to the Android log and are not stored.
        assertEquals(OK, app.exec("Logging", "setDestination", "[[\"CONSOLE\"]]").getStatus());
        app.exec("Logging", "logError", "[\"console only\"]");

        assertEquals("", app.exec("Logging", "getLogEntries", "[]").getStrMessage());
        // The console message is the bracketed tag followed by the text.
        assertTrue(ShadowLog.getLogsForTag("SMP_LOGGER").stream().anyMatch(item -> item.msg.equals("[SMP_LOGGER] console only")));
    }

    @Test
    public void uploadLogPostsTheStoredEntriesToTheServersClientlogs() throws Exception {
        app.exec("Logging", "logError", "[\"to the server\"]");
        // The stored entries are posted to /clientlogs with the connection id, as the recorded
        // request line shows.
        assertEquals(OK, app.exec("Logging", "uploadLog", "[" + connectionInfo + "]").getStatus());
        String request = seen.get("request");
        assertTrue(request, request.startsWith("POST /clientlogs cid1 "));
        assertTrue(request, request.contains("ERROR SMP_LOGGER [SMP_LOGGER] to the server\n"));

        // With the server answering 500, uploadLog fails and reports the status code and response
        // body as JSON.
        status = 500;
        PluginResult failed = app.exec("Logging", "uploadLog", "[" + connectionInfo + "]");
        assertEquals(ERROR, failed.getStatus());
        assertEquals("{\"statusCode\":500,\"statusMessage\":\"boom\"}", failed.getMessage());

        ((WhitelistPlugin) app.plugin("Whitelist")).setAllowedRequests(new Whitelist());
        // With an empty request allow-list the upload is refused without reaching the server,
        // reported as status code 0 and a message naming the refused URL.
        PluginResult refused = app.exec("Logging", "uploadLog", "[" + connectionInfo + "]");
        assertEquals(ERROR, refused.getStatus());
        JSONObject message = new JSONObject(refused.getMessage());
        assertEquals(0, message.getInt("statusCode"));
        assertEquals("ERROR whitelist rejection: url='http://127.0.0.1:" + server.getAddress().getPort() + "/clientlogs'",
                message.getString("statusMessage"));
    }

    @Test
    public void emailLogOffersTheWrittenLogFileThroughTheProviderToAnEmailApp() throws Exception {
        // Registers an activity that handles ACTION_SEND of message/rfc822, so the plugin finds an
        // email app to offer in the chooser.
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new android.content.pm.ActivityInfo();
        mailApp.activityInfo.packageName = "mail.app";
        mailApp.activityInfo.name = "mail.app.Compose";
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addDataType("message/rfc822");
        mailApp.filter = filter;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("message/rfc822"), mailApp);
        app.exec("Logging", "logError", "[\"mail me\"]");

        // The outcome is checked through the activity started for a result, not through a plugin
        // result.
        app.send("Logging", "emailLog", "[\"a@b.c\", \"subject\", \"body\"]");

        Intent chooser = shadowOf(app).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertEquals("a@b.c", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("subject", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("body", mail.getStringExtra(Intent.EXTRA_TEXT));
        Uri stream = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        // The attachment is a content URI for logEmails/emailLog.txt under the app's files
        // directory.
        assertEquals("content://com.sap.mp.security.KapselLogger/logEmails/emailLog.txt", stream.toString());
        String attached = new String(app.getContentResolver().openInputStream(stream).readAllBytes(), StandardCharsets.UTF_8);
        // The attached file holds the stored entries as plain lines: date, tag, level, bracketed
        // tag and text.
        assertTrue(attached, attached.matches("[-\\d: +]+ SMP_LOGGER ERROR \\[SMP_LOGGER\\] mail me\n"));
        // The resolver and the files directory give the same text, so the provider serves the file
        // the plugin wrote.
        assertEquals(attached, new String(Files.readAllBytes(new File(app.getFilesDir(), "logEmails/emailLog.txt").toPath())));
    }

    private SharedPreferences prefs() {
        // Runs any tasks queued on the main looper before the preferences are read or written.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return PreferenceManager.getDefaultSharedPreferences(app);
    }
}
