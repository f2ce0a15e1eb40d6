/*
 * Checks the attachment viewer plugin by sending downloads through the web view's download
 * listener to a local HTTP server. A downloaded file is saved under files/attachments and its path
 * is added to a delete list. It is then opened with a VIEW intent through a content provider, or
 * opened in the web view if it is html. When no viewer exists, or the download fails, a No Viewer
 * dialog is shown instead. Downloads finish off the main thread, so await keeps running the main
 * looper until a result is posted. The file also covers starting the authenticator activity from
 * the sapauthenticator action, and the plugin's chrome client.
 */
package com.sap.mp.cordova.plugins.attachmentViewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.webkit.WebView;

import com.sap.mp.security.TestActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.cordova.PluginResult;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AttachmentViewerTest {
    /**
     * A short body, so a downloaded copy can be compared byte for byte; its length is the content
     * length passed to the listener.
     */
    private static final byte[] PDF = "%PDF-1.4 test".getBytes(StandardCharsets.US_ASCII);
    private TestActivity app;
    private HttpServer server;
    private String base;

    @Before
    public void start() throws Exception {
        // FileProvider keeps its roots per authority for the process; each test has its own files dir
        Field cache = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
        app = Robolectric.buildActivity(TestActivity.class).setup().get();
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestURI().getPath().startsWith("/missing") ? new byte[0] : PDF;
            // A path starting with /missing gets 404 and -1, which means no body; every other path
            // gets 200 and the PDF bytes.
            exchange.sendResponseHeaders(body.length == 0 ? 404 : 200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private WebView webView() {
        return (WebView) app.getWebView().getView();
    }

    private void download(String url, String mimetype) {
        // Arguments are the URL, a user agent, no content disposition, the MIME type and the
        // content length.
        shadowOf(webView()).getDownloadListener().onDownloadStart(url, "ua", null, mimetype, PDF.length);
    }

    /**
     * Lets the package manager resolve ACTION_VIEW with the DEFAULT category for this type to a
     * made-up activity, so a viewer exists.
     */
    private void registerViewer(String type) throws Exception {
        ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.View");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType(type);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }

    /** Runs the main looper until the download's task has posted its result. */
    private <T> T await(java.util.function.Supplier<T> what) throws Exception {
        // Up to 500 rounds with 10 ms sleeps, so about five seconds of waiting before it gives up.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = what.get();
            if (value != null) {
                return value;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    private File deleteList() {
        return new File(app.getFilesDir(), "ATTACHMENT_VIEWER_DELETE_LIST");
    }

    @Test
    public void aDownloadIsSavedListedAndOpenedInTheViewerThroughTheProvider() throws Exception {
        registerViewer("application/pdf");
        download(base + "/doc.pdf", "application/pdf");

        Intent view = await(() -> shadowOf(app).getNextStartedActivity());
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The file is offered through the provider's content URI, not a file URI, and the read
        // permission is granted.
        assertTrue(view.getData().toString(), view.getData().toString().startsWith("content://com.sap.mp.security.KapselAttachmentViewer/attachments/"));
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The URI's last path segment is the saved file's name inside the attachments directory.
        File saved = new File(new File(app.getFilesDir(), "attachments"), view.getData().getLastPathSegment());
        assertTrue(saved.getName().endsWith(".pdf"));
        assertArrayEquals(PDF, Files.readAllBytes(saved.toPath()));
        // The delete list holds the file's absolute path followed by a newline.
        assertEquals(saved.getAbsolutePath() + "\n", new String(Files.readAllBytes(deleteList().toPath()), StandardCharsets.UTF_8));

        // viewed files on the delete list go on resume
        app.getWebView().handleResume(false);
        assertFalse(saved.exists());
        assertFalse(deleteList().exists());
    }

    @Test
    public void withNoViewerTheDialogShowsTheTypeAndAnHtmlFileOpensInTheWebView() throws Exception {
        download(base + "/doc.pdf", "application/pdf");
        // With no viewer for the type, the dialog is already showing when onDownloadStart returns,
        // so no await is needed.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No Viewer", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().endsWith("file type\n(application/pdf)"));

        // With this on, starting an activity that nothing resolves throws, so the html file must
        // open in the web view and not through an intent.
        shadowOf(app.getApplication()).checkActivities(true);
        download(base + "/page.html", "text/html");
        String loaded = await(() -> {
            String url = shadowOf(webView()).getLastLoadedUrl();
            return url != null && url.startsWith("javascript:") ? url : null;
        });
        // The html file is opened through window.open with _system, under a numeric name in the
        // attachments directory.
        assertTrue(loaded, loaded.matches("javascript:window.open\\('file://.*/attachments/\\d+\\.html','_system'\\)"));
    }

    @Test
    public void aFailedDownloadIsNotOpenedAsTheFile() throws Exception {
        registerViewer("application/pdf");
        // Clearing the shown dialogs makes sure the dialog awaited next comes from this download
        // and not from an earlier one.
        ShadowDialog.reset();
        download(base + "/missing.pdf", "application/pdf");

        AlertDialog dialog = await(() -> ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("No Viewer", shadowOf(dialog).getTitle().toString());
        // The 404 body is neither opened nor kept: nothing is started and the attachments
        // directory is empty.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(0, new File(app.getFilesDir(), "attachments").list().length);
    }

    @Test
    public void sapauthenticatorStartsTheAuthenticatorOnlyWhenItIsInstalled() throws Exception {
        String id = app.send("AttachmentViewer", "sapauthenticator", "[\"sapauth://open?x=1\"]");
        shadowOf(Looper.getMainLooper()).idle();
        // While no activity handles the scheme, nothing is started.
        assertNull(shadowOf(app).getNextStartedActivity());

        ComponentName authenticator = new ComponentName("com.sap.csi.authenticator", "com.sap.csi.authenticator.ui.CustomSchemeLauncherActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(authenticator);
        IntentFilter scheme = new IntentFilter(Intent.ACTION_VIEW);
        scheme.addCategory(Intent.CATEGORY_BROWSABLE);
        scheme.addDataScheme("sapauth");
        // Registers the authenticator activity for VIEW with the BROWSABLE category on the sapauth
        // scheme.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(authenticator, scheme);
        app.send("AttachmentViewer", "sapauthenticator", "[\"sapauth://open?x=1\"]");
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(authenticator, started.getComponent());
        assertEquals("sapauth://open?x=1", started.getDataString());
        assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE));
        // The first call is never answered, even after the activity is started.
        assertTrue(app.results(id).isEmpty());
        // A call without a URL argument fails with JSON_EXCEPTION.
        assertEquals(PluginResult.Status.JSON_EXCEPTION.ordinal(), app.exec("AttachmentViewer", "sapauthenticator", "[]").getStatus());
    }

    @Test
    public void theWebViewsChromeClientIsTheFileChooserClient() {
        assertTrue(app.plugin("AttachmentViewer") instanceof AttachmentViewer);
        // The plugin sets its own chrome client on the web view.
        assertTrue(shadowOf(webView()).getWebChromeClient() instanceof ExtendedFilePickerChromeClient);
    }
}
