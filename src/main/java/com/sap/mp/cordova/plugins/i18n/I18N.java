/*
 * Serves the Cordova action "getMessages": for each requested locale it builds a bundle file path,
 * reads that file from the app's packaged www assets as text, and returns a JSON object mapping
 * each locale to the file's contents. The logger is set up once in initialize and is used when
 * opening, reading or closing an asset fails.
 */
package com.sap.mp.cordova.plugins.i18n;

import com.sap.mp.cordova.plugins.core.SMPBasePlugin;
import com.sap.smp.client.supportability.ClientLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 
 * This class provides I18N translations to the Cordova application,
 * read from the message bundle properties files in the app's assets.
 * */
public class I18N extends SMPBasePlugin {
	
	/**
	 * Static, so it is shared by all instances; it stays null until initialize assigns it.
	 */
	static ClientLogger clientLogger = null;
	static String LOGGER_TAG = "SMP_I18N";
	
	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
		
		clientLogger = super.getLogger(LOGGER_TAG);
	}

	/**
	 * execute synchronous JS call
	 */
	@Override
	public boolean execute(final String action, final JSONArray args,
			final CallbackContext callbackContext) throws JSONException {

		if ("getMessages".equals(action)) {
			// Arguments are positional: index 0 is the locale array, 1 the bundle directory, 2 the
			// bundle base name; a missing or wrong-typed entry throws JSONException.
			JSONArray supportedLocales = args.getJSONArray(0);
			String messagebundlePath = args.getString(1);
			String messagebundleName = args.getString(2);

			JSONObject result = new JSONObject();
			for (int index = 0; index < supportedLocales.length(); index++) {
				String path = null;
				String locale = supportedLocales.getString(index);
				path = getFilePath(locale, messagebundlePath, messagebundleName);
				String messages = readPropertiesFile(path);
				if( messages != null ) {
					result.put(locale, messages);
				}
			}
			PluginResult pluginResult = new PluginResult(PluginResult.Status.OK,
					result);
			callbackContext.sendPluginResult(pluginResult);

			return true;
		}

		// Any other action returns false, which Cordova reports to the caller as an invalid
		// action.
		return false;
	}

	private String getFilePath(String locale, String messagebundlePath, String messagebundleName) {
		// Example: locale "de", path "i18n", name "messages" gives "i18n/messages_de.properties";
		// a null or empty locale gives "i18n/messages.properties".
		if (locale != null && locale.length() > 0) {
			return messagebundlePath + "/" + messagebundleName + "_" + locale
					+ ".properties";
		} else {
			return messagebundlePath + "/" + messagebundleName + ".properties";
		}
	}

	private String readPropertiesFile(final String filename) {
		InputStream is = null;
		StringBuilder sb = new StringBuilder(1024);
		try {
			is = cordova.getActivity().getAssets().open("www/" + filename);
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(is, Charset.defaultCharset()));

			String line = null;
			while ((line = reader.readLine()) != null) {
				// Each line is re-terminated with a line feed, so CRLF files come back with LF
				// endings only.
				sb.append(line).append("\n");
			}
		} catch (IOException e) {
			// A missing or unreadable file is only logged; the method still returns the text read
			// so far, which is empty when open fails.
			logStackTrace(clientLogger, e);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					logStackTrace(clientLogger, e);
				}
			}
		}
		return sb.toString();
	}
}
