package com.sap.mp.cordova.plugins.appUpdate;

import com.sap.mp.cordova.plugins.core.ConnectionInfo;
import com.sap.mp.cordova.plugins.core.SMPBasePlugin;
import com.sap.smp.client.supportability.ClientLogger;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppUpdate extends SMPBasePlugin {

	static String LOGGER_TAG = "SMP_APP_UPDATE";

	static ClientLogger clientLogger = null;


    /**
     * Called after onCreate() and before any action.
     * @param cordova
     * @param webView
     */
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);

        // Stored in a static field, so the last initialized instance supplies the logger for all
        // instances.
        clientLogger = super.getLogger(LOGGER_TAG);

        // Reading in preferences
        int wifiDownloadLimit = preferences.getInteger("appUpdateWifiDownloadLimit", 0);
        AppManager.getInstance().setWIFIDownloadLimit(wifiDownloadLimit);
    }

    /**
     * Called when a message is sent to plugin.
     *
     * @param action          The action to execute.
     * @param args            JSONArry of arguments for the plugin.
     * @param callbackContext The callback context from which we were invoked.
     * @return                True if the action was valid, false if not.
     */
    @Override
    public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        if ("update".equals(action))
        {
            // A second "update" while one is running is only logged, and its callback is never
            // completed.
            if (!AppManager.getInstance().isUpdating()) {
                clientLogger.logDebug("AppUpdate: about to check for updates");
                // AppManager is a shared singleton; it is given the current cordova and webView
                // before each check because onPause uninitializes it.
                AppManager.getInstance().initialize(cordova, webView);
                cordova.getThreadPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The first argument must be a JSON object holding the connection
                            // settings; a JSONException is logged and answered with an error.
                            ConnectionInfo connectionInfo = new ConnectionInfo(args.getJSONObject(0));

                            // Do the update
                            AppManager.getInstance().checkForUpdates(connectionInfo, callbackContext);
                        } catch (JSONException e) {
                            clientLogger.logDebug(e.toString());
                            callbackContext.error(e.getMessage());
                        }
                    }
                });
            }
            else {
                clientLogger.logDebug("AppUpdate: check for updates already in progress");
            }
            return true;

        }
        else if ("reloadApp".equals(action)) {
            clientLogger.logDebug("AppUpdate: reloadApp called");
            if (AppManager.getInstance().hasPendingUpdate()) {
                cordova.getThreadPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        // Pending update: update the app backend info and do a redirect
                        AppManager.getInstance().installApp();
                        // Install runs before the redirect so the redirect uses the newly
                        // installed app info.
                        AppManager.getInstance().doRedirect();
                        callbackContext.success();
                    }
                });
            }
            else if (AppManager.getInstance().shouldResetOnRelaunch()) {
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // reset() returns false while an update is running; that case is reported
                        // to JavaScript as an error rather than ignored.
                        if (AppManager.getInstance().reset())
                            callbackContext.success();
                        else {
                            callbackContext.error("Reset called during update");
                        }
                    }
                });
            }
            // Returns true even when neither branch ran, so with no pending update and no reset
            // required the callback is never completed.
            return true;
        }
        else if ("reset".equals(action)) {
            clientLogger.logDebug("AppUpdate: reset called");

            if (AppManager.getInstance().reset())
                callbackContext.success();
            else
                callbackContext.error("Reset called during update");
            return true;
        }
        // Reached by any unrecognised action; returning false makes Cordova report the action as
        // invalid.
        return false;
    }

	private boolean _clearHistory = false;
	private boolean _haveFirstOnPageStarted = false;

    /**
     * Called when an message is sent to plugin.
     *
     * @param id The message id
     * @param data The message data
     * @return Object or null
     */
    public Object onMessage(String id, Object data) {
        // Only the first page start of this plugin instance is checked, so the redirect cannot
        // retrigger itself when the new URL starts loading.
        if ("onPageStarted".equals(id)&& !_haveFirstOnPageStarted) {
            _haveFirstOnPageStarted = true;
            String lastURL = data == null ? null : data.toString();
            try {
                AppManager.getInstance().initialize(cordova, webView);
                // Get app info and perform redirection
                JSONObject appInfo = AppManager.getInstance().getAppInfo();
                if (appInfo != null) {
                    String newURL = appInfo.getString("url");
                    // Redirects only when the stored URL differs from the page being started;
                    // loading the same URL again would restart the page for nothing.
                    if (newURL != null && !newURL.equals(lastURL)) {
                        webView.stopLoading();
                        webView.loadUrlIntoView(newURL, false);
						// History is cleared on the next onPageFinished rather than here, because
						// the new page has not finished loading yet.
						_clearHistory = true;
                    }
                }
                else {
                    clientLogger.logDebug("Unexpected state - onPageStarted, expected to have appInfo available.");

                }
            } catch (JSONException e) {
                clientLogger.logDebug(e.toString());
            }
		}
		else if ("onPageFinished".equals(id) && _clearHistory) {
			_clearHistory = false;
			webView.clearHistory();
		}
        return null;
    }

    /**
     * Called when the system is about to start resuming a previous activity.
     *
     * @param multitasking    Flag indicating if multitasking is turned on for app
     */
    @Override
    public void onPause(boolean multitasking) {
        // Need to close wrapper notification handler
        AppManager.getInstance().uninitialize();
    }
}
