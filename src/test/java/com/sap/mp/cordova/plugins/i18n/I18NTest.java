/*
 * Checks that Cordova creates the I18N plugin from the app's configuration, that getMessages
 * returns one properties text per requested locale, and that the plugin's static client logger
 * filters by level. Log output is read back through Robolectric's ShadowLog, keeping only
 * error-level items for the plugin's tag.
 */
package com.sap.mp.cordova.plugins.i18n;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.sap.mp.security.TestActivity;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class I18NTest {
    private TestActivity app;

    @Before
    public void start() {
        app = Robolectric.buildActivity(TestActivity.class).setup().get();
    }

    @Test
    public void appStartsAndCordovaCreatesTheI18NPluginFromConfigXml() {
        assertTrue(app.plugin("I18N") instanceof I18N);
        // The activity loads the bundled start page, so the web view URL is that asset path.
        assertEquals("file:///android_asset/www/index.html", app.getWebView().getUrl());
    }

    @Test
    public void getMessagesReturnsTheBundleOfEachLocaleAndEmptyTextForAMissingOne() throws Exception {
        // The arguments are the list of locales followed by two strings that locate the bundle;
        // the empty locale asks for the base bundle.
        PluginResult result = app.exec("I18N", "getMessages", "[[\"\", \"de\", \"fr\"], \"i18n\", \"messages\"]");

        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        JSONObject messages = new JSONObject(result.getMessage());
        assertEquals("hello=Hello\nbye=Bye\n", messages.getString(""));
        // The de text keeps the escape sequence as written next to the real character, so bundles
        // come back as raw text, not parsed properties.
        assertEquals("hello=Hallo \\u00e4 \u00e4\n", messages.getString("de"));
        // A locale with no bundle gives an empty string instead of failing the call, and the
        // missing file is only logged.
        assertEquals("", messages.getString("fr"));
        // the missing bundle is logged through SMPBasePlugin.logStackTrace: the exception line, then one line per frame
        List<String> logged = errorsOf("SMP_I18N");
        assertTrue(logged.get(0), logged.get(0).startsWith("java.io.FileNotFoundException: "));
        assertTrue(logged.size() > 2);
        assertTrue(logged.get(1), logged.get(1).contains("("));
    }

    @Test
    public void aLoggerAtErrorDropsDebugEntriesAndKeepsErrorOnes() {
        // Fetching the plugin first makes sure it has been created, so its static clientLogger is
        // in place before the test uses it.
        app.plugin("I18N");
        I18N.clientLogger.logDebug("dropped");
        I18N.clientLogger.logError("kept");

        assertEquals(List.of("kept"), errorsOf("SMP_I18N"));
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SMP_I18N")) {
            assertFalse(item.msg.equals("dropped"));
        }
    }

    /**
     * Collects the messages of ERROR-level items for a tag in the order they were logged, ignoring
     * every other level.
     */
    private static List<String> errorsOf(String tag) {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.type == Log.ERROR) {
                messages.add(item.msg);
            }
        }
        return messages;
    }
}
