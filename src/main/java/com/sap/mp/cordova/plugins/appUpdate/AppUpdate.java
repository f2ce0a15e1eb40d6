package com.sap.mp.cordova.plugins.appUpdate;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.sap.mp.cordova.plugins.core.ConnectionInfo;
import com.sap.mp.cordova.plugins.core.SMPBasePlugin;
import com.sap.smp.client.supportability.ClientLogger;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppUpdate extends SMPBasePlugin implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Sets the context of the Plugin. This can then be used to do things like
     * get file paths associated with the Activity.
     *
     * @param cordova The context of the main Activity.
     * @param webView The CordovaWebView Cordova is running in.
     */
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);

        // The logger is static, so every plugin instance shares the one created by the most recent
        // initialize().
        clientLogger = super.getLogger(LOGGER_TAG);

        // read parameter setting for wifi download limit
        int limit = preferences.getInteger("appUpdateWifiDownloadLimit", 0);
        // set the limit
        AppManager.getInstance().setWIFIDownloadLimit(limit);

        // get the default shared preferences of the application
        _sharedPreferences = PreferenceManager.getDefaultSharedPreferences(cordova.getActivity().getApplicationContext());

        // listen for modifications
        _sharedPreferences.registerOnSharedPreferenceChangeListener(this);

        // plugin is "enabled" by default
        _enabled = _sharedPreferences.getBoolean("appUpdateEnabled", true);
    }

    /**
     * Invoked when a shared preference has changed/updated
     * @param sharedPreferences
     * @param key
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Notifications can arrive for any key of any registered preferences object, so only the
        // "appUpdateEnabled" key of the application's default preferences updates the flag.
        if ((sharedPreferences != _sharedPreferences) || (!"appUpdateEnabled".equals(key))) {
            return;
        }
        _enabled = _sharedPreferences.getBoolean("appUpdateEnabled", true);
    }

    /**
     * Entry point for JavaScript.  Returns true if the action was valid, or false if not.
     *
     * @param action The action to perform. This is provided by the first parameter of
     * cordova.exec in JavaScript.
     *
     * @param args An array of arguments provided by cordova.exec in JavaScript.
     *
     * @param callbackContext The context to invoke success or failure callbacks.
     */
    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext)
            throws JSONException {
        // if not enabled, don't do anything.
    	if (!_enabled) {
    		// Returning false reports every action as invalid to Cordova while updates are turned
    		// off by preference.
    		return false;
    	}

        if ("update".equals(action)) {

        	// A second "update" while one is running is ignored, yet still returns true, and its
        	// callback is never invoked.
        	if (!AppManager.getInstance().isUpdating()) {
        		clientLogger.logDebug("AppUpdate: about to check for updates");
        		// initialize appManager so it can call hooks for progress/error
        		AppManager.getInstance().initialize(cordova, webView);
        		// call checkForUpdates on a background thread
            	cordova.getThreadPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Any JSONException from a missing or malformed first argument is logged
                            // and answered with an error.
                            ConnectionInfo connectionInfo = new ConnectionInfo(args.getJSONObject(0));
                            AppManager.getInstance().checkForUpdates(connectionInfo, callbackContext);
                        } catch (JSONException ex) {
                        	clientLogger.logDebug(ex.toString());
                        	callbackContext.error(ex.getMessage());
                        }
                    }
                });
        	}
        	else {
        		clientLogger.logDebug("AppUpdate: check for updates already in progress");
        	}

            return true;
        } else if ("reloadApp".equals(action)) {
        	clientLogger.logDebug("AppUpdate: reloadApp called");

            // A pending update takes priority over a reset. When neither applies, true is returned
            // and the callback is never invoked.
            if (AppManager.getInstance().hasPendingUpdate())
            {
            	// if there is a pending update, install the app on a background thread
            	cordova.getThreadPool().execute(new Runnable() {
                    @Override
                    public void run() {

                        // The app is installed before redirecting, so the redirect loads the
                        // updated content.
                        AppManager.getInstance().installApp();
                        AppManager.getInstance().doRedirect();
                        callbackContext.success();
                    }

                });
            }
            else if (AppManager.getInstance().shouldResetOnRelaunch())
            {
            	// if there is no pending update, check whether we should reset on relaunch
            	 cordova.getActivity().runOnUiThread(new Runnable() {
                     @Override
                     public void run() {
                    	 // reset() returns false when an update is in progress, which is reported
                    	 // as an error.
                    	 if(AppManager.getInstance().reset())
   		        		 {
                    		 callbackContext.success();
   		        		 }
   		        		 else
   		        		 {
   		        			 callbackContext.error("Reset called during update");
   		        		 }
                     }
                });
            }

            return true;

        } else if ("reset".equals(action)) {

        	clientLogger.logDebug("AppUpdate: reset called");
        	// Here the reset runs on the calling thread.
        	if(AppManager.getInstance().reset())
        	{
        		callbackContext.success();
        	}
        	else
        	{
        		callbackContext.error("Reset called during update");
        	}
        	return true;
        }
        else if ("cancelDownload".equals(action)){
        	clientLogger.logError("AppUpdate: cancelDownload called");
			if (AppManager.getInstance().isUpdating()) {
				AppManager.getInstance().cancelDownload();
			} else {
				clientLogger.logError("AppUpdate: cancelDownload called, but not currently updating.  Nothing to cancel.");
			}
			// Success is reported whether or not a download was running.
			callbackContext.success();
			return true;
        }

        return false;
    }

    /**
     * Override the onMessage() method to intercept the "onPageStarted" event.
     * On the first page start, if the url from the app info differs from the url
     * being loaded, the app info url is loaded instead.
     *
     * @param id Message id.
     * @param data Message data.
     * @return Object to stop and do some work or null to continue.
     */
    @Override
  	public Object onMessage(String id, Object data) {

    	if (!_enabled) {
    		return null;
    	}

    	// Only the first real page start is examined; later navigations, including the redirect
    	// loaded below, pass through untouched.
    	if ("onPageStarted".equals(id) && !_haveFirstOnPageStarted) {

    		String url = (data == null ? "" : data.toString());

    		// locally loaded error pages are not treated as the first page start
    		if (url.contains("CannotReachHost.html") || url.contains("CertificateErrorPage.html"))
    		{
    			return null;
    		}

    		// The flag is set before the lookup, so a missing appInfo or a JSON failure still
    		// counts as the first page start and no redirect is tried again.
    		_haveFirstOnPageStarted = true;

    		// do we need to redirect to a different startPage?
    		try {

    			AppManager.getInstance().initialize(cordova, webView);

    			// get info for the current app
				JSONObject appInfo = AppManager.getInstance().getAppInfo();

    			if (appInfo != null) {

					// getString throws JSONException when "url" is absent, which the catch below
					// only logs, so the page being loaded stays as it is.
					String newURL = appInfo.getString("url");

					// if the url in appInfo is non-null and differs from the url that we
					// are really loading, load the url from appInfo.
					if (newURL != null && !newURL.equals(url)) {
						// The current load is stopped before the appInfo url is loaded, so the old
						// start page does not finish on top of the redirect.
						webView.stopLoading();
						webView.loadUrlIntoView(newURL, false);

						// clear history in onPageFinished()
						_clearHistory = true;

					}
				} else {
					clientLogger.logDebug("Unexpected state - onPageStarted, expected to have appInfo available.");
				}

    		} catch (JSONException ex) {
    			clientLogger.logDebug(ex.toString());
    		}

    	} else if ("onPageFinished".equals(id) && _clearHistory) {
    		// The flag is cleared first so the history is wiped once, on the first finished page
    		// after a redirect.
    		_clearHistory = false;
    		webView.clearHistory();
    	}

        return null;
    }

  	/**
  	 * Override the onPause() method to uninitialize the AppManager.
  	 */
    @Override
    public void onPause(boolean multitasking) {
    	if (_enabled) {
    		// The AppManager is released on every pause and initialized again by the next "update"
    		// or first page start.
    		AppManager.getInstance().uninitialize();
    	}
    }

    // Set when a redirect was loaded, so history is cleared in onPageFinished().
    private boolean _clearHistory = false;

    // Read from the "appUpdateEnabled" shared preference.
    private boolean _enabled = true;

    // Set after the first time onPageStarted() is called.
    private boolean _haveFirstOnPageStarted = false;

	private SharedPreferences _sharedPreferences;

    static String LOGGER_TAG = "SMP_APP_UPDATE";
    static ClientLogger clientLogger = null;
}
