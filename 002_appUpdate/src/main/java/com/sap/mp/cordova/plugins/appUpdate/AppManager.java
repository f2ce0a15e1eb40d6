/*
 * Keeps a hybrid app's web content current: it asks an update server for a newer revision, streams
 * and unzips it into a download directory, and later installs it into a documents directory that
 * the web view is redirected to. One lazily created instance holds the shared state: the
 * documents, download and backup directories under the app's files directory, the cached app.json
 * contents, the connection info and the updating and reset flags. Call initialize first;
 * checkForUpdates then runs through downloadApp and handleDownloadSuccess, which leave
 * __updateInfo.json as the pending-update marker that installApp consumes before doRedirect.
 * Outcomes reach JavaScript as typed events on a kept Cordova callback, which onUpdateEnd
 * releases.
 */
package com.sap.mp.cordova.plugins.appUpdate;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.sap.mp.cordova.plugins.authProxy.AuthProxyException;
import com.sap.mp.cordova.plugins.authProxy.CertSource;
import com.sap.mp.cordova.plugins.authProxy.HttpsConnection;
import com.sap.mp.cordova.plugins.authProxy.RequestInfo;
import com.sap.mp.cordova.plugins.authProxy.RequestResponse;
import com.sap.mp.cordova.plugins.core.ConnectionInfo;
import com.sap.mp.cordova.plugins.core.LoggerSingleton;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Locale;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.Config;
import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.SAXException;

class AppManager {

	/**
	 * The private constructor leaves the holder below as the only way to get an instance, so all
	 * callers share one set of directories and flags.
	 */
	private AppManager() { }

	/**
	 * The JVM initializes this nested class only on first access to INSTANCE, so the singleton is
	 * created lazily and once, without explicit locking.
	 */
	private static class AppManagerHolder {

		public static final AppManager INSTANCE = new AppManager();
	}

	/**
	 * Returns the <code>AppManager</code> instance.
	 * 
	 * @return The <code>AppManager</code> instance.
	 */
	static AppManager getInstance() {

		return AppManagerHolder.INSTANCE;
	}

	/**
	 * Uninitialize the AppManager.
	 */
	void uninitialize() {
		// Only the flag is cleared; directory fields and the cached app info stay, so the next
		// initialize call reruns the revision comparison and recreates the download directory.
		_initialized = false;
	}

	/**
	 * Initialize the AppManager.
	 * 
	 * @param cordova		CordovaInterface provided by Cordova
	 * @param webView		CordovaWebView provided by Cordova
	 */
	void initialize(final CordovaInterface cordova, CordovaWebView webView) {
		_cordova = cordova;
		_webView = webView;

		// Documents and backup are set up before the initialized check so the interrupted-install
		// recovery below runs on every call, including repeated ones.
		createDocumentsDirectory();
		createBackupDirectory();

		File installInProgressFile = new File(_documentsDirectory.getAbsolutePath() + "/" + INSTALL_IN_PROGRESS_FILE);
		// The flag is created by createInstallInProgressFile and deleted only at the end of a
		// successful installApp, so finding it here means an install stopped partway; files it
		// displaced into backup are moved back over documents.
		if (installInProgressFile.exists()) {
			AppUpdate.clientLogger.logError("Last install did not complete properly.  Restoring previous install.");
			restoreFromBackup();

			if (!installInProgressFile.delete()) {
				AppUpdate.clientLogger.logDebug("Unable to delete flag file for install in progress.");
			}
		}

		// only try to initialize if not already done
		if (_initialized) {
			return;
		}
		_initialized = true;

		createDownloadDirectory();

		String configStartUrl = Config.getStartUrl();

		// The bundled revision comes from the hybridapprevision preference in the bundled
		// config.xml, defaulting to 0.
		int configAppRevision = getLocalRevision();

		File appFile = new File(cordova.getActivity().getApplicationContext().getFilesDir(), APP_FILE);

		// On first launch there is no app.json, so it is seeded with the bundled revision and the
		// config start URL.
		if (!appFile.exists()) {
			setAppInfo(configAppRevision, configStartUrl);
		} else {
			// there is an app.json file... possible copy in documents newer than our bundle
			try {
				JSONObject appInfo = getAppInfo();

				int appRevision = appInfo.getInt(AppManager.kAppInfoRevision);

				// Example: bundle revision 5 and app.json revision 3 means the bundle is at least
				// as new, so app.json is rewritten to 5 and documents is emptied; with app.json at
				// 7 nothing changes and the installed update keeps being used.
				if (configAppRevision >= appRevision) {
					// our revision is not older than what we have in the documents directory.
					//  update our app.json file with our local revision and start url
					//  and clear the documents directory.
					setAppInfo(configAppRevision, configStartUrl);
					clearDocumentsDirectory();
				}
			} catch (JSONException exception) {
				AppUpdate.clientLogger.logDebug(exception.toString());
			}
		}
	}

	boolean reset() {
		// Reset is refused while an update runs, returning false, so it cannot delete directories
		// that checkForUpdates or downloadApp is writing to.
		if (!_isUpdating) {
			_resetOnRelaunch = false;
			File appFile = new File(_cordova.getActivity().getApplicationContext().getFilesDir(), APP_FILE);
			// Deleting app.json makes the initialize call below take its first-launch branch and
			// reseed it from the bundle.
			if (appFile.exists() && !appFile.delete()) {
				AppUpdate.clientLogger.logDebug("Unable to delete file: " + appFile.getName());
			}

			clearDocumentsDirectory();
			clearDownloadDirectory();

			// Without clearing the flag, initialize would return right after its recovery step and
			// never rewrite app.json.
			_initialized = false;

			initialize(_cordova, _webView);

			String newURL = null;
			try {
				newURL = getAppInfo().getString(kAppInfoUrl);
			} catch (JSONException exception) {
				AppUpdate.clientLogger.logDebug("Failed to get url from app info: " + exception.toString());
			}
			// The config start URL is the fallback when app.json has no readable url entry.
			if (newURL == null) {
				newURL = Config.getStartUrl();
			}

			_webView.clearHistory();
			// The URL is placed inside single quotes in a JavaScript statement, and replace
			// navigates without adding a history entry.
			_webView.sendJavascript("window.location.replace('" + newURL + "');");
			return true;
		}

		return false;
	}

	/**
	 * Returns whether or AppManager is currently updating.
	 * 
	 * @return <code>true</code> if AppManager is currently updating, <code>false</code> otherwise.
	 */
	boolean isUpdating() {
		return _isUpdating;
	}

	/**
	 * Checks if an update is available.
	 * 
	 * @param connectionInfo	Contains information used to connect to the app update server.
	 * @param callbackContext	Used to communicate with JS.
	 * @throws JSONException
	 */
	void checkForUpdates(final ConnectionInfo connectionInfo, final CallbackContext callbackContext) throws JSONException {
		// A second call while one is running gets its callback released at once and changes
		// nothing; otherwise _isUpdating is set here and must be cleared through onUpdateEnd,
		// which the finally block below does for every exit taken inside the try.
		if (_isUpdating) {
			clearJSCallback(callbackContext);
			AppUpdate.clientLogger.logDebug("checkForUpdates called.  Already updating, abandon second call.");
			return;
		} else {
			// Starting a new check cancels any revert-to-bundle request left by an earlier 404
			// response.
			_resetOnRelaunch = false;
			_isUpdating = true;
			_connectionInfo = connectionInfo;
		}

		AppUpdate.clientLogger.logDebug("Starting check for updates");

		sendJSEvent(callbackContext, "checking");

		JSONObject installedApp = getAppInfo();
		// This exit lies before the try, so it has to end the update itself.
		if (installedApp == null) {
			// this state is unexpected, there should always be an appinfo file
			AppUpdate.clientLogger.logDebug("Unexpected state - checkForUpdates, expected to have appInfo available.");

			sendJSEvent(callbackContext, "error");

			onUpdateEnd(callbackContext);
			return;
		}

		AppUpdate.clientLogger.logDebug("About to look for an update.  Current revision " + installedApp.getInt(kAppInfoRevision));

		// The server chooses an update from this body, chiefly appRevision, the revision recorded
		// in app.json.
		JSONObject requestData = new JSONObject();
		requestData.put("clientVersion", "3.0");
		requestData.put("locale", Locale.getDefault().toString());
		requestData.put("osName", "Android");
		requestData.put("osVersion", Build.VERSION.RELEASE);
		requestData.put("appRevision", installedApp.getInt(kAppInfoRevision));
		requestData.put("installedFeatures", new JSONArray());

		String requestURL = _connectionInfo.getBaseURL() + APP_UPDATE_URL;

		// The request URL must pass the Cordova allow list through the plugin manager; a rejected
		// URL is reported to JavaScript as status 404 with a message naming its scheme and
		// authority.
		if(!_webView.getPluginManager().shouldAllowRequest(requestURL.toLowerCase(Locale.getDefault()))) {
			Uri uri = Uri.parse(requestURL);

			AppUpdate.clientLogger.logDebug("The url (" + uri.getScheme() + "://" + uri.getAuthority() + ") is not on the cordova white list.");

			JSONObject args = new JSONObject();
			args.put(kAppInfoStatusCode, 404);
			args.put(kAppInfoStatusMessage, "The url (" + uri.getScheme() + "://" + uri.getAuthority() + ") is not on the cordova white list.");
			sendJSEvent(callbackContext, "error", args);

			onUpdateEnd(callbackContext);
			return;
		}

		AppUpdate.clientLogger.logDebug("Sending request to "	+ requestURL);
		AppUpdate.clientLogger.logDebug("Request data = " + requestData.toString());
		AppUpdate.clientLogger.logDebug("connectionId = " + _connectionInfo.connectionId);

		InputStream in = null;

		// It stays -1 when the request throws before a response arrives, so error events then
		// carry -1 as the status code.
		int statusCode = -1;

		try {

			JSONObject headers = new JSONObject();
			headers.put("Content-Type", "application/json");
			headers.put("Accept", "application/json");
			headers.put("X-SMP-APPCID", _connectionInfo.connectionId);

			JSONObject certSource = new JSONObject();
			certSource.put("Source", "LOGON");
			certSource.put("AppID", _connectionInfo.appId);

			// The POST carries the connection id header, a cert source built from the app id, the
			// stored credentials and a timeout value of 60.
			RequestInfo requestInfo = new RequestInfo("POST",
					requestURL,
					headers,
					requestData.toString(),
					_connectionInfo.username,
					_connectionInfo.psswrd,
					60,
					CertSource.create(certSource));

			RequestResponse response = HttpsConnection.getResponse(requestInfo);

			statusCode = response.getStatus();

			AppUpdate.clientLogger.logDebug("download app status: " + statusCode);

			// A 404 means the server lists no update. If app.json's revision differs from the
			// bundle's, an installed server update was withdrawn: example, bundle 5 and app.json 7
			// sets _resetOnRelaunch, empties the download directory and sends updateready with
			// revision 5.
			if (statusCode == 404) {
				// there are no updates on the server
				if (getLocalRevision() != installedApp.getInt(kAppInfoRevision)) {
					AppUpdate.clientLogger.logDebug("Server update removed.  Revert back to bundle.");
					_resetOnRelaunch = true;
					clearDownloadDirectory();
					fireUpdateReady(getLocalRevision(), callbackContext);
					onUpdateEnd(callbackContext);
					return;
				} else {
					AppUpdate.clientLogger.logDebug("There are no updates on the server for this app.");
					sendJSEvent(callbackContext, "noupdate");
					onUpdateEnd(callbackContext);
					return;
				}
			} else if (statusCode != 200) {
				JSONObject args = new JSONObject();

				try {
					args.put(kAppInfoStatusCode, statusCode);
				} catch (JSONException ignore) {
					AppUpdate.clientLogger.logDebug(ignore.toString());
				}

				sendJSEvent(callbackContext, "error", args);

				onUpdateEnd(callbackContext);
				return;
			}

			in = response.getInputStream();

			// The finally block still closes and ends the update on this early return.
			if (in == null) {
				return;
			}

			BufferedReader reader = new BufferedReader(new InputStreamReader(in, Charset.defaultCharset()));

			StringBuilder stringBuilder = new StringBuilder();

			int c;
			int charCount = 0;
			// Characters are read one at a time until end of stream or until the count reaches
			// 65536, so at most 65535 characters are kept; the read happens before the count
			// check.
			while ((c = reader.read()) != -1 && ++charCount < 65536) {
				stringBuilder.append((char) c);
			}
			reader.close();

			String result = stringBuilder.toString();

			JSONObject update = null;
			if (result != null && result.length() > 0) {
				JSONObject json = new JSONObject(result);
				// The body is expected as an object with a d member holding a results array; a
				// different shape throws JSONException, which is reported through
				// checkForUpdatesError.
				JSONArray appUpdates = json.getJSONObject("d").getJSONArray("results");

				JSONObject appInfo = getAppInfo();
				AppUpdate.clientLogger.logDebug("Have revision " + appInfo.getInt(kAppInfoRevision));

				// Only the first entry of results is used: it is logged and taken, then the loop
				// breaks.
				for (int i = 0; i < appUpdates.length(); i++) {
					int revision = appUpdates.getJSONObject(i).getInt("Revision");
					AppUpdate.clientLogger.logDebug("Revision " + revision + " is available.");
					update = appUpdates.getJSONObject(i);
					break;
				}
			}

			// this block handles a revision that was downloaded earlier but not yet installed.
			int pendingRevision = getPendingRevision();

			if (update == null) {
				if (pendingRevision > -1) {
					AppUpdate.clientLogger.logDebug("Have pending revision " + pendingRevision + " downloaded earlier.");
					
					// Get the asset copy in progress file to determine if assets are being copied
		            File assetCopyInProgressFile = new File(_documentsDirectory.getAbsolutePath() + "/" + ASSET_COPY_IN_PROGRESS_FILE);
		           
		            // The assetCopyInProgress flag exists only while handleDownloadSuccess copies
		            // bundled assets into documents, so its presence here means that copy was
		            // interrupted.
		            boolean copyInProgress = assetCopyInProgressFile.exists();
		            
		            if (!copyInProgress) {
		            	fireUpdateReady(pendingRevision, callbackContext);
		            	return;
		            } else {
		            	AppUpdate.clientLogger.logDebug("Looks like previous attempt to copy assets was interrupted.  Starting copy again.");
						// Documents must be emptied first, because handleDownloadSuccess copies
						// assets only into an empty documents directory and the leftover flag file
						// would otherwise make it skip the copy.
						clearDocumentsDirectory();
		            	handleDownloadSuccess(callbackContext, update, pendingRevision, "delta");
		            	return;
		            }
				} else {
					AppUpdate.clientLogger.logDebug("No update available.");
					sendJSEvent(callbackContext, "noupdate");
				}
				return;
			}

			AppUpdate.clientLogger.logDebug("update data = " + update);

			// the update size and id will be obtained from the json object in the return
			final int updateSize = update.getInt("Size");
			int downloadRevision = update.getInt("Revision");
			String updateType = update.getString("UpdateType");

			// Handle zero length updates and updates which don't contain any viable content
			if (updateSize <= 0 || downloadRevision == installedApp.getInt(kAppInfoRevision)) {

				// Only a negative size with a new revision gets here; it falls back to a pending
				// download if there is one and otherwise ends without any further event.
				if (updateSize != 0 && downloadRevision != installedApp.getInt(kAppInfoRevision)) {
					// negative update size: fall back to a revision downloaded earlier, if any
					if (pendingRevision > -1) {
						AppUpdate.clientLogger.logDebug("Have pending revision " + pendingRevision + " downloaded earlier.");

						File assetCopyInProgressFile = new File(_documentsDirectory.getAbsolutePath() + "/" + ASSET_COPY_IN_PROGRESS_FILE);

						if (!assetCopyInProgressFile.exists()) {
							fireUpdateReady(pendingRevision, callbackContext);
							return;
						}

						AppUpdate.clientLogger.logDebug("Looks like previous attempt to copy assets was interrupted.  Starting copy again.");
						clearDocumentsDirectory();
						handleDownloadSuccess(callbackContext, update, pendingRevision, updateType);
					}
					return;
				}

				// No changes have been made.  Use this as a heartbeat to update the revision.
				//  Log for debugging
				AppUpdate.clientLogger.logDebug("A zero length update was downloaded. No changes to apply. Will not notify user. Bumping revision to " + downloadRevision + ".");
				// Example: installed revision 4 and an entry with Revision 5 and Size 0 rewrites
				// app.json to revision 5 and sends noupdate; Revision 4 with Size 1000 also lands
				// here and keeps revision 4.
				setAppInfo(downloadRevision, getApplicationURL());
				sendJSEvent(callbackContext, "noupdate");
				return;
			} else {
				
				/*
				 * Defer the download when:
				 * - There is network connectivity
				 * - The app is configured to limit WIFI download sizes (_wifiDownloadLimit > 0)
				 * - The limit has been exceeded
				 * - The connection is being use is not WIFI
				 */
				if (_wifiDownloadLimit > 0) {
					ConnectivityManager cm = (ConnectivityManager)_cordova.getActivity().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE); 
					NetworkInfo activeNetwork = cm.getActiveNetworkInfo(); 	
					boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting(); 	
					boolean isWiFi = activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
					
					if (updateSize > _wifiDownloadLimit && isConnected && !isWiFi) {
						AppUpdate.clientLogger.logDebug("Update size of " + updateSize + " is greater than WIFI download limit of " + _wifiDownloadLimit + ".  Deferring download.");
						sendJSEvent(callbackContext, "updatetoolargeforcellular");
						return;
					}
				}
				
				// Free space is measured on the file system holding the app's files directory,
				// where download, documents and backup all live.
				StatFs statFs = new StatFs(_cordova.getActivity().getApplicationContext().getFilesDir().getAbsolutePath());
				
				// Unless you are calling getAvailableBlocks() to figure out how many blocks you can write at this moment, use getAvailableBlocksLong() instead
				long freeBytes = statFs.getAvailableBlocksLong() * statFs.getBlockSizeLong();
				
				// We have to make room to download the update size;  But we also need to have enough room to copy
				//  the update to the documents directory.  2*size for the safest estimate we can provide on how much
				//  space we need.  If we run out of space at install the install is aborted which can be confusing.
				if (freeBytes < (updateSize * 2)) {
					AppUpdate.clientLogger.logDebug("There is not enough free space to download the update.");
					sendJSEvent(callbackContext, "insufficientspace");
					return;
				}
				
				sendJSEvent(callbackContext, "downloading");
								
				String path = update.getString("Path");

				if (path == null) {
					path = "";
				}
				
				// The download URL is checked against the allow list on its own, separately from
				// the request URL above.
				if(!_webView.getPluginManager().shouldAllowRequest(path.toLowerCase(Locale.getDefault()))) {
					Uri uri = Uri.parse(path);
					
					AppUpdate.clientLogger.logDebug("The url (" + uri.getScheme() + "://" + uri.getAuthority() + ") is not on the cordova white list.");
					
					JSONObject args = new JSONObject();
					args.put(kAppInfoStatusCode, 404);
					args.put(kAppInfoStatusMessage, "The url (" + uri.getScheme() + "://" + uri.getAuthority() + ") is not on the cordova white list.");
					sendJSEvent(callbackContext, "error", args);
					
					onUpdateEnd(callbackContext);
					return;
				}

				String baseURL = _connectionInfo.getBaseURL();
				// When Path does not begin with the base URL, everything up to and including the
				// first slash after its scheme separator is dropped and the remaining path, such
				// as lcm/app.zip, is appended to the base URL; like the request URL above, this
				// relies on the base URL ending in a slash.
				if (!path.startsWith(baseURL)) {
					int pathStart = path.indexOf("/", path.indexOf("://") + 3);
					path = baseURL + path.substring(pathStart + 1);
				}
				
				// downloadApp runs synchronously on this thread, and its success and failure
				// handlers send the final events before the finally block below runs.
				downloadApp(path, callbackContext, update, downloadRevision, updateType);
			}
		} catch (JSONException e) {
			checkForUpdatesError(callbackContext, statusCode, e);
		} catch (AuthProxyException e) {
			checkForUpdatesError(callbackContext, statusCode, e);
		} catch (IOException e) {
			checkForUpdatesError(callbackContext, statusCode, e);
		} catch (ParserConfigurationException e) {
			checkForUpdatesError(callbackContext, statusCode, e);
		} catch (SAXException e) {
			checkForUpdatesError(callbackContext, statusCode, e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException ioe) {
					LoggerSingleton.logStackTrace(AppUpdate.LOGGER_TAG, ioe);
				}
			}
			onUpdateEnd(callbackContext);
		}
	}

	/**
	 * The event carries statusCode, -1 when no response arrived, and the exception's localized
	 * message as statusMessage; the stack trace goes to the plugin logger.
	 */
	private void checkForUpdatesError(CallbackContext callbackContext, int statusCode, Exception exception) throws JSONException {
		JSONObject args = new JSONObject();
		args.put(kAppInfoStatusCode, statusCode);
		args.put(kAppInfoStatusMessage, exception.getLocalizedMessage());
		sendJSEvent(callbackContext, "error", args);
		AppUpdate.clientLogger.logDebug(exception.getLocalizedMessage());

		LoggerSingleton.logStackTrace(AppUpdate.LOGGER_TAG, exception);
	}

	/**
	 * __updateInfo.json is the update entry that handleDownloadSuccess stored; an absent file, a
	 * null Revision or a missing key all yield -1.
	 */
	private int getPendingRevision() {
		File updateInfoFile = new File(_downloadDirectory.getAbsolutePath() + "/" + "__updateInfo.json");
		int pendingRevision = -1;
		if (updateInfoFile.exists()) {
			JSONObject updateInfo = readFileToJSON(updateInfoFile);
			try {
				pendingRevision = updateInfo.isNull("Revision") ? -1 : updateInfo.getInt("Revision");
			} catch (JSONException ignore) {
				AppUpdate.clientLogger.logDebug("No pending revision\n" + ignore.toString());
			}
		}

		return pendingRevision;
	}

	// inform the developer that an update is ready by calling their js callback.
	private void fireUpdateReady(int revision, CallbackContext callbackContext) {
		try {
			JSONObject args = new JSONObject();
			args.put("type", "updateready");
			args.put("revision", revision);
			sendJSEvent(callbackContext, "updateready", args);
			AppUpdate.clientLogger.logDebug("Firing update ready event");
		} catch (JSONException exception) {
			AppUpdate.clientLogger.logDebug(exception.toString());
		}
	}

	void sendJSEvent(CallbackContext callbackContext, String type) {
		sendJSEvent(callbackContext, type, new JSONObject());
	}

	/**
	 * Every event adds a type member to args and keeps the callback open, so JavaScript can
	 * receive more events on the same callback until clearJSCallback closes it.
	 */
	void sendJSEvent(CallbackContext callbackContext, String type, JSONObject args) {
		try {
			args.put("type", type);
			PluginResult result = new PluginResult(PluginResult.Status.OK, args);
			result.setKeepCallback(true);
			callbackContext.sendPluginResult(result);
		} catch (JSONException exception) {
			AppUpdate.clientLogger.logDebug("Unexpected JSON exception sending JS event.");
		}
	}

	/**
	 * Every finished check must come through here, since _isUpdating set by checkForUpdates is
	 * cleared nowhere else.
	 */
	void onUpdateEnd(CallbackContext callbackContext) {
		_isUpdating = false;
		clearJSCallback(callbackContext);
	}

	/**
	 * The archive is unzipped straight from the response stream into the download directory; the
	 * tracking stream under the zip reader counts compressed bytes, which are comparable with
	 * Content-Length for progress events.
	 */
	private void unpackZip(InputStream is, CallbackContext callbackContext, long contentLength) throws IOException {
		SimpleTrackingInputStream simpleTrackingInputStream = new SimpleTrackingInputStream(is);
		ZipInputStream zis = new ZipInputStream(simpleTrackingInputStream);

		ZipEntry ze;
		byte[] buffer = new byte[4096];

		while ((ze = zis.getNextEntry()) != null) {
			String entryName = ze.getName();

			// Entries whose names contain ../ are skipped rather than extracted, so a name cannot
			// reach above the download directory through a parent reference.
			if (entryName.contains("../")) {
				continue;
			}

			AppUpdate.clientLogger.logDebug("Extracting: " + entryName);

			String fileName = _downloadDirectory.getAbsolutePath() + "/" + entryName;

			// Directory entries create one level with mkdir; deeper parents come from earlier
			// entries or from verifyDirectoryPath.
			if (ze.isDirectory()) {
				File newDir = new File(fileName);
				if (!newDir.exists() && !newDir.mkdir()) {
					AppUpdate.clientLogger.logDebug("Unable to create directory: " + fileName);
				}
			} else {
				verifyDirectoryPath(fileName);

				FileOutputStream fos = null;
				try {
					fos = new FileOutputStream(fileName);

					int numBytes;
					// The zip stream returns -1 at the end of the current entry, not only at the
					// end of the archive.
					while ((numBytes = zis.read(buffer, 0, buffer.length)) != -1) {
						fos.write(buffer, 0, numBytes);
					}
					fos.flush();
				} finally {
					if (fos != null) {
						try {
							fos.close();
						} catch (IOException ioe) {
							AppUpdate.clientLogger.logDebug(ioe.toString());
						}
					}
				}

				// A progress event follows each extracted file, so an archive of 20 files sends
				// about 20 events plus the final one below.
				fireDownloadProgress(callbackContext, simpleTrackingInputStream.getTotalRawBytesRead(), contentLength);
			}

			zis.closeEntry();
		}

		zis.close();

		is.close();

		// The last event reports the final compressed byte count against the expected length.
		fireDownloadProgress(callbackContext, simpleTrackingInputStream.getTotalRawBytesRead(), contentLength);
	}

	/**
	 * lengthComputable is false only when the expected size is 0, which getDownloadSize returns
	 * when no Content-Length header is present; example, loaded 40960 and total 102400.
	 */
	private void fireDownloadProgress(CallbackContext callbackContext, long bytesRead, long bytesExpected) {
		JSONObject args = new JSONObject();

		try {
			args.put(kPropertyLengthComputable, bytesExpected != 0);
			args.put(kPropertyLoaded, bytesRead);
			args.put(kPropertyTotal, bytesExpected);

			sendJSEvent(callbackContext, "progress", args);
		} catch (JSONException exception) {
			AppUpdate.clientLogger.logDebug(exception.toString());
		}
	}

	/**
	 * Counts every byte delivered by reads and skips in a long total, so callers can report
	 * download progress from the raw stream.
	 */
	private static class SimpleTrackingInputStream extends FilterInputStream {

		public SimpleTrackingInputStream(InputStream in) {
			super(in);
		}

		/**
		 * End of stream, -1, is passed through without being added to the count.
		 */
		private int updateBytesRead(int bytesRead) {
			if (bytesRead != -1) {
				_bytesRead += bytesRead;
			}

			return bytesRead;
		}

		@Override
		public int read() throws IOException {
			int result = super.read();

			return updateBytesRead(result);
		}

		@Override
		public int read(byte[] buffer) throws IOException {
			int result = super.read(buffer);

			return updateBytesRead(result);
		}

		@Override
		public int read(byte[] bytes, int offset, int count) throws IOException {
			int result = super.read(bytes, offset, count);

			return updateBytesRead(result);
		}

		@Override
		public long skip(long n) throws IOException {
			long result = super.skip(n);

			// The skipped count is narrowed to int before being added to the total.
			updateBytesRead((int) result);

			return result;
		}

		public long getTotalRawBytesRead() {
			return _bytesRead;
		}

		private long _bytesRead = 0;
	}

	/**
	 * A bare OK result with keepCallback false ends the JavaScript callback, after which no more
	 * events reach it.
	 */
	void clearJSCallback(CallbackContext callbackContext) {
		PluginResult result = new PluginResult(PluginResult.Status.OK);
		result.setKeepCallback(false);
		callbackContext.sendPluginResult(result);
	}

	private void downloadApp(final String source, final CallbackContext callbackContext, final JSONObject update, final int downloadRevision, final String updateType) {
		// The download directory is emptied first so the new archive is not mixed with files from
		// an earlier pending download.
		clearDownloadDirectory();

		InputStream in = null;

		AppUpdate.clientLogger.logDebug("download app from: " + source);

		try {
			JSONObject headers = new JSONObject();
			headers.put("X-SMP-APPCID", _connectionInfo.connectionId);

			JSONObject certSource = new JSONObject();
			certSource.put("Source", "LOGON");
			certSource.put("AppID", _connectionInfo.appId);

			RequestInfo requestInfo = new RequestInfo("GET",
					source,
					headers,
					null,
					_connectionInfo.username,
					_connectionInfo.psswrd,
					60,
					CertSource.create(certSource));

			RequestResponse response = HttpsConnection.getResponse(requestInfo);

			int status = response.getStatus();

			AppUpdate.clientLogger.logDebug("download app status: " + status);

			in = response.getInputStream();

			// A missing body or any status other than 200 counts as a failed download;
			// handleDownloadFail then sends error and ends the update.
			if (in == null || status != 200) {
				AppUpdate.clientLogger.logDebug("Failed to download complete updated app.");
				handleDownloadFail(callbackContext);
				return;
			}

			// 0 when the header is absent, which marks progress events as not length-computable.
			long contentLength = getDownloadSize(response.getResponseHeaders());
			
			unpackZip(in, callbackContext, contentLength);

			AppUpdate.clientLogger.logDebug("Updated app successfully downloaded.");

			// __updateInfo.json is written only after the whole archive is unpacked, so
			// getPendingRevision never sees a partly extracted download.
			handleDownloadSuccess(callbackContext, update, downloadRevision, updateType);
		} catch (JSONException exception) {
			AppUpdate.clientLogger.logDebug(exception.toString());
			AppUpdate.clientLogger.logDebug("Failed to download complete updated app.");
			handleDownloadFail(callbackContext);
		} catch (AuthProxyException exception) {
			AppUpdate.clientLogger.logDebug(exception.toString());
			AppUpdate.clientLogger.logDebug("Failed to download complete updated app.");
			handleDownloadFail(callbackContext);
		} catch (IOException exception) {
			AppUpdate.clientLogger.logDebug(exception.toString());
			AppUpdate.clientLogger.logDebug("Failed to download complete updated app.");
			handleDownloadFail(callbackContext);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException ioe) {
					AppUpdate.clientLogger.logDebug(ioe.toString());
				}
			}
		}
	}

	/**
	 * The exact header name is tried first, then each name is compared case-insensitively, so
	 * content-length also matches; 0 means the header was not found.
	 */
	private long getDownloadSize(JSONObject responseHeaders) throws JSONException {
		if (responseHeaders.has("Content-Length")) {
			return responseHeaders.getLong("Content-Length");
		}
		
		// Fall back to a case-insensitive lookup of the header name.
		JSONArray names = responseHeaders.names();
		int length = names.length();
		for (int i = 0; i < length; i++) {
			String name = names.get(i).toString();
			if (name.toLowerCase(Locale.getDefault()).equals("content-length")) {
				
				return responseHeaders.getLong(name);
			}
		}
		
		// Content-Length header not found.
		return 0;
	}

	/**
	 * Creates every directory on the path to a file, top down, by recursing on the parent prefix
	 * before calling mkdir. Example: for /a/b/c.txt the prefix /a/b/ recurses to /a/ and then to
	 * /, which has a single slash and stops; mkdir then runs for /, /a/ and /a/b/, with / already
	 * present.
	 */
	private void verifyDirectoryPath(String path) {

		// ensure all required directories are in place
		int lastSlash = path.lastIndexOf("/");
		String choppedPath = path.substring(0, lastSlash + 1);
		if (choppedPath.indexOf("/") != choppedPath.lastIndexOf("/")) {
			String shorter = choppedPath.substring(0, path.lastIndexOf("/", lastSlash - 1) + 1);
			verifyDirectoryPath(shorter);
		}

		File newDir = new File(choppedPath);
		if (!newDir.exists() && !newDir.mkdir()) {
			AppUpdate.clientLogger.logDebug("Unable to create directory: " + choppedPath);
		}
	}

	/**
	 * The create methods each set their field to a fixed name under the app's files directory and
	 * make that single level; a failure is only logged.
	 */
	private void createDocumentsDirectory() {

		_documentsDirectory = new File(_cordova.getActivity().getApplicationContext().getFilesDir(), "documents");

		if (!_documentsDirectory.exists() && !_documentsDirectory.mkdir()) {
			AppUpdate.clientLogger.logDebug("Unable to create directory: documents");
		}
	}

	private void createDownloadDirectory() {
		_downloadDirectory = new File(_cordova.getActivity().getApplicationContext().getFilesDir(), "download");

		if (!_downloadDirectory.exists() && !_downloadDirectory.mkdir()) {
			AppUpdate.clientLogger.logDebug("Unable to create directory: download");
		}
	}

	private void createBackupDirectory() {
		_backupDirectory = new File(_cordova.getActivity().getApplicationContext().getFilesDir(), "backup");

		if (!_backupDirectory.exists() && !_backupDirectory.mkdir()) {
			AppUpdate.clientLogger.logDebug("Unable to create directory: backup");
		}
	}

	/**
	 * The clear methods delete the whole tree and recreate the directory empty at the same path,
	 * so the field stays valid.
	 */
	private void clearDocumentsDirectory() {
		deleteDirectory(_documentsDirectory);

		createDocumentsDirectory();
	}

	private void clearDownloadDirectory() {

		deleteDirectory(_downloadDirectory);

		createDownloadDirectory();
	}

	private void clearBackupDirectory() {

		deleteDirectory(_backupDirectory);

		createBackupDirectory();
	}

	/**
	 * Deletion is depth first: files and subdirectories go before the directory itself; listFiles
	 * returns null for a missing or unreadable directory, leaving only the final delete attempt,
	 * and failures are logged without stopping.
	 */
	private void deleteDirectory(File directory) {
		File[] files = directory.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory()) {
					deleteDirectory(f);
				} else {
					if (!f.delete()) {
						AppUpdate.clientLogger.logDebug("Unable to delete file: " + f.getName());
					}
				}
			}
		}

		if (!directory.delete()) {
			AppUpdate.clientLogger.logDebug("Unable to delete directory: " + directory.getName());
		}
	}

	/**
	 * Merges the tree under from into to, recreating each subdirectory; when backup is given the
	 * same relative structure is made under it, so each replaced file lands at its matching backup
	 * path. Source directories are left in place, emptied of moved files.
	 */
	private void moveFiles(File from, File to, File backup) {
		File[] files = from.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory()) {
					File newDir = new File(to, f.getName());
					if (!newDir.exists() && !newDir.mkdir()) {
						AppUpdate.clientLogger.logDebug("Unable to create directory: " + f.getName());
					}

					File backupDir = null;
					if (backup != null) {
						backupDir = new File(backup, f.getName());
						if (!backupDir.exists() && !backupDir.mkdir()) {
							AppUpdate.clientLogger.logDebug("Unable to create backup directory: " + f.getName());
						}
					}

					moveFiles(f, newDir, backupDir);
				} else {
					moveFile(f, to, backup);
				}
			}
		}
	}

	private void moveFiles(File from, File to) {
		moveFiles(from, to, null);
	}

	/**
	 * An existing destination file is renamed into backup when one is given and deleted otherwise,
	 * then the source is renamed into place; renameTo works here because all three directories sit
	 * on the same file system under the files directory.
	 */
	private void moveFile(File from, File to, File backup) {
		File newFile = new File(to, from.getName());
		if (newFile.exists()) {
			if (backup != null) {
				File toFile = new File(to, from.getName());
				File backupFile = new File(backup, from.getName());
				if (!toFile.renameTo(backupFile)) {
					AppUpdate.clientLogger.logDebug("Could not rename " + toFile.toString() + " to " + backupFile.toString());
				}
			} else {
				if (!newFile.delete()) {
					AppUpdate.clientLogger.logDebug("Unable to delete file: " + newFile.getName());
				}
			}
		}
		if (!from.renameTo(newFile)) {
			AppUpdate.clientLogger.logDebug("Could not rename " + from.toString() + " to " + newFile.toString());
		}
	}

	private void moveFile(File from, File to) {
		moveFile(from, to, null);
	}

	/**
	 * AssetManager lists a file as having no children, so an empty listing is copied as one file
	 * and a non-empty one becomes a directory walked recursively; an empty from names the asset
	 * root and adds no leading slash.
	 */
	private void copyAssets(AssetManager assetManager, String from, String to) {
		String[] assets = null;
		try {
			assets = assetManager.list(from);
			if (assets.length == 0) {
				copyAsset(assetManager, from, to);
			} else {
				String path = to;
				File dir = new File(path);
				if (!dir.exists() && !dir.mkdirs()) {
					AppUpdate.clientLogger.logDebug("Unable to create directory: " + path);
				}
				for (int i = 0; i < assets.length; i++) {
					String p = from.equals("") ? "" : from + "/";
					copyAssets(assetManager, p + assets[i], to + "/" + assets[i]);
				}
			}
		} catch (IOException ex) {
			AppUpdate.clientLogger.logDebug("Error copying assets", ex);
		}
	}

	/**
	 * Copies bundled assets using the asset.index list, one relative path per line, which avoids
	 * walking directories with AssetManager.list. Each parent directory is created once, tracked
	 * in the map. The list-based fallback runs only when the open failure's message equals the
	 * index file name; any other IOException is only logged.
	 */
	private void indexCopyAssets(String from, String to) {

		AssetManager assetManager = _cordova.getActivity().getAssets();

		InputStream assetIndexStream = null;

		Scanner scanner = null;

		String indexFileName = "asset.index";

		try {
			assetIndexStream = assetManager.open(indexFileName);

			scanner = new Scanner(new BufferedInputStream(assetIndexStream), Charset.defaultCharset().name());

			HashMap<String, String> dirs = new HashMap<String, String>(100);

			int lastSeparator = -1;

			while (scanner.hasNextLine()) {
				String file = scanner.nextLine();

				String source = from + "/" + file;
				String destination = to + "/" + file;

				// Example: the line js/lib/x.js makes the directory to/js/lib before copying to
				// to/js/lib/x.js.
				lastSeparator = file.lastIndexOf('/');
				if (lastSeparator > -1) {
					String path = to + "/" + file.substring(0, lastSeparator);
					if (!dirs.containsKey(path)) {
						dirs.put(path, path);
						File dir = new File(path);
						if (!dir.exists() && !dir.mkdirs()) {
							AppUpdate.clientLogger.logDebug("Unable to create directory: " + path);
						}
					}
				}
				
				copyAsset(assetManager, source, destination);
			}
		} catch (IOException ioException) {
			if (indexFileName.equals(ioException.getMessage())) {
				AppUpdate.clientLogger.logDebug("asset.index not found, using list");
				copyAssets(assetManager, from, to);
			} else {
				AppUpdate.clientLogger.logDebug("Error copying assets", ioException);
			}
		} finally {
			if (scanner != null) {
				scanner.close();
			}

			if (assetIndexStream != null) {
				try {
					assetIndexStream.close();
				} catch (IOException ioe) {
					AppUpdate.clientLogger.logDebug(ioe.toString());
				}
			}
		}
	}

	/**
	 * Streams one asset to a file in 4 KB chunks; an open or write failure is logged and the copy
	 * is abandoned, closing both streams.
	 */
	private void copyAsset(AssetManager assetManager, String from, String to) {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = assetManager.open(from);
			out = new FileOutputStream(to);
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			out.flush();
		} catch (IOException ex) {
			AppUpdate.clientLogger.logError("Error copying assets " + from, ex);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException ioe) {
					AppUpdate.clientLogger.logDebug(ioe.toString());
				}
			}

			if (out != null) {
				try {
					out.close();
				} catch (IOException ioe) {
					AppUpdate.clientLogger.logDebug(ioe.toString());
				}
			}
		}
	}

	/**
	 * Backed-up originals are moved over documents with no backup of their own, and backup is
	 * emptied after; files an interrupted install added with no original behind them stay in
	 * documents.
	 */
	private void restoreFromBackup() {
		moveFiles(_backupDirectory, _documentsDirectory);
		clearBackupDirectory();
	}

	/**
	 * Any entry in the download directory counts, not only __updateInfo.json.
	 */
	boolean hasPendingUpdate() {
		return _downloadDirectory.exists() && _downloadDirectory.listFiles().length > 0;
	}

	boolean shouldResetOnRelaunch() {
		return _resetOnRelaunch;
	}

	/**
	 * Only redirects when documents holds content, using the URL stored in app.json; the web view
	 * work is posted to the UI thread because Android web views must be used from that thread.
	 */
	void doRedirect() {
		if (_documentsDirectory.exists() && _documentsDirectory.listFiles().length > 0) {
			try {
				final String newURL = getAppInfo().getString(kAppInfoUrl);
				if (newURL != null) {
					_cordova.getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The cache is cleared before navigation so pages and scripts replaced
							// by an install are loaded fresh.
							_webView.clearCache();
							_webView.sendJavascript("window.location.replace('" + newURL + "');");
							AppUpdate.clientLogger.logDebug("Launching the application from " + newURL);
							_webView.clearHistory();
						}
					});
				}
			} catch (JSONException exception) {
				AppUpdate.clientLogger.logDebug(exception.toString());
			}
		}
	}

	private void createInstallInProgressFile() throws IOException {
		// create a flag file indicating that the install is in progress, should the
		//  app crash or be forcibly closed while installing.  If we re-initialize and
		//  see that we will restore the installed content out of the _backupDirectory.
		File installInProgressFile = new File(_documentsDirectory.getAbsolutePath() + "/" + INSTALL_IN_PROGRESS_FILE);
		if (!installInProgressFile.exists() && !installInProgressFile.createNewFile()) {
			AppUpdate.clientLogger.logError("Unable to create flag file for install in progress.");
		}
	}

	/**
	 * Does nothing unless __updateInfo.json exists. Any exception is only logged, which leaves the
	 * install flag in documents, so the next initialize restores from backup.
	 */
	void installApp() {
		try {
			File updateInfoFile = new File(_downloadDirectory.getAbsolutePath() + "/" + "__updateInfo.json");
			if (updateInfoFile.exists()) {
				JSONObject updateInfo = readFileToJSON(updateInfoFile);

				String updateType = updateInfo.getString("UpdateType");
				int revision = updateInfo.getInt("Revision");

				// delete the __updateInfo.json file whether it is a "complete" or "delta" update
				if (!updateInfoFile.delete()) {
					AppUpdate.clientLogger.logDebug("Unable to delete file: " + updateInfoFile.getName());
				}

				// When the archive holds a www directory only its contents and a top-level
				// config.xml are installed; otherwise the whole download directory is.
				boolean useWwwDirectory = false;

				File wwwDirectory = new File(_downloadDirectory.getAbsolutePath() + "/" + "www");

				if (wwwDirectory.exists() && wwwDirectory.isDirectory()) {
					useWwwDirectory = true;
				}

				// Backup is emptied so it holds only files this install displaces.
				clearBackupDirectory();

				if (updateType.equals("complete")) {
					// Documents is emptied before the flag is created, so a complete update
					// replaces no file and the backup stays empty.
					clearDocumentsDirectory();
					createInstallInProgressFile();

					if (useWwwDirectory) {
						// only copy www directory and config.xml
						moveFiles(wwwDirectory, _documentsDirectory, _backupDirectory);
						File config = new File(_downloadDirectory, "config.xml");
						if (config.exists()) {
							moveFile(config, _documentsDirectory, _backupDirectory);
						}
					} else {
						moveFiles(_downloadDirectory, _documentsDirectory, _backupDirectory);
					}
					
					// Clearing download also removes the emptied folders and anything not moved in
					// www mode.
					clearDownloadDirectory();
				} else if (updateType.equals("delta")) {
					createInstallInProgressFile();

					File deltaFile;
					if (useWwwDirectory) {
						// only copy www directory and config.xml
						moveFiles(wwwDirectory, _documentsDirectory, _backupDirectory);
						File config = new File(_downloadDirectory, "config.xml");
						if (config.exists()) {
							moveFile(config, _documentsDirectory, _backupDirectory);
						}
						// In www mode .smpdelta stays at the download root, since only www and
						// config.xml were moved; otherwise it was moved into documents with
						// everything else.
						deltaFile = new File(_downloadDirectory.getAbsolutePath() + "/" + ".smpdelta");
					} else {
						moveFiles(_downloadDirectory, _documentsDirectory, _backupDirectory);
						deltaFile = new File(_documentsDirectory.getAbsolutePath() + "/" + ".smpdelta");
					}
					
					if (deltaFile.exists()) {
						JSONObject smpdelta = readFileToJSON(deltaFile);

						JSONObject delta = smpdelta.getJSONObject("delta");

						JSONArray deleted = delta.isNull("deleted") ? null : delta.getJSONArray("deleted");
						if (deleted != null) {
							for (int i = 0, length = deleted.length(); i < length; i++) {

								String deleteFileName = deleted.getString(i);

								// Delete paths are relative to the archive root; in www mode the
								// 4-character www/ prefix is stripped because documents mirrors
								// www's contents, so www/js/old.js becomes js/old.js.
								if (useWwwDirectory && deleted.getString(i).startsWith("www/")) {
									deleteFileName = deleteFileName.substring(4);
								}

								AppUpdate.clientLogger.logDebug("About to delete (move to backup) " + deleteFileName);

								File file = new File(_documentsDirectory.getAbsolutePath() + "/" + deleteFileName);
								File backup = new File(_backupDirectory.getAbsolutePath() + "/" + deleteFileName);

								// Canonical paths are compared, so an entry that resolves outside
								// documents or backup is skipped.
								if (!isInsideDirectory(_documentsDirectory, file) || !isInsideDirectory(_backupDirectory, backup)) {
									AppUpdate.clientLogger.logDebug("Skipping delete of path outside the documents directory: " + deleteFileName);
									continue;
								}

								// Deleted paths are moved into backup instead of being removed, so
								// an interrupted install can bring them back through
								// restoreFromBackup.
								if (file.exists()) {
									if (file.isDirectory()) {
										backup.mkdirs();
										moveFiles(file, backup);
									} else {
										backup.getParentFile().mkdirs();
										moveFile(file, backup.getParentFile());
									}
								}
							}
						}

						if (!deltaFile.delete()) {
							AppUpdate.clientLogger.logDebug("Unable to delete file: " + deltaFile.getName());
						}
					}

					// delete the download directory when we're done updating
					clearDownloadDirectory();
				}

				// The URL is computed after the new content is in place, so an updated config.xml
				// decides the start page.
				setAppInfo(revision, getApplicationURL());
				clearBackupDirectory();

				// Removing the flag last marks the install as finished; until then initialize
				// would roll it back.
				File installInProgressFile = new File(_documentsDirectory.getAbsolutePath() + "/" + INSTALL_IN_PROGRESS_FILE);

				if (!installInProgressFile.delete()) {
					AppUpdate.clientLogger.logDebug("Unable to delete flag file for install in progress.");
				}
			}
		} catch (FileNotFoundException exception) {
			AppUpdate.clientLogger.logDebug(exception.toString());
		} catch (IOException exception) {
			AppUpdate.clientLogger.logDebug(exception.toString());
		} catch (JSONException exception) {
			AppUpdate.clientLogger.logDebug(exception.toString());
		} catch (ParserConfigurationException exception) {
			AppUpdate.clientLogger.logDebug(exception.toString());
		} catch (SAXException exception) {
			AppUpdate.clientLogger.logDebug(exception.toString());
		}
	}

	/**
	 * Canonical paths resolve .. segments and symbolic links; appending the separator stops a
	 * sibling such as documents2 matching documents and excludes the directory itself.
	 */
	private boolean isInsideDirectory(File directory, File file) throws IOException {
		String directoryPath = directory.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		return filePath.startsWith(directoryPath + File.separator);
	}

	private String getApplicationURL() throws ParserConfigurationException, SAXException, IOException {
		String htmlFile = null;

		if (_documentsDirectory.exists() && _documentsDirectory.listFiles().length > 0) {
			File configFile = new File(_documentsDirectory, APP_CONFIG_FILE);

			if (configFile.exists()) {
				InputStream configInputStream = null;

				try {
					configInputStream = new FileInputStream(configFile);

					PluginConfig pluginConfig = PluginConfig.parse(configInputStream);

					htmlFile = pluginConfig.getContentFileName();
				} finally {
					if (configInputStream != null) {
						try {
							configInputStream.close();
						} catch (IOException ioe) {
							AppUpdate.clientLogger.logDebug(ioe.toString());
						}
					}
				}
			}
		}

		if (htmlFile == null) {
			InputStream configInputStream = null;

			try {
				// A missing bundled config.xml is logged and leaves htmlFile null, so index.html
				// is used.
				configInputStream = _cordova.getActivity().getAssets().open("www/" + APP_CONFIG_FILE);
			} catch (FileNotFoundException exception) {
				AppUpdate.clientLogger.logDebug(exception.toString());
			}

			try {
				if (configInputStream != null) {
					PluginConfig pluginConfig = PluginConfig.parse(configInputStream);

					htmlFile = pluginConfig.getContentFileName();
				}
			} finally {
				if (configInputStream != null) {
					try {
						configInputStream.close();
					} catch (IOException ioe) {
						AppUpdate.clientLogger.logDebug(ioe.toString());
					}
				}
			}
		}

		if (htmlFile == null) {
			htmlFile = DEFAULT_HTML_FILE;
		}

		return "file://" + new File(_documentsDirectory, htmlFile).toString();
	}

	/**
	 * Returns null when the file is missing or cannot be read or parsed. The buffer is sized from
	 * available(), the bytes left in the local file; an empty file reads nothing, parsing the
	 * empty string throws, and null results.
	 */
	private JSONObject readFileToJSON(final File file) {
		JSONObject result = null;

		if (file.exists()) {
			FileInputStream inputStream = null;

			try {
				inputStream = new FileInputStream(file);

				StringBuilder builder = new StringBuilder(inputStream.available());

				byte[] input = new byte[inputStream.available()];

				int read;
				while ((read = inputStream.read(input)) > 0) {
					builder.append(new String(input, 0, read, Charset.defaultCharset()));
				}

				result = new JSONObject(builder.toString());
			} catch (FileNotFoundException exception) {
				AppUpdate.clientLogger.logDebug(exception.toString());
			} catch (IOException exception) {
				AppUpdate.clientLogger.logDebug(exception.toString());
			} catch (JSONException exception) {
				AppUpdate.clientLogger.logDebug(exception.toString());
			} finally {
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException ioe) {
						AppUpdate.clientLogger.logDebug(ioe.toString());
					}
				}
			}
		}

		return result;
	}

	/*
	 * Basic app information is stored in a file named 'app.json' located in the
	 * apps 'files' directory. This file contains the app revision and location,
	 * each as JSON properties.
	 * 
	 * Sample: {"revision":3,"url":"file:///data/data/<packageName>/files/documents/index.html"}
	 */
	JSONObject getAppInfo() {

		// The parsed file is cached until setAppInfo replaces it; when app.json is missing or
		// unreadable null is returned and the next call tries the file again.
		if (_appInfo == null) {
			File appFile = new File(_cordova.getActivity().getApplicationContext().getFilesDir(), APP_FILE);

			if (appFile.exists()) {
				_appInfo = readFileToJSON(appFile);
			}
		}

		return _appInfo;
	}

	/*
	 * The revision of the local application as specified in the .config file.
	 */
	public int getLocalRevision() {
		// The bundled config.xml is parsed again on every call rather than cached.
		ConfigXmlParser configXmlParser = new ConfigXmlParser();
		configXmlParser.parse(_cordova.getActivity());
		CordovaPreferences configPreferences = configXmlParser.getPreferences();
		return configPreferences.getInteger(REVISION_PREFERENCE, 0);
	}

	/**
	 * app.json is deleted and rewritten whole from a new object holding only revision and url, and
	 * the cache is replaced with that object.
	 */
	private void setAppInfo(final int revision, final String url) {
		FileOutputStream outputStream = null;

		try {
			File appFile = new File(_cordova.getActivity().getApplicationContext().getFilesDir(), APP_FILE);

			if (appFile.exists()) {
				if (!appFile.delete()) {
					AppUpdate.clientLogger.logDebug("Unable to delete file: " + appFile.getName());
				}
			}

			_appInfo = new JSONObject();
			_appInfo.put(kAppInfoRevision, revision);
			_appInfo.put(kAppInfoUrl, url);

			outputStream = new FileOutputStream(appFile);

			outputStream.write(_appInfo.toString().getBytes(Charset.defaultCharset()));
		} catch (IOException exception) {
			AppUpdate.clientLogger.logDebug(exception.toString());
		} catch (JSONException exception) {
			AppUpdate.clientLogger.logDebug(exception.toString());
		} finally {
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException ioe) {
					AppUpdate.clientLogger.logDebug(ioe.toString());
				}
			}
		}
	}

	/**
	 * Stores the update entry as __updateInfo.json, marking a pending install for
	 * getPendingRevision and installApp; with a null entry the old file is only deleted. Then
	 * sends updateready and ends the update.
	 */
	private void handleDownloadSuccess(final CallbackContext callbackContext, final JSONObject update, final int downloadRevision, final String updateType) throws FileNotFoundException, IOException {
		File updateInfoFile = new File(_downloadDirectory.getAbsolutePath() + "/" + "__updateInfo.json");
		if (updateInfoFile.exists()) {
			if (!updateInfoFile.delete()) {
				AppUpdate.clientLogger.logDebug("Unable to delete file: " + updateInfoFile.getName());
			}
		}

		if (!updateInfoFile.exists() && (update != null)) {
			FileOutputStream outputStream = null;

			try {
				outputStream = new FileOutputStream(updateInfoFile);

				outputStream.write(update.toString().getBytes(Charset.defaultCharset()));

				outputStream.flush();
			} finally {
				if (outputStream != null) {
					try {
						outputStream.close();
					} catch (IOException ioe) {
						AppUpdate.clientLogger.logDebug(ioe.toString());
					}
				}
			}
		}

		// When downloading a delta update the documents directory has not been provisioned.  we must
		//  copy the bundled assets to it.
		if (updateType.equals("delta")) {
			File[] docFiles = _documentsDirectory.listFiles();
			
			// listFiles returns null for a missing directory, treated like an empty one; only then
			// are the bundled assets copied, giving the delta a full base to apply on.
			if (docFiles == null || docFiles.length == 0) {
				AppUpdate.clientLogger.logDebug("Copying assets for initial delta.");
				
	            // Create the asset copy in progress file
	            File assetCopyInProgressFile = new File(_documentsDirectory.getAbsolutePath() + "/" + ASSET_COPY_IN_PROGRESS_FILE);
	            // While this flag exists, checkForUpdates treats the pending download as an
	            // interrupted asset copy and starts the copy again.
	            if (!assetCopyInProgressFile.exists() && !assetCopyInProgressFile.createNewFile()) {
	                AppUpdate.clientLogger.logError("Unable to create flag file for delta assets copy.");
	            }
	            
				indexCopyAssets("www", _documentsDirectory.getAbsolutePath());

	            // Delete the asset copy in progress file 
	            if (!assetCopyInProgressFile.delete()) {
	                AppUpdate.clientLogger.logDebug("Unable to delete flag file for delta assets copy.");
	            }
	            AppUpdate.clientLogger.logDebug("Copying assets for initial delta is complete.");
			}
		}

		// notify JS that the update is ready
		fireUpdateReady(downloadRevision, callbackContext);

		onUpdateEnd(callbackContext);
	}

	/**
	 * The error event carries no status code, unlike errors from checkForUpdates.
	 */
	private void handleDownloadFail(final CallbackContext callbackContext) {
		sendJSEvent(callbackContext, "error");

		onUpdateEnd(callbackContext);
	}

	void setWIFIDownloadLimit(int value) {
		// Negative values are stored as 0, which turns off the cellular size check in
		// checkForUpdates.
		if (value < 0) {
			value = 0;
		}
		_wifiDownloadLimit = value;
	}

	/**
	 * These keys name the members of app.json and of the event objects sent to JavaScript.
	 */
	static final private String kAppInfoUrl = "url";

	static final private String kAppInfoRevision = "revision";

	static final private String kAppInfoStatusCode = "statusCode";

	static final private String kAppInfoStatusMessage = "statusMessage";

	static final private String kPropertyLengthComputable = "lengthComputable";

	static final private String kPropertyLoaded = "loaded";

	static final private String kPropertyTotal = "total";

	static final private String APP_FILE = "app.json";

	static final private String APP_CONFIG_FILE = "config.xml";

	static final private String DEFAULT_HTML_FILE = "index.html";

	/**
	 * Preference in the bundled config.xml whose integer value is the bundled content revision.
	 */
	static final private String REVISION_PREFERENCE = "hybridapprevision";

	/**
	 * Both flag files are empty marker files created inside the documents directory.
	 */
	static final private String INSTALL_IN_PROGRESS_FILE = "installInProgress";
	
	static final private String ASSET_COPY_IN_PROGRESS_FILE = "assetCopyInProgress";

	/**
	 * Appended to the connection's base URL to form the update query endpoint.
	 */
	static final private String APP_UPDATE_URL = "odata/lcm/v1/ListApps";

	static final private int CONNECTION_TIMEOUT = 60000;

	/**
	 * Cached app.json contents, filled by getAppInfo and replaced by setAppInfo.
	 */
	private JSONObject _appInfo = null;

	private ConnectionInfo _connectionInfo;

	private CordovaInterface _cordova;

	private File _documentsDirectory;

	private File _downloadDirectory;

	private File _backupDirectory;

	private boolean _initialized = false;

	/**
	 * Set by checkForUpdates and cleared only by onUpdateEnd; reset and re-entrant checks are
	 * refused while it is true.
	 */
	private boolean _isUpdating = false;

	/**
	 * Set when the server no longer lists an update for an app running an installed server
	 * revision, so callers can reset to the bundle on relaunch.
	 */
	private boolean _resetOnRelaunch = false;

	CordovaWebView _webView;

	/**
	 * Size threshold, in the same units as the update's Size, above which downloads over a
	 * non-WiFi connection are deferred; 0 disables the check.
	 */
	private int _wifiDownloadLimit = 0;
}
