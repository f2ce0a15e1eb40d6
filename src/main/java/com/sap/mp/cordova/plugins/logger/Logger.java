/*
 * Bridges Cordova JavaScript calls to native client logging: writing messages at four levels,
 * changing and reading the log level, choosing log destinations, and reading, emailing, clearing
 * or uploading stored log entries. initialize must run first; it fetches the shared static
 * clientLogger, restores the saved level from default shared preferences and listens for later
 * preference changes. execute dispatches on the action name, and most actions answer at once
 * through the CallbackContext. uploadLog instead runs on Cordova's thread pool and answers later
 * from upload listener callbacks. getFormattedLog and emailLog share the comparator and the lazily
 * built date format.
 */
package com.sap.mp.cordova.plugins.logger;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import com.sap.mp.cordova.plugins.authProxy.AuthProxyManagerConfigurator;
import com.sap.mp.cordova.plugins.core.ConnectionInfo;
import com.sap.mp.cordova.plugins.core.SMPBasePlugin;
import com.sap.smp.client.httpc.HttpConversationManager;
import com.sap.smp.client.httpc.IHttpConversation;
import com.sap.smp.client.httpc.SupportabilityUploaderImpl;
import com.sap.smp.client.supportability.ClientLogDestination;
import com.sap.smp.client.supportability.ClientLogEntry;
import com.sap.smp.client.supportability.ClientLogLevel;
import com.sap.smp.client.supportability.ClientLogger;
import com.sap.smp.client.supportability.UploadListener;
import com.sap.smp.client.supportability.UploadResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Logger extends SMPBasePlugin implements SharedPreferences.OnSharedPreferenceChangeListener {

	// Constants
	private static final String ERR_MSG_CORDOVA_WHITELIST_REJECTION = "ERROR whitelist rejection: url='%s'";
	/**
	 * Reported by the uploadLog worker when the connection info JSON can't be read.
	 */
	private static final String ERR_MSG_BAD_CONNECTION_INFO = "ERROR Bad connection info";
	private static final String TAG_LOGGER_ID = "SMP_LOGGER";
	/**
	 * Created on first use by getFormattedLogDateFormat and then reused by getFormattedLog and
	 * emailLog.
	 */
	private SimpleDateFormat _formattedLogDateFormat;
	/**
	 * Orders entries oldest first by their date.
	 */
	private ClientLogEntryComparator _clientLogEntryComparator = new ClientLogEntryComparator();
	private SharedPreferences _sharedPreferences;
	
	/**
	 * Static, so every instance of this plugin shares one logger; execute recreates it if it is
	 * still null.
	 */
	static ClientLogger clientLogger = null;

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
		
		clientLogger = super.getLogger(TAG_LOGGER_ID);
		// Sets a starting level of ERROR; the setLogLevel call below then replaces it with the
		// saved preference.
		logManager.setLogLevel(ClientLogLevel.ERROR);

		// Shared preferences keep track of the user selected value for LogLevel.
		_sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.cordova.getActivity().getApplicationContext());
		// Registered here so that level changes made from a settings screen take effect while the
		// app runs.
		_sharedPreferences.registerOnSharedPreferenceChangeListener(this);
		// Falls back to "ERROR" when no level was saved; setLogLevel also writes the value back to
		// the preferences.
		setLogLevel(_sharedPreferences.getString("loggerLogLevel", "ERROR"));
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Only changes on this plugin's own preference file are handled. A null key, which some
		// platform versions send when preferences are cleared, matches neither.
		if (sharedPreferences == _sharedPreferences && "loggerLogLevel".equals(key)) {
			setLogLevel(sharedPreferences.getString(key, "ERROR"));
		}
		else if (sharedPreferences == _sharedPreferences && "ClearLog".equals(key)) {
			// Any change to the ClearLog key wipes the logs, whatever value it was set to.
			logManager.wipeClientLogs(null);
		}
	}

	/**
	 * Reads an array of names from argument 0. Only the exact strings CONSOLE and FILESYSTEM
	 * count, and they can be combined; for example ["CONSOLE","FILE"] selects the console alone.
	 * It always returns true.
	 */
	private boolean setDestination(JSONArray args){
	    JSONArray destinationJSON = args.optJSONArray(0);
	    EnumSet<ClientLogDestination> destination = null;

	    for(int i = 0; i < destinationJSON.length(); i++){
	        if(destinationJSON.opt(i).equals("CONSOLE")) {
	            if(destination == null) {
	                destination = EnumSet.of(ClientLogDestination.CONSOLE);
	            } else {
	                destination.add(ClientLogDestination.CONSOLE);
	            }
	        }
	        if(destinationJSON.opt(i).equals("FILESYSTEM")) {
	            if(destination == null) {
	                destination = EnumSet.of(ClientLogDestination.FILESYSTEM);
	            } else {
	                destination.add(ClientLogDestination.FILESYSTEM);
	            }
	        }
	    }

        // When no name is recognised, including for an empty array, the previous destination stays
        // in force.
        if (destination != null){
            logManager.setLogDestination(destination);
        }

	    return true;
	}

	/**
	 * Maps a level name to ClientLogLevel without regard to case, with WARN mapping to WARNING,
	 * and saves the name in preferences. An unrecognised, null or empty name keeps the level the
	 * logger already has.
	 */
	private boolean setLogLevel (String strLogLevel) {
		ClientLogLevel logLevel = clientLogger.getLogLevel();

		if (strLogLevel != null && strLogLevel.length()>0) {
			if (strLogLevel.equalsIgnoreCase("DEBUG")) {
				logLevel = ClientLogLevel.DEBUG;
			}
			else if (strLogLevel.equalsIgnoreCase("INFO")) {
				logLevel = ClientLogLevel.INFO;
			}
			else if (strLogLevel.equalsIgnoreCase("WARN")) {
				logLevel = ClientLogLevel.WARNING;
			}
			else if (strLogLevel.equalsIgnoreCase("ERROR")) {
				logLevel = ClientLogLevel.ERROR;
			}
			else {
				strLogLevel = "ERROR";
			}
	    }

		logManager.setLogLevel(logLevel);

		// The listener is removed around the write so that saving the level here doesn't call back
		// into setLogLevel through onSharedPreferenceChanged.
		_sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
		SharedPreferences.Editor spe = _sharedPreferences.edit();
		spe.putString("loggerLogLevel", strLogLevel);
		spe.apply(); // Same as commit though is asynchronous. We do not need synchronous behavior here.
		_sharedPreferences.registerOnSharedPreferenceChangeListener(this);

		return true;
	}

	@Override
	public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {

		// Only the log actions use argument 0 as the message and argument 1 as the tag; the other
		// actions read their own arguments again below.
		String message = args.isNull(0) ? "" : args.getString(0);
		String tag = args.isNull(1) ? TAG_LOGGER_ID : args.getString(1);
		// For example, a null tag with the message "hi" gives "[SMP_LOGGER] hi".
		String combinedMessage = String.format("[%s] %s", tag, message);
		
		// Covers the case where execute runs while the shared static logger is still unset.
		if (clientLogger == null) {
			clientLogger = super.getLogger(TAG_LOGGER_ID);
		}

		if ("logDebug".equals(action)) {
			clientLogger.logDebug(combinedMessage);
            callbackContext.success();
			return true;
		} else
		if ("logInfo".equals(action)) {
			clientLogger.logInfo(combinedMessage);
            callbackContext.success();
			return true;
		} else
		if ("logWarning".equals(action)) {
			clientLogger.logWarning(combinedMessage);
            callbackContext.success();
			return true;
		} else
		if ("logError".equals(action)) {
			clientLogger.logError(combinedMessage);
            callbackContext.success();
			return true;
		} else
		if ("setLogLevel".equals(action)) {
			String logLevel = args.isNull(0) ? null : args.getString(0);
			if (!setLogLevel(logLevel)) {
				return false;
			}
            callbackContext.success();
			return true;
		} else
		if ("getLogLevel".equals(action)) {
			ClientLogLevel logLevel = clientLogger.getLogLevel();
			String strLogLevel = "";
			// Turns the level's grade back into one of the names setLogLevel accepts: grades 2, 4
			// and 5 have their own names, and any other grade is reported as WARN.
			switch (logLevel.getGrade()) {
			case 2:
				strLogLevel = "ERROR";
				break;
			case 4:
				strLogLevel = "INFO";
				break;
			case 5:
				strLogLevel = "DEBUG";
				break;
			default:
				strLogLevel = "WARN";
				break;
			}
			
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, strLogLevel));
			
			return true;
		} else
		if ("uploadLog".equals(action)) {
			// Get the args
			final JSONObject connectionInfo = args.getJSONObject(0);
			
			// Run the uploadLog on a worker thread
			this.cordova.getThreadPool().execute(new Runnable() {
				@Override
				public void run() {
					try {
						uploadLog(connectionInfo, callbackContext);
					} catch (JSONException e) {
						// Bad connection info is reported as an error object with statusCode 0.
						generateErrorCallback(callbackContext, e, ERR_MSG_BAD_CONNECTION_INFO);
					}
				}
			});
			
			return true;
		} else
		if ("getLogEntries".equals(action)) {
			 StringBuilder sb = new StringBuilder();

			 // Entries are joined in the order the log manager returns them, one per line, without
			 // sorting.
			 List<ClientLogEntry> logEntries = logManager.getLogEntries(ClientLogLevel.ALL);
			 for (ClientLogEntry log : logEntries) {
				 sb.append(log.toString()).append("\n");
			 }

			 callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, sb.toString()));

            return true;
		} else
		if ("getFormattedLog".equals(action)) {
			StringBuilder sb = new StringBuilder(1024);
			List<ClientLogEntry> logEntries = logManager.getLogEntries(ClientLogLevel.ALL);
			// Entries are sorted oldest first, and each row is then inserted at the front, so the
			// HTML lists the newest first. Row parity is counted in sorted order: for entries
			// A<B<C, A is even, B odd and C even, and the output reads C, B, A.
			Collections.sort(logEntries, _clientLogEntryComparator);
			int row = 0;
			for (ClientLogEntry log : logEntries) {
				StringBuilder record = new StringBuilder(80); 
				record.append("<tr class=\"" + ((row++ % 2 == 0) ? "even" : "odd") + "\"><td>")
					.append(getFormattedLogDateFormat().format(log.getDate().getTime())); 
				record.append(" ").append(log.getSourceName());
				record.append(" ").append(log.getLogLevel());
				// The logged text is escaped, so it shows as text in the page's table.
				record.append(" ").append(TextUtils.htmlEncode(String.valueOf(log.getMessage()))).append("</td></tr>");
				sb.insert(0, record.toString()); //Display most recent logs first
			 }
			
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, sb.toString()));
		
			return true;
		} else
		if ("emailLog".equals(action)) {
			String to = args.isNull(0) ? "" : args.getString(0);
			String subject = args.isNull(1) ? "" : args.getString(1);
            String body = args.isNull(2) ? "" : args.getString(2);

			// The temporary file sits in the logEmails folder under the app's files directory and
			// is rebuilt on each call.
			File path = new File(this.cordova.getActivity().getApplicationContext().getFilesDir(), "logEmails");
			// A failed mkdir is only logged; the createNewFile call below then fails inside the
			// try, and that failure is caught and logged.
			if ((!path.exists()) && (!path.mkdir())) {
				clientLogger.logError("Could not create directory for emailing log temp file.");
			}
			
			File file = new File(path, "emailLog.txt");

			if (file.exists()) { 
				 file.delete(); 
			}

			FileOutputStream outputStream = null;
			try {
				file.createNewFile();
				outputStream = new FileOutputStream(file);

				List<ClientLogEntry> logEntries = logManager.getLogEntries(ClientLogLevel.ALL);
				Collections.sort(logEntries, _clientLogEntryComparator);
				for (ClientLogEntry log : logEntries) {
					// Each line holds the date, source, level and raw message, in the same order
					// as the HTML rows but without escaping.
					String line = getFormattedLogDateFormat().format(log.getDate().getTime()) + " " + log.getSourceName() + " " + log.getLogLevel() + " " + log.getMessage() + "\n";
					outputStream.write(line.getBytes(Charset.defaultCharset()));
				}

				// Closed here on success; if an IOException occurs, the catch block closes the
				// stream instead.
				outputStream.close();
			} catch (IOException e) {
				logStackTrace(clientLogger, e);
				if (outputStream != null) {
					try {
						outputStream.close();
					} catch (IOException e1) {
						logStackTrace(clientLogger, e);
					}
				}
			}

			// Makes the file readable by all, not just its owner, before it is shared.
			file.setReadable(true, false);    
			Context context = this.cordova.getActivity().getApplicationContext();
			Uri uri = null;
			
			try {
				// FileProvider throws IllegalArgumentException when no provider with this
				// authority (the package name plus ".KapselLogger") is configured for the file's
				// path; that case is caught below and no email is sent.
				uri = FileProvider.getUriForFile(context, context.getPackageName() + ".KapselLogger", file);
			} catch (IllegalArgumentException e) {
				clientLogger.logError("Failed to resolve URI, email will not be sent.");
				logStackTrace(clientLogger, e);
			}

			if (uri != null) {
			    clientLogger.logDebug("About to email this file: " + uri.toString());
				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				emailIntent.setType("text/plain");
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{to});
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
				emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
				// This second setType replaces "text/plain", so the intent goes out as
				// message/rfc822.
				emailIntent.setType("message/rfc822"); 

				// Grant read permission on the file so it can be attached
				emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

				// Resolve intent, as an email client may not be installed
				if (emailIntent.resolveActivity(this.cordova.getActivity().getPackageManager()) == null) {
					clientLogger.logError("Cannot resolve email activity, email will not be sent.");
				} else {
					// The chooser lets the user pick a mail app; this action never calls
					// callbackContext.
					cordova.startActivityForResult(this, Intent.createChooser(emailIntent, "Send mail..."), 1);
				}
			}
			
            return true;
		} else
		if ("clearLog".equals(action)) {
			// The outcome of the wipe decides between success and an error with an empty message.
			if (logManager.wipeClientLogs(null)) {
	            callbackContext.success();
			} else {
	            callbackContext.error("");
			}
			return true;
		} else
		if ("setDestination".equals(action)) {
			if(!setDestination(args)){
				return false;
			}
			callbackContext.success();
			return true;
		} 
		
		// Returning false for an unknown action makes Cordova report it as an invalid action.
		return false;
	}

	/**
	 * Uses English month and day names and appends the numeric zone offset; milliseconds follow
	 * the seconds after a colon.
	 */
	private SimpleDateFormat getFormattedLogDateFormat() {
		if (_formattedLogDateFormat == null)
			_formattedLogDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSSZ", Locale.ENGLISH); 
		return _formattedLogDateFormat;
	}

	private class ClientLogEntryComparator implements Comparator<ClientLogEntry> {
		@Override
		public int compare(ClientLogEntry lhs, ClientLogEntry rhs) {
			// Sorts in ascending date order; entries with equal dates compare as equal.
			return lhs.getDate().compareTo(rhs.getDate());
		}
	}

	/**
	 * Upload logs to server.  Server url is gotten from the connectionInfoJSON AppContext object.
	 * @param connectionInfoJSON
	 * @param callbackContext
	 * @throws JSONException
	 */
	public void uploadLog(JSONObject connectionInfoJSON, final CallbackContext callbackContext) throws JSONException {
		ConnectionInfo connectionInfo = new ConnectionInfo(connectionInfoJSON);
		String url = null;
		URL logURL = null;
		
		// Check to make sure connectionInfo object is in good shape
		if(connectionInfo == null) {
			return;
		}
		
		try {
			// "clientlogs" is appended directly to the base URL, so that URL must end in "/" for
			// the path to be right.
			url = connectionInfo.getBaseURL() + "clientlogs";
			// When the URL is malformed, logURL stays null and the upload block further down is
			// skipped.
			logURL = new URL(url);
		} catch (MalformedURLException e) {
            logStackTrace(clientLogger, e);
		}      
		
		// Cordova's allow-list decides whether the plugin may contact this URL; a rejection is
		// reported with statusCode 0 and the URL.
		if (!webView.getPluginManager().shouldAllowRequest(url) ) {
    		generateErrorCallback(callbackContext, null, String.format(ERR_MSG_CORDOVA_WHITELIST_REJECTION, url));
            return;
    	}
		
        if (logURL != null) {
			// create a http conversation manager
			HttpConversationManager convMan = new HttpConversationManager(this.cordova.getActivity());
			AuthProxyManagerConfigurator configurator = new AuthProxyManagerConfigurator(this.cordova.getActivity().getApplicationContext());
			// The manager is configured before create is called, so the conversation below is
			// built from the configured manager.
			configurator.configure(convMan);

			// create a new conversation
			IHttpConversation conv = convMan.create(logURL);
			
			// Add the APPCID header
			conv.addHeader("X-SMP-APPCID", connectionInfo.connectionId);

			// create uploader
            SupportabilityUploaderImpl uploader = new SupportabilityUploaderImpl(conv, this.cordova.getActivity());
			
			// upload log
			logManager.uploadClientLogs(uploader, new UploadListener() {

				@Override
				public void onUploadSuccess() {
	                callbackContext.success();
				}

				@Override
				public void onUploadFailure(UploadResult result) {
					try {
						JSONObject message = null;
						// A null result sends the error from generateErrorCallback only.
						if (result != null) {
							message = new JSONObject();
							message.put("statusCode", result.getResponseStatusCode());
							message.put("statusMessage", result.getHint());
						} else {
							clientLogger.logError("statusLine is null");
                            generateErrorCallback(callbackContext, null, "statusLine is null");
                            return;
						}
		                callbackContext.error(message);				
					} catch (JSONException e) {
						logStackTrace(clientLogger, e);
                        generateErrorCallback(callbackContext, e, "JSONException error");
					}
				}
			});
		}
	}
	
	/**
	 * Builds the error object {statusCode: 0, statusMessage: msg}. The 0 marks errors raised in
	 * this plugin, as opposed to status codes taken from an upload result.
	 */
	private void generateErrorCallback(CallbackContext callbackContext, Exception exception, String msg) {
		JSONObject message = new JSONObject();
		try {
			message.put("statusCode", 0);
			message.put("statusMessage", msg);
		} catch (JSONException e) {
			clientLogger.logError(e.getMessage());
		}
        callbackContext.error(message);
	}
}
