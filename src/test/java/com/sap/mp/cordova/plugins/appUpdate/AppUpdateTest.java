/*
 * Robolectric tests that drive the AppUpdate plugin through its Cordova actions and web view
 * callbacks, against a local HttpServer that answers the ListApps query and serves the update zip
 * by byte range. Each test starts from a reset AppManager singleton, a fresh activity and 1 MB of
 * reported free space. update() collects the events of one update action, and types() reduces them
 * to their sequence of types. The volatile fields steer the server's answers. openBridge and
 * pageMessages read what native code queued for the page, through the same prompt calls the page
 * makes.
 */
package com.sap.mp.cordova.plugins.appUpdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import com.sap.mp.security.TestActivity;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
    /**
     * The bundled start page; app.json and the web view's last URL are compared against it
     * whenever no downloaded revision is in use.
     */
    static final String START = "file:///android_asset/www/index.html";

    TestActivity app;
    File files;
    HttpServer server;
    String connection;
    /**
     * Volatile because the server's handler threads read these fields while the tests change them
     * between update calls.
     */
    volatile int listStatus = 200;
    volatile String updateType = "complete";
    volatile byte[] zip;
    /** When set, the full download stops after 8 KB until it is counted down. */
    volatile CountDownLatch hold;
    /**
     * A copy-on-write list, as server threads add to it while the test thread reads it; entries
     * are "appcid body" for ListApps and the raw Range header for downloads.
     */
    final List<String> seen = new CopyOnWriteArrayList<String>();
    /**
     * The value returned by gap_init, needed by every later gap_poll.
     */
    String secret;

    @Before
    public void start() throws Exception {
        // the app manager as a new process finds it
        AppManager.getInstance().uninitialize();
        // Clearing _appInfo by reflection makes the singleton read the app's info again, so no
        // test sees state left by the previous one.
        Field appInfo = AppManager.class.getDeclaredField("_appInfo");
        appInfo.setAccessible(true);
        appInfo.set(AppManager.getInstance(), null);
        // Port 0 picks a free port, which the connection JSON and the ListApps reply both read
        // back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::answer);
        server.start();
        // The registration points the plugin at this server over plain HTTP, with "cid" as the
        // connection id that ListApps must carry.
        connection = "[{\"applicationConnectionId\":\"cid\",\"applicationId\":\"app\",\"registrationContext\":"
                + "{\"serverHost\":\"127.0.0.1\",\"serverPort\":" + server.getAddress().getPort() + ",\"https\":false}}]";
        app = Robolectric.buildActivity(TestActivity.class).setup().get();
        files = app.getFilesDir();
        // Total, free and available blocks all 1<<20; the space test later registers 0 available
        // blocks.
        ShadowStatFs.registerStats(files, 1 << 20, 1 << 20, 1 << 20);
        // The zip's config.xml names start.html as its content, which is why the installed URL
        // ends in documents/start.html.
        zip = zip("www/start.html", "new", "config.xml", "<widget><content src=\"start.html\"/></widget>");
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /** The lifecycle server: ListApps offers revision 2 of the zip, which is served in ranges. */
    private void answer(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        // By default the whole zip is sent; a Range header narrows from and to below.
        int from = 0;
        int to = zip.length - 1;
        byte[] reply = zip;
        if (exchange.getRequestURI().getPath().equals("/odata/lcm/v1/ListApps")) {
            seen.add(exchange.getRequestHeaders().getFirst("X-SMP-APPCID") + " " + new String(body, StandardCharsets.UTF_8));
            reply = ("{\"d\":{\"results\":[{\"Revision\":2,\"Size\":" + zip.length + ",\"UpdateType\":\"" + updateType
                    + "\",\"Path\":\"http://127.0.0.1:" + server.getAddress().getPort() + "/lcm/app.zip\"}]}}")
                    .getBytes(StandardCharsets.UTF_8);
            // Sets to so the final write sends the whole JSON reply, not a range of the zip.
            to = reply.length - 1;
            exchange.sendResponseHeaders(listStatus, reply.length);
        } else {
            String range = exchange.getRequestHeaders().getFirst("Range");
            seen.add(range);
            // "bytes=" is six characters. "bytes=10-19" gives from 10 and to 19, while "bytes=0-"
            // splits into just ["0"], so to stays at the zip's last byte.
            String[] bounds = range.substring(6).split("-");
            from = Integer.parseInt(bounds[0]);
            to = bounds.length > 1 ? Integer.parseInt(bounds[1]) : to;
            exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/" + zip.length);
            // The declared length must match the bytes written, e.g. 10 for 10-19.
            exchange.sendResponseHeaders(206, to - from + 1);
        }
        OutputStream out = exchange.getResponseBody();
        CountDownLatch wait = hold;
        // Only an open-ended download of the whole zip is held; reply == zip excludes ListApps,
        // and short probes such as 0-9 pass straight through.
        if (wait != null && reply == zip && from == 0 && to == zip.length - 1) {
            out.write(zip, 0, 8192);
            out.flush();
            try {
                wait.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            // After the latch opens, the write below sends the rest of the zip from byte 8192 on.
            from = 8192;
        }
        out.write(reply, from, to - from + 1);
        exchange.close();
    }

    static byte[] zip(String... namesAndTexts) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            // Stored entries keep the zip at least as large as its texts, so a 20000-character
            // file puts the zip past the 8192-byte hold point.
            out.setLevel(Deflater.NO_COMPRESSION);
            // Arguments alternate between entry name and text; an odd count throws on the missing
            // text.
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndTexts[i]));
                out.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }

    /** The events that an update sends, up to its final result. */
    List<JSONObject> update() throws Exception {
        String id = app.send("AppUpdate", "update", connection);
        List<JSONObject> events = new ArrayList<JSONObject>();
        // A result with keepCallback false ends the loop and is not added, so the list holds every
        // event the plugin sent before it.
        for (PluginResult result; (result = app.result(id, events.size())).getKeepCallback(); ) {
            events.add(new JSONObject(result.getMessage()));
        }
        return events;
    }

    static String types(List<JSONObject> events) {
        StringBuilder types = new StringBuilder();
        for (JSONObject event : events) {
            String type = event.optString("type");
            // Only a repeat of the type just appended is skipped, so "checking progress progress
            // updateready" becomes "checking progress updateready".
            if (!types.toString().endsWith(type + " ")) {
                types.append(type).append(' ');
            }
        }
        return types.toString().trim();
    }

    String read(String path) throws IOException {
        return new String(Files.readAllBytes(new File(files, path).toPath()), StandardCharsets.UTF_8);
    }

    WebView webView() {
        return (WebView) app.getWebView().getView();
    }

    /** Opens the bridge from native code to the page, as the page's cordova.js does. */
    void openBridge() {
        secret = prompt("gap_init:0");
    }

    /** What native code sent to the page since the last look, taken as cordova.js polls for it. */
    String pageMessages() {
        return prompt("gap_poll:" + secret);
    }

    String prompt(String value) {
        // The receiver does nothing; onJsPrompt stores its answer in the result, which is read
        // back below.
        JsPromptResult result = new JsPromptResult(r -> { });
        // The prompt goes through the web view's chrome client as if the page at START had raised
        // it.
        shadowOf(webView()).getWebChromeClient().onJsPrompt(webView(), START, "", value, result);
        return result.getStringResult();
    }

    @Test
    public void updateDownloadsTheNewRevisionAndReportsEachStep() throws Exception {
        List<JSONObject> events = update();

        assertEquals("checking downloading progress updateready", types(events));
        // The last progress event, just before updateready, reports the whole zip as both loaded
        // and total.
        JSONObject done = events.get(events.size() - 2);
        assertEquals(zip.length, done.getInt("loaded"));
        assertEquals(zip.length, done.getInt("total"));
        assertEquals(2, events.get(events.size() - 1).getInt("revision"));
        // substring(4) strips the "cid " prefix that answer put before the request body.
        JSONObject request = new JSONObject(seen.get(0).substring(4));
        assertTrue(seen.get(0).startsWith("cid "));
        assertEquals("3.0", request.getString("clientVersion"));
        assertEquals("Android", request.getString("osName"));
        assertEquals(1, request.getInt("appRevision")); // config.xml's hybridapprevision
        assertEquals("new", read("download/www/start.html"));
        assertEquals(2, new JSONObject(read("download/__updateInfo.json")).getInt("Revision"));
    }

    @Test
    public void updateReportsNoUpdateServerErrorsTooLittleSpaceAndTooLargeForCellular() throws Exception {
        // Each status from ListApps leads to a different final event type.
        listStatus = 404;
        assertEquals("checking noupdate", types(update()));

        listStatus = 500;
        List<JSONObject> events = update();
        assertEquals("checking error", types(events));
        assertEquals(500, events.get(1).getInt("statusCode"));

        listStatus = 200;
        // Zero available blocks leaves no room for the download.
        ShadowStatFs.registerStats(files, 1 << 20, 1 << 20, 0);
        assertEquals("checking insufficientspace", types(update()));

        // The limit is one byte below the zip's size, so the zip only just exceeds it.
        app.getWebView().getPreferences().set("appUpdateWifiDownloadLimit", zip.length - 1);
        app.getWebView().getPluginManager().init(); // the plugins are made anew, as when a page is loaded
        assertEquals("checking updateTooLargeForCellular", types(update()));
    }

    private void installRevision2() throws Exception {
        update();
        openBridge();
        // The bridge is opened first so that the page navigation reloadApp queues can be polled
        // afterwards.
        assertEquals(PluginResult.Status.OK.ordinal(), app.exec("AppUpdate", "reloadApp", "[]").getStatus());
    }

    @Test
    public void reloadAppInstallsTheDownloadAndSendsTheWebViewToItsStartPage() throws Exception {
        installRevision2();

        String url = "file://" + new File(files, "documents/start.html");
        assertEquals(new JSONObject().put("revision", 2).put("url", url).toString(), read("app.json"));
        assertEquals("new", read("documents/start.html"));
        assertTrue(new File(files, "documents/config.xml").exists());
        // Installing moves the download out, leaving the download folder empty.
        assertEquals(0, new File(files, "download").list().length);
        assertTrue(pageMessages().contains("window.location.replace('" + url + "');"));
        assertTrue(shadowOf(webView()).wasClearCacheCalled());
        assertTrue(shadowOf(webView()).wasClearHistoryCalled());
    }

    @Test
    public void aFirstDeltaUpdateCopiesTheBundledAppAndDeletesTheFilesAndFoldersThatItsDeltaListNames() throws Exception {
        updateType = "delta";
        // The delta list names one file and one folder that must be removed from the installed
        // copy.
        zip = zip("www/start.html", "new", ".smpdelta", "{\"delta\":{\"deleted\":[\"www/old.html\",\"www/img\"]}}");

        update();
        // a folder beside the bundled app that the download copied
        new File(files, "documents/img").mkdirs();
        Files.write(new File(files, "documents/img/logo.png").toPath(), new byte[] {1});
        openBridge();
        assertEquals(PluginResult.Status.OK.ordinal(), app.exec("AppUpdate", "reloadApp", "[]").getStatus());

        // without an asset.index, the bundled www/index.html and www/old.html were listed and copied
        assertTrue(read("documents/index.html").contains("The app is running."));
        assertEquals("new", read("documents/start.html"));
        assertFalse(new File(files, "documents/old.html").exists());
        assertFalse(new File(files, "documents/img/logo.png").exists());
        assertEquals("file://" + new File(files, "documents/index.html"), new JSONObject(read("app.json")).getString("url"));
    }

    @Test
    public void cancelDownloadStopsTheDownloadAndTheNextUpdateResumesIt() throws Exception {
        // 20000 characters make a zip well over 8192 bytes, so the held download stops partway
        // through.
        zip = zip("www/start.html", "x".repeat(20000));
        hold = new CountDownLatch(1);
        String id = app.send("AppUpdate", "update", connection);
        // Events 0 and 1 are checking and downloading; event 2 is the first progress event, sent
        // while the server is held.
        assertEquals("progress", new JSONObject(app.result(id, 2).getMessage()).getString("type"));

        assertEquals(PluginResult.Status.OK.ordinal(), app.exec("AppUpdate", "cancelDownload", "[]").getStatus());
        // Releasing the latch lets the server finish writing; the events that follow up to the
        // final one must all be progress.
        hold.countDown();
        int index = 3;
        while (app.result(id, index).getKeepCallback()) {
            assertEquals("progress", new JSONObject(app.result(id, index++).getMessage()).getString("type"));
        }
        // After the cancel, a partial zip and progress.json remain for the next update to resume
        // from.
        long partial = new File(files, "download/download.zip").length();
        assertTrue(partial < zip.length);
        assertTrue(new File(files, "download/progress.json").exists());

        hold = null;
        assertEquals("checking downloading progress updateready", types(update()));
        // The asserted order: the first download from 0, the probes 0-9 and 10-19, then a resume
        // at the partial file's length.
        assertEquals(List.of("bytes=0-", "bytes=0-9", "bytes=10-19", "bytes=" + partial + "-"), seen.stream().filter(s -> s.startsWith("bytes")).toList());
        assertEquals("x".repeat(20000), read("download/www/start.html"));
    }

    @Test
    public void resetGoesBackToTheBundledAppAndItsStartPage() throws Exception {
        installRevision2();
        // Draining the queue here means the later check sees only what reset queued.
        pageMessages();

        assertEquals(PluginResult.Status.OK.ordinal(), app.exec("AppUpdate", "reset", "[]").getStatus());

        assertEquals(new JSONObject().put("revision", 1).put("url", START).toString(), read("app.json"));
        assertEquals(0, new File(files, "documents").list().length);
        assertEquals(0, new File(files, "download").list().length);
        assertTrue(pageMessages().contains("window.location.replace('" + START + "');"));
    }

    @Test
    public void theFirstPageStartGoesToTheInstalledAppButNotFromTheErrorPages() throws Exception {
        // An app.json with an installed revision, which the first start of START should switch to.
        Files.write(new File(files, "app.json").toPath(), "{\"revision\":3,\"url\":\"file:///installed/start.html\"}".getBytes());
        WebView webView = webView();

        // Starting either error page must not redirect, so the last loaded URL stays START.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, "file:///android_asset/www/CannotReachHost.html", null);
        shadowOf(webView).getWebViewClient().onPageStarted(webView, "file:///android_asset/www/CertificateErrorPage.html", null);
        assertEquals(START, shadowOf(webView).getLastLoadedUrl());

        shadowOf(webView).getWebViewClient().onPageStarted(webView, START, null);
        assertEquals("file:///installed/start.html", shadowOf(webView).getLastLoadedUrl());
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "file:///installed/start.html");
        assertTrue(shadowOf(webView).wasClearHistoryCalled());
    }

    @Test
    public void anEmptyAppJsonIsWrittenAnewFromConfigXmlOnTheFirstPageStart() throws Exception {
        // An empty app.json must not break the first page start.
        Files.write(new File(files, "app.json").toPath(), new byte[0]);

        shadowOf(webView()).getWebViewClient().onPageStarted(webView(), START, null);

        assertEquals(new JSONObject().put("revision", 1).put("url", START).toString(), read("app.json"));
        assertEquals(START, shadowOf(webView()).getLastLoadedUrl());
    }

    @Test
    public void appUpdateEnabledFalseInTheDefaultPreferencesMakesTheActionsInvalid() {
        // commit() writes synchronously, so the preference is set before the actions run.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("appUpdateEnabled", false).commit();

        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), app.exec("AppUpdate", "update", connection).getStatus());
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), app.exec("AppUpdate", "reset", "[]").getStatus());
    }
}
