/*
 * Robolectric tests that drive the toolbar plugin through TestActivity's send, exec and result
 * helpers. Items added to the menu keep their callback ids, so each tap gives another OK result on
 * the same id until clear removes the item. Show and double taps toggle the action bar. The
 * Refresh and Home items change what the web view loads. Each test starts from a new activity
 * whose start page has been reported as loaded, and menu() and doubleTap run the main looper so
 * that queued menu rebuilds and bar animations finish before the asserts.
 */
package com.sap.mp.cordova.plugins.toolbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import com.sap.mp.cordova.plugins.authProxy.AuthProxy;
import com.sap.mp.security.TestActivity;

import java.lang.reflect.Field;
import java.time.Duration;

import org.apache.cordova.PluginResult;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ToolbarTest {
    private TestActivity app;

    @Before
    public void start() {
        // setup() runs the activity through create, start and resume, so the web view and plugins
        // exist before the page is reported loaded.
        app = Robolectric.buildActivity(TestActivity.class).setup().get();
        // the start page finishes loading, as on a device, so Cordova's 20 s load timeout never fires
        app.pageLoaded(app.getWebView().getUrl());
    }

    @Test
    public void addPutsItemsInTheMenuThatAnswerEveryTapAndClearRemovesThem() {
        assertTrue(app.plugin("toolbar") instanceof Toolbar);
        String foo = app.send("toolbar", "add", "[{\"label\":\"Foo\",\"icon\":\"ic_menu_home\",\"showAsAction\":2}]");
        String bar = app.send("toolbar", "add", "[{\"label\":\"Bar\"}]");
        Menu menu = menu();
        // Three built-in items (Refresh with id 1, Home with 3, Help with 4) plus the two added
        // ones, which take ids 5 and 6 in the order they were added.
        assertEquals(5, menu.size());
        assertEquals("Refresh", menu.findItem(1).getTitle());
        assertNotNull(menu.findItem(1).getIcon());
        assertEquals("Home", menu.findItem(3).getTitle());
        assertEquals("Help", menu.findItem(4).getTitle());
        assertEquals("Foo", menu.findItem(5).getTitle());
        assertNotNull(menu.findItem(5).getIcon());
        // Bar was added without an icon, so its item, id 6, has none.
        assertNull(menu.findItem(6).getIcon());

        // Two taps on Bar give two results on Bar's callback id, and Foo's id gets none.
        shadowOf(app).clickMenuItem(6);
        shadowOf(app).clickMenuItem(6);
        assertEquals(2, app.results(bar).size());
        // Index 1 is the second tap's result; keepCallback stays true so that later taps can still
        // reach the same JS callback.
        PluginResult tap = app.result(bar, 1);
        assertEquals(PluginResult.Status.OK.ordinal(), tap.getStatus());
        assertTrue(tap.getKeepCallback());
        assertTrue(app.results(foo).isEmpty());

        // After clear only the three built-in items remain, and a tap on id 6 adds no result, so
        // Bar's count stays at 2.
        assertEquals("OK", app.exec("toolbar", "clear", "[]").getStrMessage());
        assertEquals(3, menu().size());
        shadowOf(app).clickMenuItem(6);
        assertEquals(2, app.results(bar).size());
    }

    @Test
    public void showAndDoubleTapsToggleTheActionBar() {
        ActionBar actionBar = app.getActionBar();
        assertFalse(actionBar.isShowing());
        app.send("toolbar", "show", "[]");
        // The show is queued on the main looper, so the bar only shows after the looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(actionBar.isShowing());

        // the toolbar's layout holds the web view and watches its touches
        ViewGroup root = (ViewGroup) ((ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0);
        // The first child of the content view is the toolbar's layout, and its first child is the
        // web view's own view.
        assertSame(app.getWebView().getView(), root.getChildAt(0));
        // The first double tap hides the bar and the second shows it again.
        doubleTap(root);
        assertFalse(actionBar.isShowing());
        doubleTap(root);
        assertTrue(actionBar.isShowing());
    }

    @Test
    public void refreshReloadsThePageAndHomeLoadsTheUserHomePage() throws Exception {
        WebView view = (WebView) app.getWebView().getView();
        // the page's cordova.js opens the bridge (load-URL mode) before native code can run script in it
        JsPromptResult secret = new JsPromptResult(result -> { });
        shadowOf(view).getWebChromeClient().onJsPrompt(view, "file:///android_asset/www/index.html", "", "gap_init:1", secret);
        // A non-empty answer to the prompt is the bridge secret, which shows that the bridge is
        // open.
        assertFalse(secret.getStringResult().isEmpty());
        // Builds the options menu so that the click below finds the Refresh item.
        menu();
        shadowOf(app).clickMenuItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        // Refresh loads a javascript: URL that calls reload, so the last loaded URL contains that
        // call; the URL itself is the failure message.
        assertTrue(shadowOf(view).getLastLoadedUrl(), shadowOf(view).getLastLoadedUrl().contains("window.location.reload(true);"));

        app.getWebView().loadUrl("file:///android_asset/www/other.html");
        // With no home preference set, Home goes back to the start page, index.html.
        shadowOf(app).clickMenuItem(3);
        assertEquals("file:///android_asset/www/index.html", app.getWebView().getUrl());

        // "homeUrlkey" names the app preference that holds the home page; https goes through the redirecting proxy as http
        app.getWebView().getPreferences().set("homeUrlkey", "userHome");
        app.exec("AppPreferences", "setPreferenceValue", "['userHome', 'https://localhost:8443/home.html']");
        // The flag is a private static field, so it is set by reflection and reset in finally, so
        // later tests see false even when the click throws.
        Field redirecting = AuthProxy.class.getDeclaredField("_isRedirectingRequests");
        redirecting.setAccessible(true);
        redirecting.set(null, true);
        try {
            shadowOf(app).clickMenuItem(3);
        } finally {
            redirecting.set(null, false);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // The https home URL has reached the web view as http because the flag was set.
        assertEquals("http://localhost:8443/home.html", app.getWebView().getUrl());
    }

    /** The options menu as the activity rebuilds it after the toolbar invalidated it. */
    private Menu menu() {
        // Runs the queued work first, so the menu reflects the toolbar's latest changes.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getOptionsMenu();
    }

    /** Two taps, as the toolbar's layout sees each touch on its way to the web view; then the bar's animation runs. */
    private static void doubleTap(ViewGroup root) {
        long time = SystemClock.uptimeMillis();
        // Each row holds downTime, eventTime and action: two taps 150 ms apart, each lasting 50
        // ms.
        long[][] events = {{time, time, MotionEvent.ACTION_DOWN}, {time, time + 50, MotionEvent.ACTION_UP},
                {time + 150, time + 150, MotionEvent.ACTION_DOWN}, {time + 150, time + 200, MotionEvent.ACTION_UP}};
        for (long[] event : events) {
            // The touch is at x 100, y 100 with meta state 0.
            MotionEvent motion = MotionEvent.obtain(event[0], event[1], (int) event[2], 100, 100, 0);
            // The touch goes straight to onInterceptTouchEvent, which is where the layout watches
            // touches on their way to the web view.
            root.onInterceptTouchEvent(motion);
            // Returns the event to the pool that obtain takes it from.
            motion.recycle();
        }
        // Moves the looper's clock on one second so that the bar's show or hide animation has time
        // to finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
