/*
 * Checks the app-preferences plugin inside Robolectric, through the test activity's exec, send and
 * result helpers. exec answers at once, while send returns a callback id whose answer comes later.
 * showPreferencesScreen uses the later path: it starts PrefsActivity for a result and only answers
 * when that screen ends. The helper show stands in for Android by opening that activity and
 * recording its intent in the field started, and answer hands the finished screen's result back.
 * So each answer must follow the show for the same screen. Values are checked by a web view held
 * in a static field of PrefsActivity, which the helpers reach by reflection.
 */
package com.sap.mp.cordova.plugins.apppreferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.sap.mp.security.TestActivity;

import java.lang.reflect.Field;

import org.apache.cordova.PluginResult;
import org.apache.cordova.PluginResult.Status;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AppPreferencesTest {
    /**
     * Single-quoted JSON, which the org.json parser accepts. It has two categories with two items
     * each, so the screen's flat list holds Server, userHome, logLevel, General, trace,
     * ResetSettings at positions 0 to 5, which is why the reset click further down uses position
     * 5.
     */
    private static final String CONFIG = "[{'webapppath':'file:///android_asset/www/validate.html','validationfunction':'validate',"
            + "'preferences':[{'Server':[{'type':'EditText','title':'Home page','summary':'','key':'userHome','defaultvalue':'https://localhost/home.html'},"
            + "{'type':'List','title':'Log level','summary':'','key':'logLevel','defaultvalue':'ERROR','listentries':['Error','Debug'],'listvalues':['ERROR','DEBUG']}]},"
            + "{'General':[{'type':'CheckBox','title':'Trace','summary':'Traces requests','key':'trace','defaultvalue':false},"
            + "{'type':'button','title':'Reset','summary':'','key':'ResetSettings','defaultvalue':false}]}]}]";

    private TestActivity app;

    @Before
    public void start() {
        // setup drives the activity up to resumed, so its web view and plugins exist before the
        // first exec.
        app = Robolectric.buildActivity(TestActivity.class).setup().get();
        // the start page finishes loading, as on a device, so Cordova's 20 s load timeout never fires
        app.pageLoaded(app.getWebView().getUrl());
    }

    @Test
    public void storeKeepsBooleansAndAnswersOtherValuesAsStrings() throws Exception {
        // A number is accepted and echoed back in the reply text, with the double space exactly as
        // the plugin writes it.
        assertEquals("key: k1,  value: 5", app.exec("AppPreferences", "setPreferenceValue", "[\"k1\", 5]").getStrMessage());
        app.exec("AppPreferences", "setPreferenceValue", "[\"b1\", true]");
        // Several keys can be set in one call, including a JSON null, and the reply is just "OK".
        assertEquals("OK", app.exec("AppPreferences", "setPreferenceValues", "[{\"d\": 3.5, \"n\": null}]").getStrMessage());

        PluginResult number = app.exec("AppPreferences", "getPreferenceValue", "[\"k1\"]");
        // The number comes back as a string message, not as a number.
        assertEquals(PluginResult.MESSAGE_TYPE_STRING, number.getMessageType());
        assertEquals("5", number.getStrMessage());
        PluginResult bool = app.exec("AppPreferences", "getPreferenceValue", "[\"b1\"]");
        // A boolean keeps its own message type, so getMessage gives the bare word true.
        assertEquals(PluginResult.MESSAGE_TYPE_BOOLEAN, bool.getMessageType());
        assertEquals("true", bool.getMessage());
        PluginResult missing = app.exec("AppPreferences", "getPreferenceValue", "[\"missing\"]");
        // An unknown key is not an error: the status is OK and the message is the text "OK".
        assertEquals(Status.OK.ordinal(), missing.getStatus());
        assertEquals("OK", missing.getStrMessage());
        JSONObject values = new JSONObject(app.exec("AppPreferences", "getPreferenceValues", "[[\"k1\", \"b1\", \"d\", \"n\", \"missing\"]]").getMessage());
        // The missing key is left out of the batch answer, and the null and 3.5 come back as the
        // strings "null" and "3.5". The exact-text comparison also pins the order of the keys.
        assertEquals("{\"k1\":\"5\",\"b1\":true,\"d\":\"3.5\",\"n\":\"null\"}", values.toString());

        PluginResult noKey = app.exec("AppPreferences", "getPreferenceValue", "[]");
        // With no key argument the call fails with ERROR, and the message carries the
        // JSONException text about index 0.
        assertEquals(Status.ERROR.ordinal(), noKey.getStatus());
        assertTrue(noKey.getStrMessage(), noKey.getStrMessage().startsWith("org.json.JSONException: Index 0 out of range"));
    }

    @Test
    public void settingsScreenShowsTheConfiguredCategoriesAndStoresOnlyValidatedValues() throws Exception {
        PluginResult bad = app.exec("AppPreferences", "configurePreferencesScreen", "[{'webapppath':'x.html','preferences':[]}]");
        // A configuration without validationfunction is refused with JSON_EXCEPTION, and the
        // message names the missing field.
        assertEquals(Status.JSON_EXCEPTION.ordinal(), bad.getStatus());
        assertEquals("org.json.JSONException: No value for validationfunction", bad.getStrMessage());
        assertEquals(Status.OK.ordinal(), app.exec("AppPreferences", "configurePreferencesScreen", CONFIG).getStatus());
        // Configuring the screen already stores each default, so the default is readable before
        // the screen is ever shown.
        assertEquals("https://localhost/home.html", app.exec("AppPreferences", "getPreferenceValue", "['userHome']").getStrMessage());

        PrefsActivity prefs = show(app.send("AppPreferences", "showPreferencesScreen", "[]")).get();
        PreferenceScreen screen = screen(prefs);
        // Only the two categories sit at the top level; their items are nested inside them, in the
        // order of the configuration.
        assertEquals(2, screen.getPreferenceCount());
        PreferenceCategory server = (PreferenceCategory) screen.getPreference(0);
        assertEquals("Server", server.getTitle());
        assertEquals(2, server.getPreferenceCount());
        assertEquals("General", screen.getPreference(1).getTitle());
        assertEquals("Traces requests", screen.findPreference("trace").getSummary());
        Preference home = screen.findPreference("userHome");
        // An EditText shows its current value as its summary when the configured summary is empty.
        assertEquals("https://localhost/home.html", home.getSummary());

        // the validation page answers through the AndroidFunction interface
        WebView validator = validator();
        // The hidden validator web view has loaded the configured webapppath.
        assertEquals("file:///android_asset/www/validate.html", shadowOf(validator).getLastLoadedUrl());
        // The value has spaces around it and a single quote inside it, so the next check shows
        // both trimming and escaping.
        home.getOnPreferenceChangeListener().onPreferenceChange(home, " https://example.com/a'b ");
        String call = shadowOf(validator).getLastLoadedUrl();
        // The javascript: URL calls the configured function with the key, the trimmed value with
        // its quote escaped by a backslash, and a JSON object as the third argument.
        assertTrue(call, call.startsWith("javascript:AndroidFunction.resultCallback (validate ('userHome', 'https://example.com/a\\'b', '{"));
        page(validator).resultCallback("{\"validationResult\":true,\"descriptionResult\":\"\"}");
        // Storing the value and updating the summary are posted to the main looper, so the asserts
        // below need this idle first.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://example.com/a'b", app.exec("AppPreferences", "getPreferenceValue", "['userHome']").getStrMessage());
        assertEquals("https://example.com/a'b", home.getSummary());

        Preference level = screen.findPreference("logLevel");
        // A list shows the entry label Error for the stored value ERROR.
        assertEquals("Error", level.getSummary());
        level.getOnPreferenceChangeListener().onPreferenceChange(level, "DEBUG");
        // A false result shows an alert titled with the item's title, carrying the description,
        // and the old value stays stored.
        page(validator).resultCallback("{\"validationResult\":false,\"descriptionResult\":\"Debug needs a trace\"}");
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog failure = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Log level", failure.getTitle());
        assertEquals("Debug needs a trace", failure.getMessage());
        assertEquals("ERROR", app.exec("AppPreferences", "getPreferenceValue", "['logLevel']").getStrMessage());
    }

    @Test
    public void leavingTheScreenAnswersOkResetOrLeftApp() {
        app.exec("AppPreferences", "configurePreferencesScreen", CONFIG);

        String back = app.send("AppPreferences", "showPreferencesScreen", "[]");
        PrefsActivity prefs = show(back).get();
        // Leaving with the back key answers OK with "OK" and sets navigationFromSameApp in the
        // default shared preferences.
        prefs.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        answer(prefs);
        assertResult(Status.OK, "OK", app.result(back, 0));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("navigationFromSameApp", false));

        String reset = app.send("AppPreferences", "showPreferencesScreen", "[]");
        prefs = show(reset).get();
        PreferenceScreen screen = screen(prefs);
        screen.onItemClick(null, null, 5, 0); // the ResetSettings button: categories and items in one list
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to reset the application", shadowOf(confirm).getMessage());
        // Confirming the dialog ends the screen, and after the idle the pending call is answered
        // with "reset".
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        answer(prefs);
        assertResult(Status.OK, "reset", app.result(reset, 0));

        // Clearing the preferences first makes the contains check below show that this path did
        // not set the flag again.
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        String left = app.send("AppPreferences", "showPreferencesScreen", "[]");
        ActivityController<PrefsActivity> controller = show(left);
        // Pausing without going back ends as ERROR with "Left app.".
        controller.pause();
        answer(controller.get());
        assertResult(Status.ERROR, "Left app.", app.result(left, 0));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("navigationFromSameApp"));
    }

    @Test
    public void aSecondShowAnswersTheFirstCallAndKeepsTheSecondOpen() {
        app.exec("AppPreferences", "configurePreferencesScreen", CONFIG);
        String first = app.send("AppPreferences", "showPreferencesScreen", "[]");
        String second = app.send("AppPreferences", "showPreferencesScreen", "[]");
        shadowOf(Looper.getMainLooper()).idle();

        // A second show answers the first pending call with ERROR and leaves the second one
        // without an answer.
        assertEquals(Status.ERROR.ordinal(), app.result(first, 0).getStatus());
        assertTrue(app.results(second).isEmpty());
    }

    /**
     * Set by show and read by answer, so answer always refers to the screen opened last.
     */
    private IntentForResult started;

    /** Opens the PrefsActivity that showPreferencesScreen asked for, as Android would. */
    private ActivityController<PrefsActivity> show(String callbackId) {
        // The plugin starts the activity from a posted task, so the looper must run before the
        // started intent can be read.
        shadowOf(Looper.getMainLooper()).idle();
        // Nothing may be answered while the screen is still open.
        assertTrue(app.results(callbackId).isEmpty());
        started = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(PrefsActivity.class.getName(), started.intent.getComponent().getClassName());
        return Robolectric.buildActivity(PrefsActivity.class, started.intent).setup();
    }

    /** Hands the finished PrefsActivity's result back to the app, as Android does. */
    private void answer(Activity prefs) {
        shadowOf(app).receiveResult(started.intent, shadowOf(prefs).getResultCode(), shadowOf(prefs).getResultIntent());
    }

    private static PreferenceScreen screen(PrefsActivity prefs) {
        // The settings fragment is placed in android.R.id.content.
        return ((PrefsActivity.SettingsFragment) prefs.getFragmentManager().findFragmentById(android.R.id.content)).getPreferenceScreen();
    }

    private static WebView validator() throws Exception {
        Field field = PrefsActivity.class.getDeclaredField("webView");
        field.setAccessible(true);
        // The field is static, so it is read with a null receiver.
        return (WebView) field.get(null);
    }

    private static PrefsActivity.SettingsFragment.WebAppInterface page(WebView validator) {
        // The page reaches Java through the interface registered under the name AndroidFunction.
        return (PrefsActivity.SettingsFragment.WebAppInterface) shadowOf(validator).getJavascriptInterface("AndroidFunction");
    }

    private static void assertResult(Status status, String message, PluginResult result) {
        // getStatus returns an int, so the enum is compared by its ordinal.
        assertEquals(status.ordinal(), result.getStatus());
        assertEquals(message, result.getStrMessage());
    }
}
