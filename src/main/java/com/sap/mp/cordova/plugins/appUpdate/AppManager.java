/*
 * Runs over-the-air updates of the hybrid app's web content. It asks the server for a newer
 * revision, downloads and unzips the archive into a download folder, and installApp later moves it
 * into a documents folder that the web view is sent to. State lives in files under the app's files
 * directory: app.json holds the installed revision and start URL, __updateInfo.json marks a
 * finished download, progress.json allows resuming, and flag files mark an interrupted install or
 * asset copy. initialize must run first, because it sets the Cordova references and folder fields.
 * Progress reaches JavaScript as events on one kept callback, which onUpdateEnd releases.
 */
package com.sap.mp.cordova.plugins.appUpdate;

import static com.sap.mp.cordova.plugins.appUpdate.AppUpdate.LOGGER_TAG;
import static com.sap.mp.cordova.plugins.appUpdate.AppUpdate.clientLogger;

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
import java.util.zip.ZipException;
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

/**
 * This is a singleton class and is responsible for all of the business logic for over the server updates.
 * 
 */
class AppManager {
    private static final int CONNECTION_TIMEOUT = 60000;

    /**
     * Name of the config.xml preference that getLocalRevision reads as the revision bundled with
     * the app; a missing preference counts as revision 0.
     */
    private static final String REVISION_PREFERENCE = "hybridapprevision";

    /**
     * Flag file placed in the documents folder while installApp is moving files. If initialize
     * finds it, the previous install stopped partway, so the backup folder is moved back over the
     * documents folder.
     */
    private static final String INSTALL_IN_PROGRESS_FLAG = "installInProgress";

    /**
     * Flag file placed in the documents folder while bundled assets are copied for a first delta
     * update. If checkForUpdates finds it next to a pending revision, it empties the documents
     * folder and runs the copy again.
     */
    private static final String ASSET_COPY_IN_PROGRESS_FLAG = "assetCopyInProgress";

    /**
     * Written into the download folder by handleDownloadSuccess with the server's update record.
     * Its presence means a complete, extracted download is waiting; getPendingRevision and
     * installApp read its Revision and UpdateType.
     */
    private static final String UPDATE_INFO_FILE_NAME = "__updateInfo.json";

    /**
     * Archive file in the download folder. A resumed download appends to it, and it is deleted
     * once every entry has been extracted.
     */
    private static final String DOWNLOAD_FILE_NAME = "download.zip";

    /**
     * Holds the revision and full contentLength of the download in progress. A later attempt for
     * the same revision resumes from the current size of download.zip and keeps the original total
     * for progress events.
     */
    private static final String PROGRESS_FILE_NAME = "progress.json";

    /**
     * Buffer size used both when streaming the archive from the network and when extracting each
     * zip entry.
     */
    private static final int UPDATE_DOWNLOAD_BUFFER_SIZE = 4096;

    private static final String DOCUMENTS_FOLDER_NAME = "documents";

    private static final String DOWNLOAD_FOLDER_NAME = "download";

    private static final String BACKUP_FOLDER_NAME = "backup";

    private static final String WWW_FOLDER_NAME = "www";

    private static final String CONFIG_FILE_NAME = "config.xml";

    /**
     * JSON manifest inside a delta archive. Its delta.deleted array lists paths that installApp
     * moves out of the documents folder into the backup folder.
     */
    private static final String DELTA_ACTION_FILE_NAME = ".smpdelta";

    /**
     * Folder holding the installed web content that doRedirect points the web view at;
     * clearDocumentsDirectory deletes and recreates it.
     */
    private File _documentsDirectory;

    /**
     * Folder holding the archive, progress.json, the extracted files and __updateInfo.json until
     * installApp moves the content out.
     */
    private File _downloadDirectory;

    /**
     * Receives files that an install replaces or deletes, so that restoreFromBackup can put them
     * back after an interrupted install; it is emptied once an install finishes.
     */
    private File _backupDirectory;

    /**
     * Guards the one-time part of initialize. uninitialize and reset clear it so the revision
     * reconciliation runs again.
     */
    private boolean _initialized = false;

    /**
     * True from the start of checkForUpdates until onUpdateEnd. While it is set, a second check is
     * dropped and reset refuses to run.
     */
    private boolean _isUpdating = false;

    /**
     * Volatile because cancelDownload can run on a different thread from the download loop, which
     * reads this flag after every buffer.
     */
    private volatile boolean _keepDownloading = true;

    /**
     * Set when the server no longer lists the app but the installed revision differs from the
     * bundled one; shouldResetOnRelaunch exposes it.
     */
    private boolean _resetOnRelaunch = false;

    /**
     * Web view used for allow-list checks on URLs and for navigating to the installed content.
     */
    CordovaWebView _webView;

    /**
     * This pattern works well in a multi-threaded environment.
     * 
     */
    private static class AppManagerHolder {
        /**
         * The instance is built when the holder class is first loaded, which the JVM does once, on
         * the first call to getInstance.
         */
        public static final AppManager INSTANCE = new AppManager();
    }

    /**
     * Get the singleton instance of the AppManager
     * 
     * @return the AppManager singleton instance
     */
    static AppManager getInstance() {
        return AppManagerHolder.INSTANCE;
    }

    /**
     * Prevent AppManager from initializing itself via its own constructor
     */
    private AppManager() {
    }

    /**
     * Only clears the flag: files and folders are left in place, and the next initialize redoes
     * the revision reconciliation.
     */
    void uninitialize() {
        _initialized = false;
    }

    /**
     * Initialize the app manager with the cordova environment
     * 
     * @param cordova
     *            the cordova interface
     * @param webView
     *            the cordova web view
     */
    void initialize(CordovaInterface cordova, CordovaWebView webView) {
        // The Cordova reference must be stored before the folders are created, because every
        // folder path comes from the activity's files directory.
        _cordova = cordova;
        _webView = webView;
        createDocumentsDirectory();
        createBackupDirectory();

        // check if install was interrupted and if so then restore the previous install from backup
        // this is in case the app crashes in installApp()
        File installInProgressFile = new File(_documentsDirectory.getAbsolutePath() + "/" + INSTALL_IN_PROGRESS_FLAG);
        // This recovery step runs before the _initialized check, so each call to initialize
        // restores from the backup if the install flag is still present.
        if (installInProgressFile.exists()) {
            clientLogger.logError("Last install did not complete properly.  Restoring previous install.");
            restoreFromBackup();
            if (!installInProgressFile.delete()) {
                clientLogger.logDebug("Unable to delete flag file for install in progress.");
            }
        }

        _keepDownloading = true;// in case download was cancelled, but app unloaded/launched before cancelled was honore
        if (_initialized)
            return;
        _initialized = true;

        // The download folder field is set only on the first initialization. Until that has
        // happened, methods that use _downloadDirectory cannot run.
        createDownloadDirectory();

        String configStartUrl = Config.getStartUrl();
        // Example: the bundle has revision 5 and app.json has 3, so 5 >= 3. app.json is rewritten
        // with 5 and the bundle start URL, and the downloaded documents are cleared, because the
        // newer bundle replaces them. If app.json has 7, it is kept.
        int configAppRevision = getLocalRevision();

        File appFile = new File(cordova.getActivity().getApplicationContext().getFilesDir(), "app.json");
        // A missing or unparsable app.json is seeded with the bundled revision and start URL.
        if (!appFile.exists() || getAppInfo() == null) {
            setAppInfo(configAppRevision, configStartUrl);
        }
        else {
            try {
                JSONObject appInfo = getAppInfo();
                int appRevision = appInfo.getInt("revision");
                if (configAppRevision >= appRevision) {
                    setAppInfo(configAppRevision, configStartUrl);
                    clearDocumentsDirectory();
                }
            }
            catch (JSONException e) {
                clientLogger.logDebug(e.toString());
            }
        }
    }

    /**
     * Returns false without doing anything while an update is running. Otherwise it deletes
     * app.json and the documents and download folders, then reruns initialize, which recreates
     * app.json from the bundle because the file is now absent. Finally it navigates the web view
     * to the stored URL.
     */
    boolean reset() {
        if (!_isUpdating) {
            _resetOnRelaunch = false;

            File appFile = new File(_cordova.getActivity().getApplicationContext().getFilesDir(), "app.json");
            if (appFile.exists()) {
                if (!appFile.delete()) {
                    clientLogger.logDebug("Unable to delete file: " + appFile.getName());
                }
            }

            clearDocumentsDirectory();
            clearDownloadDirectory();
            _initialized = false;
            initialize(_cordova, _webView);

            // getString throws when app.json has no url, for example after setAppInfo stored a
            // null URL. newURL then stays null and the Cordova start URL is used instead.
            String newURL = null;
            try {
                newURL = getAppInfo().getString("url");
            }
            catch (JSONException e) {
                clientLogger.logDebug("Failed to get url from app info: " + e.toString());
            }

            if (newURL == null) {
                newURL = Config.getStartUrl();
            }

            // Clearing history before replacing the location leaves the web view with no back
            // entries pointing at pages of the previous content.
            _webView.clearHistory();
            _webView.sendJavascript("window.location.replace('" + newURL + "');");
            return true;
        }
        return false;
    }

    /**
     * Only stops the loop in downloadApp at its next buffer. The partial archive and progress.json
     * remain, so a later download of the same revision can resume. initialize and onUpdateEnd set
     * the flag back to true.
     */
    void cancelDownload() {
        _keepDownloading = false;
        clientLogger.logDebug("Cancel called.  Cancelling download.");
    }

    boolean isUpdating() {
        return _isUpdating;
    }

    private ConnectionInfo _connectionInfo;

    private CordovaInterface _cordova;

    /**
     * Check for updates from the server. The result is returned to the passed in callbackContext.
     * 
     * @param connectionInfo
     *            connection information
     * @param callbackContext
     *            javascript callback that returns an object containing this info: {type, revision}
     * @throws JSONException
     *             JSONException
     */
    void checkForUpdates(final ConnectionInfo connectionInfo, final CallbackContext callbackContext)
        throws JSONException {
        if (_isUpdating) {
            // this needs to be cleared before returning
            clearJSCallback(callbackContext);
            clientLogger.logDebug("checkForUpdates called.  Already updating, abandon second call.");
            return;
        }
        _resetOnRelaunch = false;
        // From here on, every path out of the try block reaches the finally clause, which calls
        // onUpdateEnd to clear this flag and release the callback.
        _isUpdating = true;
        _connectionInfo = connectionInfo;

        clientLogger.logDebug("Starting check for updates");
        sendJSEvent(callbackContext, "checking");

        // Reads the cached app.json, which initialize seeds. A null result is reported as an error
        // event.
        JSONObject installedApp = getAppInfo();
        if (installedApp == null) {
            clientLogger.logDebug("Unexpected state - checkForUpdates, expected to have appInfo available.");
            sendJSEvent(callbackContext, "error");
            onUpdateEnd(callbackContext);
            return;
        }
        clientLogger.logDebug("About to look for an update.  Current revision " + installedApp.getInt("revision"));

        JSONObject requestData = new JSONObject();
        // The request body carries the revision installed according to app.json, not the bundled
        // revision, so the server compares against what is actually running.
        requestData.put("clientVersion", "3.0");
        requestData.put("locale", Locale.getDefault().toString());
        requestData.put("osName", "Android");
        requestData.put("osVersion", Build.VERSION.RELEASE);
        requestData.put("appRevision", installedApp.getInt("revision"));
        requestData.put("installedFeatures", new JSONArray());

        String requestURL = _connectionInfo.getBaseURL() + "odata/lcm/v1/ListApps";

        // check is url is in whitelist
        if (!_webView.getPluginManager().shouldAllowRequest(requestURL.toLowerCase(Locale.getDefault()))) {
            Uri uri = Uri.parse(requestURL);
            clientLogger.logDebug("The url (" + uri.getScheme() + "://" + uri.getAuthority()
                + ") is not on the cordova white list.");
            JSONObject args = new JSONObject();
            args.put("statusCode", 404);
            args.put("statusMessage", "The url (" + uri.getScheme() + "://" + uri.getAuthority()
                + ") is not on the cordova white list.");
            sendJSEvent(callbackContext, "error", args);
            onUpdateEnd(callbackContext);
            return;
        }

        clientLogger.logDebug("Sending request to " + requestURL);
        clientLogger.logDebug("Request data = " + requestData.toString());
        clientLogger.logDebug("connectionId = " + _connectionInfo.connectionId);

        InputStream in = null;
        // Stays -1 if the request throws before a status arrives, so the error event then carries
        // statusCode -1.
        int statusCode = -1;
        try {
            JSONObject headers = new JSONObject();
            headers.put("Content-Type", "application/json");
            headers.put("Accept", "application/json");
            headers.put("X-SMP-APPCID", _connectionInfo.connectionId);
            JSONObject certSource = new JSONObject();
            certSource.put("Source", "LOGON");
            certSource.put("AppID", _connectionInfo.appId);
            RequestInfo requestInfo = new RequestInfo("POST", requestURL, headers, requestData.toString(),
                _connectionInfo.username, _connectionInfo.psswrd, 60, CertSource.create(certSource));
            RequestResponse response = HttpsConnection.getResponse(requestInfo);
            statusCode = response.getStatus();
            clientLogger.logDebug("download app status: " + statusCode);

            if (statusCode == 404) {
                // Example: app.json has 7 and the bundle has 5. A 404 means the server update was
                // removed, so a reset on relaunch is flagged, the download folder is emptied and
                // updateready fires with revision 5. With equal revisions the event is noupdate.
                if (getLocalRevision() != installedApp.getInt("revision")) {
                    clientLogger.logDebug("Server update removed.  Revert back to bundle.");
                    _resetOnRelaunch = true;
                    clearDownloadDirectory();
                    fireUpdateReady(getLocalRevision(), callbackContext);
                    onUpdateEnd(callbackContext);
                    return;
                }

                clientLogger.logDebug("There are no updates on the server for this app.");
                sendJSEvent(callbackContext, "noupdate");
                onUpdateEnd(callbackContext);
                return;
            }

            // Any status other than 200 or 404 ends the check with an error event that carries the
            // status code.
            if (statusCode != 200) {
                JSONObject args = new JSONObject();
                try {
                    args.put("statusCode", statusCode);
                }
                catch (JSONException ignore) {
                    clientLogger.logDebug(ignore.toString());
                }
                sendJSEvent(callbackContext, "error", args);
                onUpdateEnd(callbackContext);
                return;
            }

            in = response.getInputStream();
            if (in == null) {
                return;
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, Charset.defaultCharset()));
            StringBuilder stringBuilder = new StringBuilder();
            int c;
            // Characters are appended only while the pre-incremented count stays below 65536, so
            // at most 65535 characters of the body are kept and the rest is not read.
            int max_size = 64 * 1024; // 64k
            int charCount = 0;
            while ((c = reader.read()) != -1 && ++charCount < max_size) {
                stringBuilder.append((char) c);
            }
            reader.close();
            String result = stringBuilder.toString();

            JSONObject update = null;
            if (result != null && result.length() > 0) {
                JSONObject json = new JSONObject(result);
                // The response holds a d.results array of app records. Only the first record is
                // taken; later ones are ignored.
                JSONArray appUpdates = json.getJSONObject("d").getJSONArray("results");
                JSONObject appInfo = getAppInfo();
                clientLogger.logDebug("Have revision " + appInfo.getInt("revision"));
                for (int i = 0; i < appUpdates.length(); i++) {
                    int revision = appUpdates.getJSONObject(i).getInt("Revision");
                    clientLogger.logDebug("Revision " + revision + " is available.");
                    update = appUpdates.getJSONObject(i);
                    break;// just download the first one
                }
            }

            // -1 when no finished download is waiting in the download folder.
            int pendingRevision = getPendingRevision();
            if (update == null) {
                if (pendingRevision > -1) {
                    clientLogger.logDebug("Have pending revision " + pendingRevision + " downloaded earlier.");

                    // this means assets were not copied, if the asset copying was not already in progress
                    File assetCopyInProgressFile = new File(_documentsDirectory.getAbsolutePath() + "/"
                        + ASSET_COPY_IN_PROGRESS_FLAG);
                    // No flag file means a previously finished download is still waiting, so
                    // updateready is sent again for it.
                    if (!assetCopyInProgressFile.exists()) {
                        fireUpdateReady(pendingRevision, callbackContext);
                        return;
                    }
                    else {
                        // a previous attempt to copy assets was interrupted
                        // we have a pending update(previously downloaded)
                        // try again to copy assets to the documents directory
                        clientLogger
                            .logDebug("Looks like previous attempt to copy assets was interrupted.  Starting copy again.");
                        // handleDownloadSuccess is called with a null update, which treats the
                        // pending download as a delta and copies the bundled assets into the now
                        // empty documents folder.
                        clearDocumentsDirectory();
                        handleDownloadSuccess(callbackContext, update, pendingRevision, "delta");
                        return;
                    }
                }
                clientLogger.logDebug("No update available.");
                sendJSEvent(callbackContext, "noupdate");
                return;
            }
            clientLogger.logDebug("update data = " + update);

            // Size, Revision and UpdateType are required fields; a missing one throws a
            // JSONException, which is reported through checkForUpdatesError.
            int updateSize = update.getInt("Size");
            int downloadRevision = update.getInt("Revision");
            String updateType = update.getString("UpdateType");

            // if size of 0 then there is no file to download so return
            if (updateSize <= 0 || downloadRevision == installedApp.getInt("revision")) {
                if (updateSize != 0 && downloadRevision != installedApp.getInt("revision")) {
                    if (pendingRevision > -1) {
                        clientLogger.logDebug("Have pending revision " + pendingRevision + " downloaded earlier.");

                        // this means assets were not copied, if the asset copying was not already in progress
                        File assetCopyInProgressFile = new File(_documentsDirectory.getAbsolutePath() + "/"
                            + ASSET_COPY_IN_PROGRESS_FLAG);
                        if (!assetCopyInProgressFile.exists()) {
                            fireUpdateReady(pendingRevision, callbackContext);
                            return;
                        }
                        else {
                            // a previous attempt to copy assets was interrupted
                            // we have a pending update(previously downloaded)
                            // try again to copy assets to the documents directory
                            clientLogger
                                .logDebug("Looks like previous attempt to copy assets was interrupted.  Starting copy again.");
                            clearDocumentsDirectory();
                            handleDownloadSuccess(callbackContext, update, pendingRevision, updateType);
                            return;
                        }
                    }
                    return;
                }
                clientLogger
                    .logDebug("A zero length update was downloaded. No changes to apply. Will not notify user. Bumping revision to "
                        + downloadRevision + ".");
                // The URL comes from the documents folder's config only when downloaded content
                // exists. Otherwise null is stored, and reset falls back to the Cordova start URL.
                if (_documentsDirectory.exists() && _documentsDirectory.listFiles().length > 0) {
                    setAppInfo(downloadRevision, getApplicationURL());
                }
                else {
                    setAppInfo(downloadRevision, null);
                }
                sendJSEvent(callbackContext, "noupdate");
                return;
            }

            // make sure if we are on cellular and the update exceeds the custom wifi limit, we need to defer the
            // download
            if (_wifiDownloadLimit > 0) {
                ConnectivityManager cm = (ConnectivityManager) _cordova.getActivity().getApplicationContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
                boolean isWiFi = activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
                if (updateSize > _wifiDownloadLimit && isConnected && !isWiFi) {
                    clientLogger.logDebug("Update size of " + updateSize
                        + " is greater than WIFI download limit of " + _wifiDownloadLimit + ".  Deferring download.");
                    sendJSEvent(callbackContext, "updateTooLargeForCellular");
                    return;
                }
            }

            // make sure we have enough room to download and move the files
            StatFs statFs = new StatFs(_cordova.getActivity().getApplicationContext().getFilesDir().getAbsolutePath());
            // Free space must be at least twice the update size, which leaves room for the archive
            // and its extracted files. Example: a 5000000 byte update needs 10000000 bytes free.
            long freeBytes = statFs.getAvailableBlocksLong() * statFs.getBlockSizeLong();
            if (freeBytes < updateSize * 2) {
                clientLogger.logDebug("There is not enough free space to download the update.");
                sendJSEvent(callbackContext, "insufficientspace");
                return;
            }

            sendJSEvent(callbackContext, "downloading");

            String path = update.getString("Path");
            if (path == null) {
                path = "";
            }

            // check is url is in whitelist
            if (!_webView.getPluginManager().shouldAllowRequest(path.toLowerCase(Locale.getDefault()))) {
                Uri uri = Uri.parse(path);
                clientLogger.logDebug("The url (" + uri.getScheme() + "://" + uri.getAuthority()
                    + ") is not on the cordova white list.");
                JSONObject args = new JSONObject();
                args.put("statusCode", 404);
                args.put("statusMessage", "The url (" + uri.getScheme() + "://" + uri.getAuthority()
                    + ") is not on the cordova white list.");
                sendJSEvent(callbackContext, "error", args);
                onUpdateEnd(callbackContext);
                return;
            }

            String baseURL = _connectionInfo.getBaseURL();
            if (!path.startsWith(baseURL)) {
                // remove path before appid from requested path
                int pathStart = path.indexOf("/", path.indexOf("://") + 3);
                path = baseURL + path.substring(pathStart + 1);
            }
            // The download runs on this same thread. On success or failure downloadApp sends the
            // final event itself, and the finally clause below then ends the check.
            downloadApp(path, callbackContext, update, downloadRevision, updateType);
        }
        catch (JSONException e) {
            checkForUpdatesError(callbackContext, statusCode, e);
        }
        catch (AuthProxyException e) {
            checkForUpdatesError(callbackContext, statusCode, e);
        }
        catch (IOException e) {
            checkForUpdatesError(callbackContext, statusCode, e);
        }
        catch (ParserConfigurationException e) {
            checkForUpdatesError(callbackContext, statusCode, e);
        }
        catch (SAXException e) {
            checkForUpdatesError(callbackContext, statusCode, e);
        }
        finally {
            // Runs on every return from the try block, so each check, including the early returns,
            // clears _isUpdating and releases the JavaScript callback.
            closeInputStream(in);
            onUpdateEnd(callbackContext);
        }
    }

    /**
     * Sends an error event carrying the last status code (-1 if none arrived) and the exception
     * message, and logs the stack trace.
     */
    private void checkForUpdatesError(CallbackContext callbackContext, int statusCode, Exception exception)
        throws JSONException {
        JSONObject args = new JSONObject();
        args.put("statusCode", statusCode);
        args.put("statusMessage", exception.getLocalizedMessage());
        sendJSEvent(callbackContext, "error", args);
        clientLogger.logDebug(exception.getLocalizedMessage());
        LoggerSingleton.logStackTrace(LOGGER_TAG, exception);
    }

    /**
     * Returns -1 when __updateInfo.json is absent, when its Revision is null or when reading that
     * field fails. Otherwise it returns the revision of the finished download.
     */
    private int getPendingRevision() {
        File updateInfoFile = new File(_downloadDirectory.getAbsolutePath() + "/" + UPDATE_INFO_FILE_NAME);
        int pendingRevision = -1;
        if (updateInfoFile.exists()) {
            JSONObject updateInfo = readFileToJSON(updateInfoFile);
            try {
                pendingRevision = updateInfo.isNull("Revision") ? -1 : updateInfo.getInt("Revision");
            }
            catch (JSONException ignore) {
                // no pending revision
                clientLogger.logDebug("No pending revision\n" + ignore.toString());
            }
        }
        return pendingRevision;
    }

    /**
     * The event carries the revision that installApp would install; it is sent on the same kept
     * callback as the other events.
     */
    private void fireUpdateReady(int revision, final CallbackContext callbackContext) {
        JSONObject args;
        try {
            args = new JSONObject();
            args.put("type", "updateready");
            args.put("revision", revision);
            sendJSEvent(callbackContext, "updateready", args);
            clientLogger.logDebug("Firing update ready event");
        }
        catch (JSONException e) {
            clientLogger.logDebug(e.toString());
        }
    }

    void sendJSEvent(CallbackContext callbackContext, String type) {
        sendJSEvent(callbackContext, type, new JSONObject());
    }

    /**
     * Adds the type key to the given args object, changing it. keepCallback is true so that the
     * JavaScript callback stays open for later events until clearJSCallback releases it.
     */
    void sendJSEvent(CallbackContext callbackContext, String type, JSONObject args) {
        try {
            args.put("type", type);
            PluginResult result = new PluginResult(PluginResult.Status.OK, args);
            result.setKeepCallback(true);
            callbackContext.sendPluginResult(result);
        }
        catch (JSONException e) {
            clientLogger.logDebug("Unexpected JSON exception sending JS event.");
        }
    }

    /**
     * Also re-arms _keepDownloading, so a cancel affects only the download that was running when
     * it was requested.
     */
    void onUpdateEnd(CallbackContext callbackContext) {
        _isUpdating = false;
        _keepDownloading = true;
        clearJSCallback(callbackContext); // only when all updates are done is it safe to clear, because we may be using
        // the same one
    }

    private void fireDownloadProgress(CallbackContext callbackContext, long bytesRead, long bytesExpected) {
        JSONObject args = new JSONObject();
        try {
            // lengthComputable is false when the total size is 0, which happens when
            // getDownloadSize found neither Content-Length nor Content-Range.
            args.put("lengthComputable", bytesExpected != 0);
            args.put("loaded", bytesRead);
            args.put("total", bytesExpected);
            sendJSEvent(callbackContext, "progress", args);
        }
        catch (JSONException e) {
            clientLogger.logDebug(e.toString());
        }
    }

    // This class solely tracks the raw bytes read by the InputStream I wrap.
    private static class SimpleTrackingInputStream extends FilterInputStream {
        private long bytesRead = 0;

        public SimpleTrackingInputStream(InputStream stream) {
            super(stream);
        }

        private int updateBytesRead(int newBytesRead) {
            if (newBytesRead != -1) {
                bytesRead += newBytesRead;
            }
            return newBytesRead;
        }

        @Override
        public int read() throws IOException {
            return updateBytesRead(super.read());
        }

        @Override
        public int read(byte[] buffer) throws IOException {
            return updateBytesRead(super.read(buffer));
        }

        @Override
        public int read(byte[] bytes, int offset, int count) throws IOException {
            return updateBytesRead(super.read(bytes, offset, count));
        }

        @Override
        public long skip(long n) throws IOException {
            long skipped = super.skip(n);
            updateBytesRead((int) skipped);
            return skipped;
        }

        public long getTotalRawBytesRead() {
            return bytesRead;
        }
    }

    /**
     * Sends an OK result with no payload and keepCallback false, which releases the callback;
     * later events need the new callback of the next check.
     */
    void clearJSCallback(CallbackContext callbackContext) {
        // clear callback so next time checkForUpdates is called it is fresh
        PluginResult result = new PluginResult(PluginResult.Status.OK);
        result.setKeepCallback(false);
        callbackContext.sendPluginResult(result);
    }

    /**
     * Accepts null. A failure to close is only logged, so cleanup in finally blocks never throws
     * from here.
     */
    private void closeInputStream(InputStream in) {
        if (in != null) {
            try {
                in.close();
            }
            catch (IOException ioe) {
                clientLogger.logDebug(ioe.toString());
            }
        }
    }

    /**
     * Asks for bytes 0-9 and then bytes 10-19. The first answer must be 206. Support is assumed
     * only if the two 10-byte buffers differ, because a server that ignores Range sends the file
     * from the start both times. A request failure yields false.
     */
    private boolean doesServerSupportResume(String source) {
        // download two different byte ranges of the file
        // if the server honours the range header the two results differ
        InputStream in = null;
        try {
            JSONObject headers = new JSONObject();
            headers.put("X-SMP-APPCID", _connectionInfo.connectionId);
            headers.put("Range", "bytes=0-9");
            JSONObject certSource = new JSONObject();
            certSource.put("Source", "LOGON");
            certSource.put("AppID", _connectionInfo.appId);
            RequestInfo requestInfo = new RequestInfo("GET", source, headers, null, _connectionInfo.username,
                _connectionInfo.psswrd, 60, CertSource.create(certSource));
            RequestResponse response = HttpsConnection.getResponse(requestInfo);
            int status = response.getStatus();
            if (status != 206) {
                clientLogger.logDebug("Server supports resume download: false");
                return false;
            }
            in = response.getInputStream();
            byte[] firstBuffer = new byte[10];
            byte[] secondBuffer = new byte[10];
            // Only a 206 reaches this point, because any other status returned above.
            if (in != null && (status == 200 || status == 206)) {
                in.read(firstBuffer, 0, firstBuffer.length);
            }
            closeInputStream(in);

            headers = new JSONObject();
            headers.put("X-SMP-APPCID", _connectionInfo.connectionId);
            headers.put("Range", "bytes=10-19");
            requestInfo = new RequestInfo("GET", source, headers, null, _connectionInfo.username,
                _connectionInfo.psswrd, 60, CertSource.create(certSource));
            response = HttpsConnection.getResponse(requestInfo);
            status = response.getStatus();
            in = response.getInputStream();
            // A single read may fill fewer than 10 bytes; positions it does not fill stay zero in
            // both buffers.
            if (in != null && (status == 200 || status == 206)) {
                in.read(secondBuffer, 0, secondBuffer.length);
            }
            closeInputStream(in);

            boolean resumeSupported = false;
            for (int i = 0; i < 10; i++) {
                if (firstBuffer[i] != secondBuffer[i]) {
                    resumeSupported = true;
                    break;
                }
            }
            clientLogger.logDebug("Server supports resume download: " + resumeSupported);
            return resumeSupported;
        }
        catch (JSONException e) {
            clientLogger.logDebug(e.toString());
        }
        catch (AuthProxyException e) {
            clientLogger.logDebug(e.toString());
        }
        catch (IOException e) {
            clientLogger.logDebug(e.toString());
        }
        finally {
            closeInputStream(in);
        }
        clientLogger.logDebug("Server supports resume download: false");
        return false;
    }

    /**
     * Decides whether to resume, requests the archive from that offset, records progress.json and
     * appends the stream to download.zip. It then extracts every entry into the download folder,
     * deletes the archive and progress file, and calls handleDownloadSuccess. Any failure ends in
     * an error event with statusCode 0.
     */
    private void downloadApp(String source, CallbackContext callbackContext, JSONObject update, int downloadRevision,
        String updateType) {
        InputStream in = null;
        File downloadFile = new File(_downloadDirectory.getAbsolutePath(), DOWNLOAD_FILE_NAME);
        File progressFile = new File(_downloadDirectory, PROGRESS_FILE_NAME);
        FileOutputStream fos;

        long contentLength = 0;
        long bytesRead;
        int numBytes;
        String exceptionMessage = null;
        ZipInputStream zis = null;

        clientLogger.logDebug("download app from: " + source);
        try {
            long offset = 0;
            // Resuming needs a non-empty download folder, a server that honors ranges and a
            // progress.json for the same revision. Example: revision 9 with a stored contentLength
            // of 20000000 and a 6000000 byte archive gives offset 6000000. If progress.json names
            // another revision, the folder is emptied and the download starts at 0.
            if (_downloadDirectory.list().length > 0 && doesServerSupportResume(source)) {
                if (progressFile.exists()) {
                    JSONObject progressInfo = readFileToJSON(progressFile);
                    int revision = progressInfo.getInt("revision");
                    if (revision == downloadRevision) {
                        if (downloadFile.exists()) {
                            offset = downloadFile.length();
                        }
                        contentLength = progressInfo.getLong("contentLength");
                    }
                    else {
                        clearDownloadDirectory();
                    }
                }
            }
            else {
                clearDownloadDirectory();
            }

            JSONObject headers = new JSONObject();
            headers.put("X-SMP-APPCID", _connectionInfo.connectionId);
            // With offset 0 this asks for the whole file; otherwise it asks for everything from
            // the resume point on.
            headers.put("Range", "bytes=" + offset + "-");
            JSONObject certSource = new JSONObject();
            certSource.put("Source", "LOGON");
            certSource.put("AppID", _connectionInfo.appId);
            RequestInfo requestInfo = new RequestInfo("GET", source, headers, null, _connectionInfo.username,
                _connectionInfo.psswrd, 60, CertSource.create(certSource));
            RequestResponse response = HttpsConnection.getResponse(requestInfo);
            int status = response.getStatus();
            clientLogger.logDebug("download app status: " + status);

            in = response.getInputStream();
            // A missing stream or a status other than 200 or 206 skips this block, and the failure
            // event after the try block is sent with a null message.
            if (in != null && (status == 200 || status == 206)) {
                // A resumed download keeps the total stored in progress.json, because a 206
                // response's Content-Length would cover only the remaining bytes.
                if (contentLength == 0) {
                    contentLength = getDownloadSize(response.getResponseHeaders());
                }
                FileOutputStream outputStream = null;
                try {
                    // progress.json is rewritten before any bytes are streamed, so an interrupted
                    // download leaves a record for resuming. Write failures are only logged.
                    if (progressFile.exists()) {
                        if (!progressFile.delete()) {
                            clientLogger.logDebug("Unable to delete file: " + progressFile.getName());
                        }
                    }
                    JSONObject progressInfo = new JSONObject();
                    progressInfo.put("revision", downloadRevision);
                    progressInfo.put("contentLength", contentLength);
                    outputStream = new FileOutputStream(progressFile);
                    outputStream.write(progressInfo.toString().getBytes(Charset.defaultCharset()));
                }
                catch (IOException e) {
                    clientLogger.logDebug(e.toString());
                }
                catch (JSONException e) {
                    clientLogger.logDebug(e.toString());
                }
                finally {
                    if (outputStream != null) {
                        try {
                            outputStream.close();
                        }
                        catch (IOException ioe) {
                            clientLogger.logDebug(ioe.toString());
                        }
                    }
                }

                byte[] buffer = new byte[UPDATE_DOWNLOAD_BUFFER_SIZE];
                bytesRead = offset;
                fos = null;
                try {
                    // Opened in append mode, so resumed bytes follow those already on disk and the
                    // file length stays the offset for the next resume.
                    fos = new FileOutputStream(downloadFile, true);
                    while ((numBytes = in.read(buffer, 0, buffer.length)) != -1) {
                        // The buffer read when the cancel is noticed is not written, so the file
                        // holds only whole, written chunks.
                        if (!_keepDownloading) {
                            break;
                        }
                        fos.write(buffer, 0, numBytes);
                        bytesRead += numBytes;
                        fireDownloadProgress(callbackContext, bytesRead, contentLength);
                    }
                    fos.flush();
                }
                finally {
                    if (fos != null) {
                        try {
                            fos.close();
                        }
                        catch (IOException ioe) {
                            clientLogger.logError(ioe.toString());
                        }
                    }
                }

                // A cancelled download skips extraction and returns with no event. The partial
                // archive and progress.json stay for a later resume, and the caller's finally
                // clause ends the check.
                if (_keepDownloading) {
                    // The final progress event reports loaded equal to total.
                    fireDownloadProgress(callbackContext, contentLength, contentLength);
                    ZipEntry ze;
                    zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(downloadFile)));
                    while ((ze = zis.getNextEntry()) != null) {
                        String entryName = ze.getName();
                        // Entries whose names contain ../ are not extracted; closeEntry moves the
                        // stream past their data.
                        if (entryName.contains("../")) {
                            zis.closeEntry();
                            continue;
                        }
                        clientLogger.logDebug("Extracting: " + entryName);
                        String fileName = _downloadDirectory.getAbsolutePath() + "/" + entryName;
                        if (ze.isDirectory()) {
                            File newDir = new File(fileName);
                            if (!newDir.exists()) {
                                if (!newDir.mkdir()) {
                                    clientLogger.logDebug("Unable to create directory: " + fileName);
                                }
                            }
                        }
                        else {
                            // Creates any missing parent folders, because an archive may list
                            // files without separate directory entries.
                            verifyDirectoryPath(fileName);

                            fos = null;
                            try {
                                fos = new FileOutputStream(fileName);
                                while ((numBytes = zis.read(buffer, 0, buffer.length)) != -1) {
                                    fos.write(buffer, 0, numBytes);
                                }
                                fos.flush();
                            }
                            finally {
                                if (fos != null) {
                                    try {
                                        fos.close();
                                    }
                                    catch (IOException ioe) {
                                        clientLogger.logDebug(ioe.toString());
                                    }
                                }
                            }
                        }
                        zis.closeEntry();
                    }
                    // Removing the archive and progress file leaves only the extracted content,
                    // plus the __updateInfo.json that handleDownloadSuccess writes next.
                    if (!downloadFile.delete()) {
                        clientLogger.logDebug("Failed to delete update zip: " + downloadFile.getName());
                    }
                    if (progressFile.exists()) {
                        if (!progressFile.delete()) {
                            clientLogger.logDebug("Unable to delete file: " + progressFile.getName());
                        }
                    }

                    clientLogger.logDebug("Updated app successfully downloaded.");

                    handleDownloadSuccess(callbackContext, update, downloadRevision, updateType);
                }
                // Reached after success or cancel; it skips the failure event below.
                return;
            }
        }
        catch (JSONException e) {
            clientLogger.logDebug(e.toString());
            exceptionMessage = e.getLocalizedMessage();
        }
        catch (ZipException e) {
            clientLogger.logDebug(e.toString());
            // The expected and actual sizes are logged so that a truncated archive can be
            // recognized from the ZipException.
            clientLogger.logDebug("Content length is: " + contentLength);
            clientLogger.logDebug("Size of downloaded file is: " + downloadFile.length());
            exceptionMessage = e.getLocalizedMessage();
        }
        catch (AuthProxyException e) {
            clientLogger.logDebug(e.toString());
            exceptionMessage = e.getLocalizedMessage();
        }
        catch (IOException e) {
            clientLogger.logDebug(e.toString());
            exceptionMessage = e.getLocalizedMessage();
        }
        finally {
            closeInputStream(in);
            closeInputStream(zis); // this closes the underlying stream too
        }

        // Download failures are reported with statusCode 0 rather than an HTTP status; the message
        // is null when no exception occurred.
        JSONObject args = new JSONObject();
        try {
            args.put("statusCode", 0);
            args.put("statusMessage", exceptionMessage);
        }
        catch (JSONException e) {
            clientLogger.logDebug(e.toString());
        }
        clientLogger.logDebug("Failed to download complete updated app.");
        handleDownloadFail(callbackContext, args);
    }

    /**
     * Looks up Content-Length by its exact name, then by a case-insensitive scan. Failing that it
     * uses the total after the slash in Content-Range, found the same two ways. Example: bytes
     * 100-999/1000 gives 1000. A total that is not a number, such as *, or no matching header at
     * all gives 0.
     */
    private long getDownloadSize(JSONObject responseHeaders) throws JSONException {
        if (responseHeaders.has("Content-Length")) {
            return responseHeaders.getLong("Content-Length");
        }
        else {
            JSONArray names = responseHeaders.names();
            int length = names.length();
            for (int i = 0; i < length; i++) {
                String name = names.get(i).toString();
                if (name.toLowerCase(Locale.getDefault()).equals("content-length")) {
                    return responseHeaders.getLong(name);
                }
            }
        }
        if (responseHeaders.has("Content-Range")) {
            String range = responseHeaders.getString("Content-Range");
            try {
                return Long.valueOf(range.substring(range.indexOf('/') + 1));
            }
            catch (NumberFormatException nfe) {
                return 0;
            }
        }
        else {
            JSONArray names = responseHeaders.names();
            int length = names.length();
            for (int i = 0; i < length; i++) {
                String name = names.get(i).toString();
                if (name.toLowerCase(Locale.getDefault()).equals("content-range")) {
                    String range = responseHeaders.getString(name);
                    try {
                        return Long.valueOf(range.substring(range.indexOf('/') + 1));
                    }
                    catch (NumberFormatException nfe) {
                        return 0;
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Creates the folders of a file path from the outermost down, by recursing on the parent until
     * only one slash is left. Example: d/a/b/c.js cuts to d/a/b/, recurses to d/a/ and then to d/,
     * and creates d, d/a and d/a/b in that order, skipping any that exist.
     */
    private void verifyDirectoryPath(String path) {
        int lastSlash = path.lastIndexOf("/");
        String choppedPath = path.substring(0, lastSlash + 1);
        if (choppedPath.indexOf("/") != choppedPath.lastIndexOf("/")) {
            String shorter = choppedPath.substring(0, path.lastIndexOf("/", lastSlash - 1) + 1);
            verifyDirectoryPath(shorter);
        }
        File newDir = new File(choppedPath);
        if (!newDir.exists()) {
            if (!newDir.mkdir()) {
                clientLogger.logDebug("Unable to create directory: " + choppedPath);
            }
        }
    }

    /**
     * mkdir creates a single level, which is enough because the files directory already exists;
     * failure is only logged.
     */
    private void createDocumentsDirectory() {
        _documentsDirectory = new File(_cordova.getActivity().getApplicationContext().getFilesDir(), DOCUMENTS_FOLDER_NAME);
        if (!_documentsDirectory.exists()) {
            if (!_documentsDirectory.mkdir()) {
                clientLogger.logDebug("Unable to create directory: " + DOCUMENTS_FOLDER_NAME);
            }
        }
    }

    private void createDownloadDirectory() {
        _downloadDirectory = new File(_cordova.getActivity().getApplicationContext().getFilesDir(), DOWNLOAD_FOLDER_NAME);
        if (!_downloadDirectory.exists()) {
            if (!_downloadDirectory.mkdir()) {
                clientLogger.logDebug("Unable to create directory: " + DOWNLOAD_FOLDER_NAME);
            }
        }
    }

    private void createBackupDirectory() {
        _backupDirectory = new File(_cordova.getActivity().getApplicationContext().getFilesDir(), BACKUP_FOLDER_NAME);
        if (!_backupDirectory.exists()) {
            if (!_backupDirectory.mkdir()) {
                clientLogger.logDebug("Unable to create directory: " + BACKUP_FOLDER_NAME);
            }
        }
    }

    /**
     * Deletes the whole tree and recreates the folder empty, so later code can rely on the folder
     * being present.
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
     * Depth-first: children go before their parent folder. A path that lists no files, such as a
     * missing folder, goes straight to the final delete. Failures are only logged.
     */
    private void deleteDirectory(File directory) {
        File[] files = directory.listFiles();
        if (files != null) {
            for (final File f : files) {
                if (f.isDirectory()) {
                    deleteDirectory(f);
                }
                else {
                    if (!f.delete()) {
                        clientLogger.logDebug("Unable to delete file: " + f.getName());
                    }
                }
            }
        }
        if (!directory.delete()) {
            clientLogger.logDebug("Unable to delete directory: " + directory.getName());
        }
    }

    /**
     * Rebuilds the source tree under the target and renames each file across. When a backup folder
     * is given, matching subfolders are created in it so that displaced files keep their relative
     * paths.
     */
    private void moveFiles(File from, File to, File backup) {
        File[] files = from.listFiles();
        if (files != null) {
            for (final File f : files) {
                if (f.isDirectory()) {
                    File newDir = new File(to, f.getName());
                    if (!newDir.exists()) {
                        if (!newDir.mkdir()) {
                            clientLogger.logDebug("Unable to create directory: " + f.getName());
                        }
                    }

                    File backupDir = null;
                    if (backup != null) {
                        backupDir = new File(backup, f.getName());
                        if (!backupDir.exists()) {
                            if (!backupDir.mkdir()) {
                                clientLogger.logDebug("Unable to create backup directory: " + f.getName());
                            }
                        }
                    }
                    moveFiles(f, newDir, backupDir);
                }
                else {
                    moveFile(f, to, backup);
                }
            }
        }
    }

    private void moveFiles(File from, File to) {
        moveFiles(from, to, null);
    }

    /**
     * When the target file already exists, it is renamed into the backup folder if one is given,
     * or deleted otherwise. After that the source is renamed into place. A failed rename is only
     * logged.
     */
    private void moveFile(File from, File to, File backup) {
        File newFile = new File(to, from.getName());
        if (newFile.exists()) {
            if (backup != null) {
                final File toFile = new File(to, from.getName());
                File backupFile = new File(backup, from.getName());
                if (!toFile.renameTo(backupFile)) {
                    clientLogger.logDebug("Could not rename " + toFile.toString() + " to " + backupFile.toString());
                }
            }
            else {
                if (!newFile.delete()) {
                    clientLogger.logDebug("Unable to delete file: " + newFile.getName());
                }
            }
        }
        if (!from.renameTo(newFile)) {
            clientLogger.logDebug("Could not rename " + from.toString() + " to " + newFile.toString());
        }
    }

    private void moveFile(File from, File to) {
        moveFile(from, to, null);
    }

    /**
     * AssetManager.list returns an empty array for a plain file, so that case is copied as a
     * single asset. A folder is created and then recursed into, and the empty root path gets no
     * leading slash.
     */
    private void copyAssets(AssetManager assetManager, String from, String to) {
        String[] assets = null;
        try {
            assets = assetManager.list(from);
            if (assets.length == 0) {
                copyAsset(assetManager, from, to);
            }
            else {
                String path = to;
                File dir = new File(path);
                if (!dir.exists()) {
                    if (!dir.mkdirs()) {
                        clientLogger.logDebug("Unable to create directory: " + path);
                    }
                }
                for (int i = 0; i < assets.length; ++i) {
                    String p = from.equals("") ? "" : from + "/";
                    copyAssets(assetManager, p + assets[i], to + "/" + assets[i]);
                }
            }
        }
        catch (IOException ex) {
            clientLogger.logDebug("Error copying assets", ex);
        }
    }

    /**
     * asset.index lists one file path per line, relative to the source folder. Each parent folder
     * is created only the first time it appears, and the map serves as a set. Example: the line
     * js/app.js creates to/js and copies www/js/app.js. Without an index the copy falls back to
     * listing the assets.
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
                // create the directories before copying the assets
                lastSeparator = file.lastIndexOf('/');
                if (lastSeparator > -1) {
                    String path = to + "/" + file.substring(0, lastSeparator);
                    if (!dirs.containsKey(path)) {
                        dirs.put(path, path);
                        File dir = new File(path);
                        if (!dir.exists()) {
                            if (!dir.mkdirs()) {
                                clientLogger.logDebug("Unable to create directory: " + path);
                            }
                        }
                    }
                }
                copyAsset(assetManager, source, destination);
            }
        }
        catch (IOException e) {
            if (e instanceof FileNotFoundException) {
                clientLogger.logDebug("asset.index not found, using list");
                copyAssets(assetManager, from, to);
            }
            else {
                clientLogger.logDebug("Error copying assets", e);
            }
        }
        finally {
            if (scanner != null) {
                scanner.close();
            }
            if (assetIndexStream != null) {
                try {
                    assetIndexStream.close();
                }
                catch (IOException ioe) {
                    clientLogger.logDebug(ioe.toString());
                }
            }
        }
    }

    /**
     * Copies one asset byte for byte. An error is logged and the caller carries on with the next
     * file, so one failed asset does not stop the whole copy.
     */
    private void copyAsset(AssetManager assetManager, String from, String to) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = assetManager.open(from);
            out = new FileOutputStream(to);
            byte[] buffer = new byte[1024 * 4];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.flush();
        }
        catch (IOException e) {
            clientLogger.logError("Error copying assets " + from, e);
        }
        finally {
            closeInputStream(in);
            if (out != null) {
                try {
                    out.close();
                }
                catch (IOException ioe) {
                    clientLogger.logDebug(ioe.toString());
                }
            }
        }
    }

    /**
     * moveFiles is called without a backup folder, so each backed-up file replaces the file at the
     * same path in the documents folder. The backup folder is then emptied.
     */
    private void restoreFromBackup() {
        moveFiles(_backupDirectory, _documentsDirectory);
        clearBackupDirectory();
    }

    /**
     * True when the download folder holds anything, including a partial archive or progress.json,
     * not only a finished download.
     */
    boolean hasPendingUpdate() {
        return _downloadDirectory.exists() && _downloadDirectory.listFiles().length > 0;
    }

    boolean shouldResetOnRelaunch() {
        return _resetOnRelaunch;
    }

    /**
     * Redirects only when downloaded content exists. The web view is touched on the UI thread, its
     * cache is cleared before the new location loads, and then its history is cleared.
     */
    void doRedirect() {
        if (_documentsDirectory.exists() && _documentsDirectory.listFiles().length > 0) {
            try {
                final String newURL = getAppInfo().getString("url");
                if (newURL != null) {
                    _cordova.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            _webView.clearCache();
                            _webView.sendJavascript("window.location.replace('" + newURL + "');");
                            clientLogger.logDebug("Launching the application from " + newURL);
                            _webView.clearHistory();
                        }
                    });
                }
            }
            catch (JSONException e) {
                clientLogger.logDebug(e.toString());
            }
        }
    }

    /**
     * Flag creation failure is only logged, so an install can proceed without the recovery marker.
     */
    private void createInstallInProgressFile() throws IOException {
        File installInProgressFile = new File(_documentsDirectory.getAbsolutePath() + "/" + INSTALL_IN_PROGRESS_FLAG);
        if (!installInProgressFile.exists()) {
            if (!installInProgressFile.createNewFile()) {
                clientLogger.logError("Unable to create flag file for install in progress.");
            }
        }
    }

    /**
     * Reads and deletes __updateInfo.json and then applies the update. A complete update empties
     * the documents folder first; a delta moves files over the existing content, backing up each
     * replaced file, and then removes the paths listed in the manifest. The install flag is
     * created before the moves and deleted last, so a crash in between lets initialize restore the
     * backup.
     */
    void installApp() {
        try {
            File updateInfoFile = new File(_downloadDirectory.getAbsolutePath() + "/" + UPDATE_INFO_FILE_NAME);
            if (updateInfoFile.exists()) {
                JSONObject updateInfo = readFileToJSON(updateInfoFile);
                String updateType = updateInfo.getString("UpdateType");
                int revision = updateInfo.getInt("Revision");
                if (!updateInfoFile.delete()) {
                    clientLogger.logDebug("Unable to delete file: " + updateInfoFile.getName());
                }

                // replace the www directory with the new one if it exists inside the zip
                boolean useWwwDirectory = false;
                File wwwDirectory = new File(_downloadDirectory.getAbsolutePath() + "/" + WWW_FOLDER_NAME);
                // If the archive has a top-level www folder, only its contents and a top-level
                // config.xml are moved; otherwise the whole download folder is moved.
                if (wwwDirectory.exists() && wwwDirectory.isDirectory()) {
                    useWwwDirectory = true;
                }
                clearBackupDirectory();
                if (updateType.equals("complete")) {
                    clearDocumentsDirectory();
                    createInstallInProgressFile();

                    if (useWwwDirectory) {
                        moveFiles(wwwDirectory, _documentsDirectory, _backupDirectory);
                        // also check for config.xml and replace it
                        File config = new File(_downloadDirectory, CONFIG_FILE_NAME);
                        if (config.exists()) {
                            moveFile(config, _documentsDirectory, _backupDirectory);
                        }
                    }
                    else {
                        moveFiles(_downloadDirectory, _documentsDirectory, _backupDirectory);
                    }
                    clearDownloadDirectory();
                }
                else if (updateType.equals("delta")) {
                    createInstallInProgressFile();
                    File deltaFile;
                    if (useWwwDirectory) {
                        moveFiles(wwwDirectory, _documentsDirectory, _backupDirectory);
                        // also check for config.xml and replace it
                        File config = new File(_downloadDirectory, CONFIG_FILE_NAME);
                        if (config.exists()) {
                            moveFile(config, _documentsDirectory, _backupDirectory);
                        }

                        // the delta file listing the deleted files stays in the download directory
                        deltaFile = new File(_downloadDirectory.getAbsolutePath() + "/" + DELTA_ACTION_FILE_NAME);
                    }
                    else {
                        moveFiles(_downloadDirectory, _documentsDirectory, _backupDirectory);
                        // if we did not use www dir then we moved all the files over and expect to have a delete file
                        // here
                        deltaFile = new File(_documentsDirectory.getAbsolutePath() + "/" + DELTA_ACTION_FILE_NAME);
                    }
                    if (deltaFile.exists()) {
                        JSONObject smpdelta = readFileToJSON(deltaFile);
                        JSONObject delta = smpdelta.getJSONObject("delta");
                        JSONArray deleted = delta.isNull("deleted") ? null : delta.getJSONArray("deleted");

                        if (deleted != null) {
                            int length = deleted.length();
                            for (int i = 0; i < length; i++) {
                                String deleteFileName = deleted.getString(i);
                                if (deleteFileName.contains("../")) {
                                    continue;
                                }
                                // With the www layout, a leading www/ is stripped so the path is
                                // relative to the documents folder. Example: www/js/old.js moves
                                // documents/js/old.js to backup/js/old.js.
                                if (useWwwDirectory && deleted.getString(i).startsWith("www/")) {
                                    deleteFileName = deleteFileName.substring(4);
                                }
                                clientLogger.logDebug("About to delete (move to backup) " + deleteFileName);
                                File file = new File(_documentsDirectory.getAbsolutePath() + "/" + deleteFileName);
                                File backup = new File(_backupDirectory.getAbsolutePath() + "/" + deleteFileName);
                                if (file.exists()) {
                                    if (file.isDirectory()) {
                                        // A listed folder is moved as a whole tree into the
                                        // backup; a listed file goes into the backup's matching
                                        // parent folder.
                                        backup.mkdirs();
                                        moveFiles(file, backup);
                                    }
                                    else {
                                        backup.getParentFile().mkdirs();
                                        moveFile(file, backup.getParentFile());
                                    }
                                }
                            }
                        }
                        if (!deltaFile.delete()) {
                            clientLogger.logDebug("Unable to delete file: " + deltaFile.getName());
                        }
                    }
                    clearDownloadDirectory();
                }
                // The start URL is worked out only after the moves, so it reflects the config.xml
                // that the update just installed.
                setAppInfo(revision, getApplicationURL());
                clearBackupDirectory();

                File installInProgressFile = new File(_documentsDirectory.getAbsolutePath() + "/"
                    + INSTALL_IN_PROGRESS_FLAG);
                if (!installInProgressFile.delete()) {
                    clientLogger.logDebug("Unable to delete flag file for install in progress.");
                }
            }
        }
        catch (FileNotFoundException e) {
            clientLogger.logDebug(e.toString());
        }
        catch (IOException e) {
            clientLogger.logDebug(e.toString());
        }
        catch (JSONException e) {
            clientLogger.logDebug(e.toString());
        }
        catch (ParserConfigurationException e) {
            clientLogger.logDebug(e.toString());
        }
        catch (SAXException e) {
            clientLogger.logDebug(e.toString());
        }
    }

    private String getApplicationURL() throws ParserConfigurationException, SAXException, IOException {
        String htmlFile = null;

        if (_documentsDirectory.exists() && _documentsDirectory.listFiles().length > 0) {
            File configFile = new File(_documentsDirectory, CONFIG_FILE_NAME);
            if (configFile.exists()) {
                InputStream configInputStream = null;
                try {
                    configInputStream = new FileInputStream(configFile);

                    PluginConfig pluginConfig = PluginConfig.parse(configInputStream);
                    htmlFile = pluginConfig.getContentFileName();
                }
                finally {
                    if (configInputStream != null) {
                        try {
                            configInputStream.close();
                        }
                        catch (IOException ioe) {
                            clientLogger.logDebug(ioe.toString());
                        }
                    }
                }
            }
        }

        // if no config then try to read the config from the app bundle
        if (htmlFile == null) {
            InputStream configInputStream = null;
            try {
                // AssetManager.open throws FileNotFoundException for a missing asset. That is
                // logged and leaves the stream null, so the index.html default applies.
                configInputStream = _cordova.getActivity().getAssets().open("www/" + CONFIG_FILE_NAME);
            }
            catch (FileNotFoundException e) {
                clientLogger.logDebug(e.toString());
            }

            try {
                if (configInputStream != null) {
                    PluginConfig pluginConfig = PluginConfig.parse(configInputStream);
                    htmlFile = pluginConfig.getContentFileName();
                }
            }
            finally {
                if (configInputStream != null) {
                    try {
                        configInputStream.close();
                    }
                    catch (IOException ioe) {
                        clientLogger.logDebug(ioe.toString());
                    }
                }
            }
        }

        if (htmlFile == null) {
            htmlFile = "index.html";
        }
        return "file://" + (new File(_documentsDirectory, htmlFile)).toString();
    }

    /**
     * Returns null when the file is missing, cannot be read or is not valid JSON. Callers have to
     * handle null, as getAppInfo's callers do by seeding app.json.
     */
    private JSONObject readFileToJSON(File file) {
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
            }
            catch (FileNotFoundException e) {
                clientLogger.logDebug(e.toString());
            }
            catch (IOException e) {
                clientLogger.logDebug(e.toString());
            }
            catch (JSONException e) {
                clientLogger.logDebug(e.toString());
            }
            finally {
                closeInputStream(inputStream);
            }
        }
        return result;
    }

    /**
     * In-memory copy of app.json, filled lazily by getAppInfo and replaced directly by setAppInfo.
     */
    private JSONObject _appInfo = null;

    /**
     * The file is read only while the cache is null. After setAppInfo, later calls return the
     * cached object without rereading app.json, and null comes back when the file does not exist.
     */
    JSONObject getAppInfo() {
        if (_appInfo == null) {
            File appFile = new File(_cordova.getActivity().getApplicationContext().getFilesDir(), "app.json");
            if (appFile.exists()) {
                _appInfo = readFileToJSON(appFile);
            }
        }
        return _appInfo;
    }

    /**
     * Parses config.xml through Cordova's ConfigXmlParser on each call rather than caching; the
     * result is 0 when the preference is absent.
     */
    public int getLocalRevision() {
        ConfigXmlParser configXmlParser = new ConfigXmlParser();
        configXmlParser.parse(_cordova.getActivity());
        CordovaPreferences configPreferences = configXmlParser.getPreferences();
        return configPreferences.getInteger(REVISION_PREFERENCE, 0);
    }

    /**
     * Deletes and rewrites app.json and updates the cache. With a null url, JSONObject.put removes
     * the key, so readers of url fall back to their defaults.
     */
    private void setAppInfo(int revision, String url) {
        FileOutputStream outputStream = null;
        try {
            File appFile = new File(_cordova.getActivity().getApplicationContext().getFilesDir(), "app.json");
            if (appFile.exists()) {
                if (!appFile.delete()) {
                    clientLogger.logDebug("Unable to delete file: " + appFile.getName());
                }
            }

            _appInfo = new JSONObject();
            _appInfo.put("revision", revision);
            _appInfo.put("url", url);
            outputStream = new FileOutputStream(appFile);
            outputStream.write(_appInfo.toString().getBytes(Charset.defaultCharset()));
        }
        catch (IOException e) {
            clientLogger.logDebug(e.toString());
        }
        catch (JSONException e) {
            clientLogger.logDebug(e.toString());
        }
        finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                }
                catch (IOException ioe) {
                    clientLogger.logDebug(ioe.toString());
                }
            }
        }
    }

    /**
     * Rewrites __updateInfo.json from the update record. For a delta applied to an empty documents
     * folder, it first copies the bundled www assets there so the delta has a base to modify,
     * wrapping the copy in its flag file. It then fires updateready and ends the check.
     */
    private void handleDownloadSuccess(CallbackContext callbackContext, JSONObject update, int downloadRevision,
        String updateType) throws FileNotFoundException, IOException {
        // the update info file is only written once the download is complete
        File updateInfoFile = new File(_downloadDirectory.getAbsolutePath() + "/" + UPDATE_INFO_FILE_NAME);
        if (updateInfoFile.exists()) {
            if (!updateInfoFile.delete()) {
                clientLogger.logDebug("Unable to delete file: " + updateInfoFile.getName());
            }
        }
        if (!updateInfoFile.exists() && update != null) {
            FileOutputStream outputStream = null;
            try {
                outputStream = new FileOutputStream(updateInfoFile);
                outputStream.write(update.toString().getBytes(Charset.defaultCharset()));
                outputStream.flush();
            }
            finally {
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    }
                    catch (IOException ioe) {
                        clientLogger.logDebug(ioe.toString());
                    }
                }
            }
        }

        if (updateType.equals("delta")) {
            File[] docFiles = _documentsDirectory.listFiles();
            if (docFiles == null || docFiles.length == 0) {
                // the documents directory is empty, so the bundled assets must be copied for the initial delta to
                // work
                clientLogger.logDebug("Copying assets for initial delta.");
                File assetCopyInProgressFile = new File(_documentsDirectory.getAbsolutePath() + "/"
                    + ASSET_COPY_IN_PROGRESS_FLAG);
                if (!assetCopyInProgressFile.exists()) {
                    if (!assetCopyInProgressFile.createNewFile()) {
                        clientLogger.logError("Unable to create flag file for delta assets copy.");
                    }
                }
                indexCopyAssets("www", _documentsDirectory.getAbsolutePath());
                if (!assetCopyInProgressFile.delete()) {
                    clientLogger.logDebug("Unable to delete flag file for delta assets copy.");
                }
                clientLogger.logDebug("Copying assets for initial delta is complete.");
            }
        }

        fireUpdateReady(downloadRevision, callbackContext);
        onUpdateEnd(callbackContext);
    }

    private void handleDownloadFail(CallbackContext callbackContext, JSONObject args) {
        sendJSEvent(callbackContext, "error", args);
        onUpdateEnd(callbackContext);
    }

    /**
     * Negative values are clamped to 0, which turns off the cellular size check in
     * checkForUpdates.
     */
    void setWIFIDownloadLimit(int wifiDownloadLimit) {
        if (wifiDownloadLimit < 0) {
            wifiDownloadLimit = 0;
        }
        _wifiDownloadLimit = wifiDownloadLimit;
    }

    /**
     * Compared directly against the update's Size field; 0 means no limit.
     */
    private int _wifiDownloadLimit = 0;
}
