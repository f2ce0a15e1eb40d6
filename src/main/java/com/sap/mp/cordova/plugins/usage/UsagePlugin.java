/*
 * Bridges JavaScript calls to the native usage-tracking library: each action string selects a
 * branch that reads its positional JSON arguments, calls the shared Usage instance and answers
 * through the callback context. The init action must succeed first, because it creates and
 * configures that instance; most other actions check it and report an error otherwise. A timer
 * made by makeTimer is kept in a map under its id string until stopTimer removes and stops it.
 */
package com.sap.mp.cordova.plugins.usage;

import android.util.Base64;

import com.sap.mp.cordova.plugins.authProxy.AuthProxyManagerConfigurator;
import com.sap.mp.cordova.plugins.authProxy.RequestWorker;
import com.sap.mp.cordova.plugins.core.SMPBasePlugin;
import com.sap.smp.client.httpc.HttpConversationManager;
import com.sap.smp.client.supportability.ClientLogger;
import com.sap.smp.client.usage.Timer;
import com.sap.smp.client.usage.Usage;
import com.sap.smp.client.usage.Usage.InfoKeys;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.apache.cordova.PluginResult.Status;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova Plugin for Usage.
 * <p>
 * This class contains the necessary Cordova / PhoneGap / native interface
 * required to use Usage on mobile platforms.
 */
public class UsagePlugin extends SMPBasePlugin {
	/**
	 * Also the tag under which the logger is fetched in initialize; the static logger stays null
	 * until then, and every branch that logs depends on it.
	 */
	static String LOGGER_TAG = "SMP_USAGE";
	static ClientLogger clientLogger = null;

	/**
	 * Set only by the init worker thread; every branch that needs an initialized library tests it
	 * for null and then asks isInitialized.
	 */
	private Usage _usage = null;
	/**
	 * Holds timers from makeTimer until stopTimer, keyed by the id string that was returned to
	 * JavaScript; an entry that is never stopped stays here.
	 */
	private HashMap<String, Timer> _timerMap = new HashMap<String, Timer>();

	@Override
	public void initialize(final CordovaInterface cordova, final CordovaWebView webView) {
		// The base class must be initialized before asking it for a logger.
		super.initialize(cordova, webView);
		clientLogger = super.getLogger(LOGGER_TAG);
	}


	@Override
	public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
		if ("init".equals(action)) {
			clientLogger.logDebug("Initializing usage");
			// Init runs off the calling thread and returns true at once, so its success or error
			// reaches JavaScript only after the worker finishes; callers should wait for that
			// success before using other actions.
			cordova.getThreadPool().execute(new Runnable() {
				public void run() {
					try {
						String uploadEndpoint = args.getString(0);
						// Missing key and upload interval fall back to an empty string and 7, so
						// only the endpoint is required.
						String dataEncryptionKey = args.isNull(1) ? "" : args.getString(1); // this field is optional
						int timeFor3GUpload = args.isNull(2) ? 7 : args.getInt(2);
						URL usageURL = null;
						// A malformed URL sends an error but leaves usageURL null, so the block
						// below is skipped and no second callback is sent.
						try {
							usageURL = new URL(uploadEndpoint);
						} catch (MalformedURLException e) {
							clientLogger.logDebug(e.getLocalizedMessage());
							SMPBasePlugin.logStackTrace(clientLogger,e);
							callbackContext.error(e.getLocalizedMessage());
						}
						if (usageURL != null) {
							// The endpoint is quoted so that characters such as dots and question
							// marks in the URL match literally rather than as regex syntax.
							RequestWorker.skipErrorPageOn404For(Pattern.compile(Pattern.quote(usageURL.toString())));
							HttpConversationManager convMan = new HttpConversationManager(cordova.getActivity().getApplicationContext());
							AuthProxyManagerConfigurator configurator = new AuthProxyManagerConfigurator(cordova.getActivity().getApplicationContext());
							// The conversation manager must be configured before being passed to
							// init, since the library sends its uploads through it.
							configurator.configure(convMan);
							_usage = Usage.getInstance();
							_usage.init(cordova.getActivity().getApplicationContext(), usageURL, convMan, dataEncryptionKey, timeFor3GUpload);
							callbackContext.success();
						}
					} catch (JSONException e) {
						clientLogger.logDebug(e.getLocalizedMessage());
						SMPBasePlugin.logStackTrace(clientLogger,e);
						callbackContext.error(e.getLocalizedMessage());
					}
				}
			});
			return true;
		} else if ("startUserSession".equals(action)) {
			if (_usage == null || !_usage.isInitialized()) {
				reportUninitializedPlugin(callbackContext);
				return false;
			}
			_usage.startUserSession();
			PluginResult result = new PluginResult(Status.OK);
			callbackContext.sendPluginResult(result);
		} else if ("closeUserSession".equals(action)) {
			if (_usage == null || !_usage.isInitialized()) {
				reportUninitializedPlugin(callbackContext);
				return false;
			}
			_usage.closeUserSession();
			PluginResult result = new PluginResult(Status.OK);
			callbackContext.sendPluginResult(result);
		} else if ("isInitialized".equals(action)) {
			// Answers OK with false rather than an error when init never ran, so JavaScript can
			// probe the state safely.
			PluginResult pluginResult;
			{
				if (_usage == null) {
					pluginResult = new PluginResult(Status.OK, false);
				} else {
					pluginResult = new PluginResult(Status.OK, _usage.isInitialized());
				}
			callbackContext.sendPluginResult(pluginResult);
			}
		} else if ("checkExistence".equals(action)) {
			// Uses the singleton directly, so this and the two branches below work without init.
			PluginResult pluginResult = new PluginResult(Status.OK, Usage.getInstance().checkExistence(cordova.getActivity().getApplicationContext()));
			callbackContext.sendPluginResult(pluginResult);
		} else if ("destroy".equals(action)) {
			Usage.getInstance().destroy(cordova.getActivity().getApplicationContext());
			PluginResult pluginResult = new PluginResult(Status.OK);
			callbackContext.sendPluginResult(pluginResult);
		} else if ("getRandomBytes".equals(action)) {
			String secretKey = null;
			byte[] randomBytes = generateRandomByteArray();
			// 32 random bytes encode to 44 Base64 characters, padding included; the DEFAULT flag
			// also permits line breaks in the output.
			secretKey = Base64.encodeToString(randomBytes, Base64.DEFAULT);
			callbackContext.success(secretKey);
		} else if(_usage == null || !_usage.isInitialized()) {
			reportUninitializedPlugin(callbackContext);
			return false;
		} else if ("changeEncryptionKey".equals(action)) {
			// A null old or new key becomes an empty string before reaching the library.
			String oldEncryptionKey = args.isNull(0) ? "" : args.getString(0);
			String newEncryptionKey = args.isNull(1) ? "" : args.getString(1);
			_usage.changeEncryptionKey(oldEncryptionKey, newEncryptionKey);
			PluginResult pluginResult = new PluginResult(Status.OK);
			callbackContext.sendPluginResult(pluginResult);
		} else if ("uploadReport".equals(action)) {
			_usage.uploadReport();
			PluginResult pluginResult = new PluginResult(Status.OK);
			callbackContext.sendPluginResult(pluginResult);
		} else if ("log".equals(action)) {
			try {
				String key = args.getString(0);
				if (key == null) {
					reportUndefinedTimerKey(callbackContext);
					return false;
				}
				// getJSONObject throws if the second argument is not an object, which the catch
				// turns into an error callback.
				JSONObject jsonInfo = args.getJSONObject(1);
				String userDefinedEventInfo = args.getString(2);
				_usage.log(key, jsonObjectToMap(jsonInfo), userDefinedEventInfo);
				PluginResult result = new PluginResult(Status.OK);
				callbackContext.sendPluginResult(result);
			} catch (JSONException e) {
				reportJsonException(callbackContext, e);
				return false;
			}
			return true;
		} else if ("makeTimer".equals(action)) {
			try {
				String key = args.getString(0);
				if (key == null) {
					reportUndefinedTimerKey(callbackContext);
					return false;
				}
				Timer newTimer = _usage.makeTimer(key);
				// The numeric timer id is turned into a string so JavaScript can hold it and hand
				// it back to stopTimer.
				String timerId = String.valueOf(newTimer.getId());
				_timerMap.put(timerId, newTimer);
				PluginResult result = new PluginResult(Status.OK, timerId);
				callbackContext.sendPluginResult(result);
			} catch (JSONException e) {
				reportJsonException(callbackContext, e);
				return false;
			}
			return true;
		} else if ("stopTimer".equals(action)) {
			try {
				String timerId = args.getString(0);
				if (timerId == null) {
					reportUndefinedTimerID(callbackContext);
					return false;
				}
				JSONObject jsonInfo = args.getJSONObject(1);
				String userDefinedEventInfo = args.getString(2);
				// Removing before stopping means a second stop with the same id finds nothing.
				Timer runningTimer = _timerMap.remove(timerId);
				// An unknown or already stopped id still gets OK, and nothing is stopped.
				if (runningTimer == null) {
					PluginResult result = new PluginResult(Status.OK);
					callbackContext.sendPluginResult(result);
				} else {
					_usage.stopTimer(runningTimer, jsonObjectToMap(jsonInfo), userDefinedEventInfo);
					PluginResult result = new PluginResult(Status.OK);
					callbackContext.sendPluginResult(result);
				}
			} catch (JSONException e) {
				reportJsonException(callbackContext, e);
				return false;
			}
			return true;
		} else if ("timeStart".equals(action)) {
			try {
				String key = args.getString(0);
				if (key == null) {
					reportUndefinedTimerKey(callbackContext);
					return false;
				}
				_usage.timeStart(key);
				PluginResult result = new PluginResult(Status.OK);
				callbackContext.sendPluginResult(result);
			} catch (JSONException e) {
				reportJsonException(callbackContext, e);
				return false;
			}
			return true;
		} else if ("timeEnd".equals(action)) {
			try {
				String key = args.getString(0);
				if (key == null) {
					reportUndefinedTimerKey(callbackContext);
					return false;
				}
				JSONObject jsonInfo = args.getJSONObject(1);
				String userDefinedEventInfo = args.getString(2);
				_usage.timeEnd(key, jsonObjectToMap(jsonInfo), userDefinedEventInfo);
				PluginResult result = new PluginResult(Status.OK);
				callbackContext.sendPluginResult(result);
			} catch (JSONException e) {
				reportJsonException(callbackContext, e);
				return false;
			}
			return true;
		}else if ("getReports".equals(action)) {
			// The report string goes back through success unchanged.
			String reports = _usage.getReports();
			callbackContext.success(reports);
			return true;
		}
		// Reached only by an unmatched action when the library is initialized, or by branches that
		// fall through after sending their result.
		return false;
	}

	private static byte[] generateRandomByteArray() {
		// 32 bytes give a 256-bit value for use as a key.
		final int RANDOM_BYTE_ARRAY_SIZE = 32;

		byte keyBuffer[] = new byte[RANDOM_BYTE_ARRAY_SIZE];
		SecureRandom rgen = new SecureRandom();
		rgen.nextBytes(keyBuffer);
		return keyBuffer;
	}

	private void reportUninitializedPlugin(CallbackContext callbackContext) {
		callbackContext.error("Usage plugin should be initialized with init function before calling other Usage functions.");
	}

	/**
	 * Sends toString, so the JavaScript side sees the exception class name as well as its message,
	 * unlike init, which sends only the message.
	 */
	private void reportJsonException(CallbackContext callbackContext, JSONException e) {
		clientLogger.logDebug(e.getLocalizedMessage());
		logStackTrace(clientLogger, e);
		callbackContext.error(e.toString());
	}

	private void reportUndefinedTimerKey(CallbackContext callbackContext) {
		callbackContext.error("Timer key must be not null.");
	}

	private void reportUndefinedTimerID(CallbackContext callbackContext) {
		callbackContext.error("Timer ID must be not null.");
	}

	/**
	 * Each JSON property name must exactly match an InfoKeys constant name, since valueOf is
	 * case-sensitive and rejects any other name with an IllegalArgumentException that the callers'
	 * JSONException handlers do not catch; each value must be a JSON string for the cast to
	 * succeed. For example, a property whose name is not a constant stops the conversion instead
	 * of being skipped.
	 */
	private Map<InfoKeys, String> jsonObjectToMap(JSONObject object) throws JSONException {
		// A null object yields a null map, which is then passed on to the library.
		if (object == null) {
			return null;
		}
		Map<Usage.InfoKeys, String> map = new HashMap<Usage.InfoKeys, String>();

		Iterator keys = object.keys();
		String key;
		while (keys.hasNext()) {
			key = (String) keys.next();
			map.put(InfoKeys.valueOf(key), (String) object.get(key));
		}
		return map;
	}
}
