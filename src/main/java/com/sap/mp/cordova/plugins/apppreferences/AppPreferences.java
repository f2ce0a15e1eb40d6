/*
 * Bridges the web view to the app's default SharedPreferences and a native preferences activity.
 * execute assigns sharedPrefs on every call and then dispatches each named action to a handler, so
 * the handlers depend on it having run. The setters go through setPreference, which keeps booleans
 * as booleans and turns every other value into text. configurePreferencesScreen checks a screen
 * description, seeds defaults for missing keys and keeps the raw arguments in a static field that
 * getPreferencesUIData returns. showPreferencesScreen stores the JavaScript callback id in the
 * same preferences, and onActivityResult later reads it back to answer the caller.
 */
package com.sap.mp.cordova.plugins.apppreferences;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.sap.mp.cordova.plugins.core.SMPBasePlugin;
import com.sap.smp.client.supportability.ClientLogger;

import java.util.Iterator;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * This plugin supports storing key-value pairs used on the web-view
 * and shows a native preferences screen.
 * </p>
 */

public class AppPreferences extends SMPBasePlugin {

    /**
     * Key that onActivityResult sets to true whenever the preferences activity returns with any
     * code other than RESULT_PAUSED.
     */
    private static final String NAVIGATION_FROM_SAME_APP = "navigationFromSameApp";
	static final String TAG = "SMP_APPPREFERENCE";
    /**
     * Request code passed to startActivityForResult; onActivityResult ignores results that carry
     * any other code.
     */
    private static final int SHOW_PREFERENCEACTIVITY_INTENT = 5123;
    /**
     * Static, so it outlives plugin instances. It holds the last arguments given to
     * configurePreferencesScreen and stays null until that is called.
     */
    private static JSONArray PREFERENCE_UI_DATA = null;

    /**
     * Reassigned at the start of each execute call to the default preferences of the current
     * activity.
     */
    private SharedPreferences sharedPrefs = null;
    static ClientLogger clientLogger = null;
	final static String LOGGER_TAG = "SMP_APPPREFERENCES";

    /**
     * Result code that onActivityResult handles like a cancel, except that it skips setting the
     * navigation flag.
     */
    final static int RESULT_PAUSED = 2;


    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {

		// Always call super initialize first!
		super.initialize(cordova, webView);

		// The logger is static, so each initialize replaces the one shared by all instances.
		clientLogger = super.getLogger(LOGGER_TAG);

	}

	public boolean execute(String action, JSONArray args,CallbackContext callbackContext) throws JSONException {

        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(cordova.getActivity());

        if (action.equals("getPreferenceValue")) {
            this.getPreferenceValue(args, callbackContext);
            return true;
        } else if (action.equals("getPreferenceValues")) {
            this.getPreferenceValues(args, callbackContext);
            return true;
        } else if (action.equals("setPreferenceValue")) {
            setPreferenceValue(args, callbackContext);
            return true;
        } else if (action.equals("setPreferenceValues")) {
            setPreferenceValues(args, callbackContext);
            return true;
        } else if (action.equals("showPreferencesScreen")) {
            showPreferencesScreen(args, callbackContext);
            return true;
        } else if (action.equals("configurePreferencesScreen")) {
            configurePreferencesScreen(args, callbackContext);
            return true;
        }

		// Returning false tells Cordova the action was not handled.
		clientLogger.logDebug("Unrecognized action: " + action);

		return false;
	}

    /**
     * Get the preference value. Accepts the parameters:
     *
     * 1) preference key
     *
     * @param args
     *            the preference key
     * @param callbackContext
     *            the plugin callback context
     */
    private void getPreferenceValue(JSONArray args, CallbackContext callbackContext) {
        try {
            clientLogger.logDebug("getPreferenceValue() called");

            String preferenceKey = args.getString(0);

            // A missing key is not an error: the caller gets OK with no payload.
            if (sharedPrefs.contains(preferenceKey)) {

                // getAll keeps the stored type. Booleans stay booleans, while other types such as
                // ints or strings are sent as their toString text.
                Object preferenceValue = sharedPrefs.getAll().get(preferenceKey);

                if (preferenceValue instanceof Boolean) {
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, ((boolean) preferenceValue)));
                } else {
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, preferenceValue.toString()));
                }

            } else {
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
            }

        } catch (JSONException e) {
			logStackTrace(clientLogger, e);
			clientLogger.logError(e.toString());
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, e.toString()));
        }
    }

    /**
     * Get the preference values with multiple keys. Accepts the parameters:
     *
     * 1) array of preference keys
     *
     * @param args
     *            the array of preference keys
     * @param callbackContext
     *            the plugin callback context
     */
    private void getPreferenceValues(JSONArray args, CallbackContext callbackContext) {
        try {
            clientLogger.logDebug("getPreferenceValue() called");

            JSONArray keysArray = args.getJSONArray(0);

            JSONObject result = new JSONObject();

            // Keys with no stored value are left out, so an empty key array yields an empty
            // object.
            for (int i = 0; i < keysArray.length(); i++) {

                String preferenceKey = keysArray.getString(i);

                if (sharedPrefs.contains(preferenceKey)) {
                    Object preferenceValue = sharedPrefs.getAll().get(preferenceKey);
                    result.put(preferenceKey, preferenceValue);
                }
            }

            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, result));

        } catch (JSONException e) {
			logStackTrace(clientLogger, e);
			clientLogger.logError(e.toString());
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, e.toString()));
        }
    }

    /**
     * Store a preference.
     * Boolean values are stored as booleans, all others as strings.
     *
     * @param args key-value pair
     * @param callbackContext the plugin callback context
     */
    private void setPreferenceValue(JSONArray args, CallbackContext callbackContext) {

        try {
            String key = args.getString(0);
            // The value may be any JSON type, and setPreference stores it as text unless it is a
            // boolean. For example, 3 is stored as "3" and JSONObject.NULL as "null".
            Object val = args.get(1);

            setPreference(key, val);

            // Echoes the pair as text, for example "key: theme,  value: dark".
            String keyValue = "key: " + key + ",  value: " + val;

            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, keyValue));
        }
        catch (JSONException e) {
			logStackTrace(clientLogger, e);
			clientLogger.logError(e.toString());
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, e.toString()));
        }
    }

    /**
     * Store multiple preferences in a single call.
     * Boolean values are stored as booleans, all others as strings.
     *
     * @param args key-value dictionary
     * @param callbackContext the plugin callback context
     */
    private void setPreferenceValues(JSONArray args, CallbackContext callbackContext) {

        try {
            JSONObject dic = args.getJSONObject(0);

            // Each key is written through its own editor and apply, so the dictionary is saved one
            // entry at a time.
            Iterator<String> keysIterator = dic.keys();

            while (keysIterator.hasNext()) {

                String key = keysIterator.next();
                Object val = dic.get(key);

                setPreference(key, val);
            }

            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
        }
        catch (JSONException e) {
            logStackTrace(clientLogger, e);
            clientLogger.logError(e.toString());
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, e.toString()));
        }
    }

    private void setPreference(String key, Object val) {

        SharedPreferences.Editor editor = sharedPrefs.edit();

        // Only Boolean keeps its type. A JSON number such as 5 becomes "5", and getPreferenceValue
        // later returns it as that string.
        if (val instanceof Boolean) {
            editor.putBoolean(key, ((boolean) val));
        } else {
            editor.putString(key, String.valueOf(val));
        }
        // apply updates the in-memory store at once and writes to disk in the background, so reads
        // that follow in this process see the value.
        editor.apply();
        clientLogger.logDebug("Set: key: " + key + ",  value: " + val);
    }

    private void showPreferencesScreen(JSONArray args, CallbackContext callbackContext) {

        try {
            clientLogger.logDebug("showPreferencesScreen() called");
            final String PREF_ACTIVITY_CLASSNAME = "com.sap.mp.cordova.plugins.apppreferences.PrefsActivity";
            // The activity class is looked up by name; if it cannot be found, the caller gets an
            // ERROR result.
            Class<?> prefsActivityClass = Class.forName(PREF_ACTIVITY_CLASSNAME);

            Intent intent = new Intent(cordova.getActivity(), prefsActivityClass);
            // REORDER_TO_FRONT brings an instance of the activity that is already in the task to
            // the front instead of stacking a new one.
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

            // Starting cancels a pending request, which is answered under the callback id still
            // stored; only then is the new id kept.
            cordova.startActivityForResult(this, intent, SHOW_PREFERENCEACTIVITY_INTENT);
            SharedPreferences.Editor editor = sharedPrefs.edit();
            // The id is kept in the preferences store under "callbackId", where onActivityResult
            // reads it back.
            editor.putString("callbackId", callbackContext.getCallbackId());
            editor.apply();
        }
        catch (ClassNotFoundException e) {
            logStackTrace(clientLogger, e);
            clientLogger.logError(e.toString());
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, e.toString()));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Results for other request codes pass through untouched.
        if (requestCode == SHOW_PREFERENCEACTIVITY_INTENT) {

            // Indicate to other plugins not to attempt to re-login user after preferences screen is dismissed.
            if (resultCode != RESULT_PAUSED)
            {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putBoolean(NAVIGATION_FROM_SAME_APP, true);
                // commit writes synchronously, so the flag is on disk when this method moves on.
                editor.commit();

                clientLogger.logDebug("Exiting the Settings screen. Set variable: " + NAVIGATION_FROM_SAME_APP + " in shared preferences.");
            }

            // Android's RESULT_FIRST_USER (1) is answered with OK "reset". Any other code except
            // RESULT_CANCELED (0) and RESULT_PAUSED (2), for example RESULT_OK (-1), is answered
            // with OK and no payload. Cancel and pause are answered with ERROR.
            if (resultCode != Activity.RESULT_CANCELED && resultCode != RESULT_PAUSED) {
                if (resultCode == Activity.RESULT_FIRST_USER) {
                    // The preferences screen requested a reset
                    sharedPrefs = PreferenceManager.getDefaultSharedPreferences(cordova.getActivity());
                    PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, "reset");
                    // A keepCallback of false makes this the last answer the stored JavaScript
                    // callback receives.
                    pluginResult.setKeepCallback(false);
                    this.webView.sendPluginResult(pluginResult,
                            sharedPrefs.getString("callbackId", ""));
                } else {
                    sharedPrefs = PreferenceManager.getDefaultSharedPreferences(cordova.getActivity());
                    PluginResult pluginResult = new PluginResult(PluginResult.Status.OK);
                    pluginResult.setKeepCallback(false);
                    this.webView.sendPluginResult(pluginResult,
                            sharedPrefs.getString("callbackId", ""));
                    clientLogger.logDebug("Pref activity result code: " + resultCode);
                }
            } else {
                sharedPrefs = PreferenceManager.getDefaultSharedPreferences(cordova.getActivity());
                // The intent can be null when the activity finishes without data; the error
                // message is then null.
                PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR,
                        intent != null ? intent.getStringExtra("errorInfo") : null);
                pluginResult.setKeepCallback(false);
                this.webView.sendPluginResult(pluginResult,
                        sharedPrefs.getString("callbackId", ""));
            }
        }
    }

    private void configurePreferencesScreen(JSONArray args, CallbackContext callbackContext) {
        // The arguments are stored before validation, so a configuration that fails validation
        // still replaces the earlier data.
        PREFERENCE_UI_DATA = args;

        try {
            JSONObject dic = PREFERENCE_UI_DATA.getJSONObject(0);
            // The results are discarded; these calls only make sure the keys are present, and a
            // missing key throws JSONException.
            dic.getString("webapppath");
            dic.getString("validationfunction");

            JSONArray prefArray = dic.getJSONArray("preferences");

            //Validate configuration

            for (int k = 0; k < prefArray.length(); k++) {
                JSONObject prefObj = prefArray.getJSONObject(k);

                //This will always have a single key
                Iterator<String> prefKeyIterator = prefObj.keys();
                // Only the first key of each entry is read and used as the category name.
                String prefCategory = prefKeyIterator.next();

                JSONArray prefArr = prefObj.getJSONArray(prefCategory);

                for (int z = 0; z < prefArr.length(); z++) {
                    JSONObject pref = prefArr.getJSONObject(z);

                    String type = pref.getString("type");
                    pref.getString("title");
                    pref.getString("summary");
                    String key = pref.getString("key");
                    // The default may be any JSON type and is stored only when the key is absent,
                    // so values the user already set survive a reconfiguration.
                    Object defaultVal = pref.get("defaultvalue");

                    // Defaults are written while the entries are being checked, so if a later
                    // entry fails, the defaults written before it stay stored.
                    if (!sharedPrefs.contains(key)) {
                        setPreference(key, defaultVal);
                    }

                    // The match ignores case, so "list" and "LIST" both require the two list
                    // arrays.
                    if (type.equalsIgnoreCase("List")) {

                        pref.getJSONArray("listentries");
                        pref.getJSONArray("listvalues");
                    }
                }
            }
        } catch (JSONException e) {
            logStackTrace(clientLogger, e);
            clientLogger.logError(e.toString());
            // A validation failure is answered with JSON_EXCEPTION, and the return stops the OK
            // answer below from being sent.
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION, e.toString()));
            return;
        }
        // On success, the whole configuration array is sent back to the caller.
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, PREFERENCE_UI_DATA));
    }

    /* Helper methods */
    static JSONArray getPreferencesUIData() {
        // Returns the shared static array itself, or null if configurePreferencesScreen has not
        // run.
        return PREFERENCE_UI_DATA;
    }
}
