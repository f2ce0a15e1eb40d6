/*
 * Handles the results of server requests for the settings exchange. A success with method code 1
 * has its UploadLogs and ConnectionLogLevel tag values read by getValueFor into the shared
 * SettingsStore, and may notify the web view of the new level. A success with method code 2, and
 * any error, is answered to the Cordova caller through statusMessage. Method-code-1 handling
 * passes the static context from setContext to SettingsStore.getInstance, so that context should
 * be set before such responses arrive.
 */
package com.sap.mp.settingsexchange;

import android.content.Context;
import android.util.Log;

import com.sap.mobile.lib.request.INetListener;
import com.sap.mobile.lib.request.IRequest;
import com.sap.mobile.lib.request.IRequestStateElement;
import com.sap.mobile.lib.request.IResponse;
import com.sap.mp.cordova.plugins.core.LoggerSingleton;

import java.io.IOException;

import org.apache.cordova.CallbackContext;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class ListenerHelper implements INetListener
{

	/**
	 * Both the callback and the context must be non-null for onError or the method-code-2 branch
	 * to answer the caller.
	 */
	private CallbackContext _callbkcontext = null;
	private Context _context = null;
	private static String LOGGERTAG = "SMP_SETTING_LISTENER";

	public ListenerHelper(Context ctxt, CallbackContext callbackcontext)
	{
		_callbkcontext = callbackcontext;
		_context = ctxt;
	}

	private String statusMessage = "";

	/**
	 * Static, so one setContext call is shared by every instance, and SettingsStore.getInstance
	 * only uses it if the store does not exist yet.
	 */
	private static Context ctxt = null;

	public void setContext(Context context)
	{
		ctxt = context;
	}

	public String getStatusMessage()
	{
		return this.statusMessage;
	}

	public void onError(IRequest request, IResponse response,
			IRequestStateElement requestStateElement)
	{

		if(response != null)
		{
			Log.d("Error", response.getStatusLine().toString());
			LoggerSingleton.getInstance().d(LOGGERTAG, response.getStatusLine().toString());
		}
		// When requestStateElement is null, statusMessage keeps its earlier value, which is empty
		// on a fresh instance, and that value is still sent below.
		if(requestStateElement != null)
		{
			HttpResponse httpErrorResponse = requestStateElement.getHttpResponse();
			if(httpErrorResponse != null)
			{
				Log.d("Error", httpErrorResponse.toString());
				LoggerSingleton.getInstance().d(LOGGERTAG, httpErrorResponse.toString());
				statusMessage = "Error: " + ((response != null && response.getStatusLine() != null) ? response.getStatusLine().toString() : "Unknown error");
			}
			else
			{
				Log.d("Error: ", "SMP server is unreachable");
				LoggerSingleton.getInstance().d(LOGGERTAG, "SMP server is unreachable");
				statusMessage = "Error: " + "SMP server is unreachable";
			}
		}

		
		if(_context != null && _callbkcontext != null)
			_callbkcontext.error(statusMessage);
	}

	public void onSuccess(IRequest request, IResponse response)
	{
		try
		{
			String responseData = EntityUtils.toString(response.getEntity());

			String uploadLog = null;
			String loglevel = null;
			if(responseData != null && request.getRequestMethod() == 1)
			{
				uploadLog = getValueFor("d:UploadLogs", responseData);
				// Any value other than a case-insensitive "true", including a missing tag, turns
				// uploading off.
				if(uploadLog != null && uploadLog.compareToIgnoreCase("true") == 0)
				{
					SettingsStore.getInstance(ctxt).setUploadLog(true);
				}
				else
				{
					SettingsStore.getInstance(ctxt).setUploadLog(false);
				}

				loglevel = getValueFor("d:ConnectionLogLevel", responseData);

				if(loglevel != null)
				{
					SettingsStore.getInstance(ctxt).setLogLevel(loglevel);
				}

				// Notifies the page only when a level arrived, uploading is on and an activity
				// exists; JSONObject.quote escapes the level into a JavaScript string literal.
				if(loglevel!= null && SettingsStore.getInstance(ctxt).getUploadLog() && SettingsExchange.getActivity() != null)
					SettingsExchange.getWebView().sendJavascript("sap.Settings.logLevelUpdated(" + JSONObject.quote(loglevel) + ")");


			}
			else if (request.getRequestMethod() == 2 && _context != null && _callbkcontext != null)
			{
				Log.d("Success", response.getStatusLine().toString());
				LoggerSingleton.getInstance().d(LOGGERTAG,
						response.getStatusLine().toString());
				statusMessage = "Success: " + response.getStatusLine().toString();

				String jsonizedString = SettingsStore.getInstance(_context).getJSonFormattedSettings();

				// For example, status line "HTTP/1.1 200 OK" gives {"msg":"Success: HTTP/1.1 200
				// OK","data":{...}}.
				String message = "{\"msg\":\"" + statusMessage + "\",\"data\":"
						+ jsonizedString + "}";
				_callbkcontext.success(message);
			}

		}
		catch (ParseException e)
		{
			// A parse or read failure is only logged, and the callback is not called.
			LoggerSingleton.getInstance().e(LOGGERTAG, "Failed to get response from server");
		}
		catch (IOException e)
		{
			LoggerSingleton.getInstance().e(LOGGERTAG, "Failed to get response from server");
		}
	}


	/**
	 * Returns the text between the first <key> and the next </key>, using both tags as regular
	 * expressions. For example, with key "d:UploadLogs", the text
	 * "<d:UploadLogs>true</d:UploadLogs>" splits to ["", "true</d:UploadLogs>"] and then yields
	 * "true".
	 */
	private String getValueFor(String key, String str)
	{
		String startVal = "<"+key+">";
		String endVal = "</"+key+">";
		String[] strArray = str.split(startVal,2);
		// Tag not present in the response
		if(strArray.length < 2)
			return null;
		return strArray[1].split(endVal)[0];
	}
}
