/*
 * Handles downloads started in the Cordova web view by finding an installed app that can show the
 * file, copying the file into an "attachments" folder under the app's private files directory, and
 * opening it there through a content URI. initialize attaches a download listener to either the
 * Crosswalk or the system web view. Both listeners route to onDownloadStartHelper, which picks a
 * MIME type from the reported type, the content-disposition filename or the URL extension, then
 * hands the URL to ViewAttachmentTask. The task downloads in the background and records each copy
 * in a delete list that deleteFiles works through at startup and on every resume. The static
 * logger and Cordova interface set by initialize are shared by the task, the dialog and the
 * cleanup, so initialize must run before any download.
 */
package com.sap.mp.cordova.plugins.attachmentViewer;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.webkit.DownloadListener;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;

import com.sap.mp.cordova.plugins.authProxy.AuthProxyManagerConfigurator;
import com.sap.mp.cordova.plugins.core.Common;
import com.sap.mp.cordova.plugins.core.SMPBasePlugin;
import com.sap.smp.client.httpc.HttpConversationManager;
import com.sap.smp.client.httpc.HttpMethod;
import com.sap.smp.client.httpc.IHttpConversation;
import com.sap.smp.client.httpc.IManagerConfigurator;
import com.sap.smp.client.httpc.events.IReceiveEvent;
import com.sap.smp.client.httpc.listeners.IResponseListener;
import com.sap.smp.client.httpc.utils.SynchronousExecutor;
import com.sap.smp.client.supportability.ClientLogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaResourceApi;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.json.JSONException;
import org.xwalk.core.XWalkDownloadListener;
import org.xwalk.core.XWalkView;

/**
 * Supplies methods that allow for opening application attachments
 *
 * This class starts an activity for any downloaded file thats MIME type is supported.
 */
public class AttachmentViewer extends SMPBasePlugin implements DownloadListener
{

	/**
	 * Static so that the static helpers and the inner task can log without a plugin instance; it
	 * stays null until initialize runs.
	 */
	static ClientLogger clientLogger = null;
    private static final String ATTACHMENT_VIEWER_TAG = "SMP_ATTACHMENT_VIEWER";
	static CordovaInterface cordovaInterface = null;
    /**
     * isIntentAvailable treats this type the same as no type, so a download reported as
     * octet-stream always falls through to the filename and extension guesses.
     */
    private static final String GENERIC_MIMETYPE = "application/octet-stream";

    /**
     * Only set when the system web view engine is in use; it receives the permission results
     * forwarded by onRequestPermissionResult.
     */
    private ExtendedFilePickerChromeClient extendedFilePickerChromeClient;

	/**
	 * Override the base class in order to configure the download listener to handle file download events.
	 *
	 * @param cordova cordova interface
	 * @param webView webview
	 */
	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView)
	{
		super.initialize(cordova, webView);

        // Set first, because every later step and the background cleanup log through this shared
        // logger.
        clientLogger = super.getLogger(ATTACHMENT_VIEWER_TAG);
		// Stored statically so that ViewAttachmentTask, showNoViewerDialog and deleteFiles can
		// reach the activity without holding this instance.
		AttachmentViewer.cordovaInterface = cordova;

		// Crosswalk and the system web view take different listener types, but both anonymous
		// listeners forward to the same helper, so MIME type resolution is the same either way.
		if (Common.crosswalkInUse(webView))
		{
			((XWalkView) webView.getView()).setDownloadListener(new XWalkDownloadListener(cordova.getActivity())
			{
				@Override
				public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
				{
					onDownloadStartHelper(url, userAgent, contentDisposition, mimetype, contentLength);
				}
			});
		}
		else
		{
			WebView systemWebView = ((WebView) webView.getView());
			systemWebView.setDownloadListener(new DownloadListener()
			{
				@Override
				public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
				{
					onDownloadStartHelper(url, userAgent, contentDisposition, mimetype, contentLength);
				}
			});
		}

		// Files listed by an earlier run are deleted on the thread pool, so file I/O does not hold
		// up plugin start-up.
		cordova.getThreadPool().execute(new Runnable() {

			@Override
			public void run() {
				deleteFiles();
			}
		});
		
		// If the system webview is being used - get the default chrome client and extend it (currently we only add file upload support)
   if (webView.getEngine() instanceof SystemWebViewEngine) {
            SystemWebViewEngine systemWebViewEngine = (SystemWebViewEngine)webView.getEngine();
            SystemWebView systemWebView = (SystemWebView)systemWebViewEngine.getView();
            extendedFilePickerChromeClient = new ExtendedFilePickerChromeClient(this, systemWebViewEngine);
            // Replaces the engine's default chrome client with the extended one, which gets the
            // engine passed in so it can build on it.
            systemWebView.setWebChromeClient(extendedFilePickerChromeClient);
        }
        
	}

	@Override
	public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Every permission result goes to the file-picker client, whatever the request code.
        extendedFilePickerChromeClient.onRequestPermissionResult(requestCode, permissions, grantResults);
    }
	
	@Override
	public boolean execute(String action, final CordovaArgs args, CallbackContext callbackContext) throws JSONException
	{
	    // Any other action returns false, which tells Cordova the action is unknown.
	    if(action.equals("sapauthenticator"))
	    {
	        final String targetAppPackageName = "com.sap.csi.authenticator";
            final String sapAuthenticatorUrl = args.getString(0);
            // Launching has to happen on the UI thread, so true is returned at once and the
            // callback context is not used to report how the launch went.
            cordova.getActivity().runOnUiThread(new Runnable() {
                
                @Override
                public void run() {
                    try {
                        clientLogger.logDebug("SAP Authenticator is being launched...");
                        PackageManager packageManager = AttachmentViewer.cordovaInterface.getActivity().getPackageManager();
                        Uri sapAuthenticatorUri = Uri.parse(sapAuthenticatorUrl);
                        Intent launchIntent = new Intent(Intent.ACTION_VIEW, sapAuthenticatorUri);
                        launchIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                        // Pinning the class name limits the intent to one activity in that
                        // package, so the query below finds a match only if that app is installed
                        // and its activity accepts this URL.
                        launchIntent.setClassName(targetAppPackageName, "com.sap.csi.authenticator.ui.CustomSchemeLauncherActivity");
                        List<ResolveInfo> activities = packageManager.queryIntentActivities(launchIntent, 0);
                        // An empty list means no installed activity can take the intent, and only
                        // the error is logged.
                        boolean isIntentOK = activities.size() > 0;
                        if(isIntentOK)
                        {
                            AttachmentViewer.cordovaInterface.getActivity().startActivity(launchIntent);
                        }
                        else
                        {
                            clientLogger.logError("Failed to start application because there is no application to match with intent.");
                        }
                    } catch (ActivityNotFoundException e) {
                        clientLogger.logError("Exception to launch sap authenticator: " + e.toString());
                    }
                }
            });
	        return true;
	    }
	    else
	    {
	        return false;
	    }
	}


	@Override
	public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
	{
		onDownloadStartHelper(url, userAgent, contentDisposition, mimetype, contentLength);
	}

	/**
	 * Tries up to three MIME types in turn: the reported one, one guessed from the
	 * content-disposition filename, then one guessed from the URL extension. Example: type
	 * "application/octet-stream" with disposition `attachment; filename="report.pdf"` fails the
	 * first check, because the generic type counts as unavailable. The quoted name "report.pdf"
	 * then maps to "application/pdf", which is checked again.
	 */
	private void onDownloadStartHelper(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
	{
		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);

		// Let CordovaResourceApi try to get mime type if we have no better idea (i.e. no mime type and not http/https url)
		if ((mimetype == null || mimetype.length() == 0) && !"http".equals(uri.getScheme()) && !"https".equals(uri.getScheme()))
		{
			mimetype = this.webView.getResourceApi().getMimeType(uri);
		}

		if (mimetype != null)
		{
			intent.setType(mimetype);
		}

		// The first check uses the reported type; a null type or the generic octet-stream type
		// counts as no viewer.
		boolean viewerIsAvailable = isIntentAvailable(AttachmentViewer.cordovaInterface.getActivity().getApplicationContext(), intent);
		// mimeTypeToUse is the type handed to the task and may be replaced by a guess, while
		// mimetype keeps the reported value for the dialog and log text.
		String mimeTypeToUse = mimetype;

		if (!viewerIsAvailable)
		{
			String filename = null;
			if (contentDisposition != null)
			{
				// attempt to retrieve the filename from the given content-disposition
				if (contentDisposition.indexOf("*=") > 0)
				{
					// Extended form, e.g. `filename*=UTF-8''report.pdf`: everything after the last
					// apostrophe is taken, giving "report.pdf". The "*=" must not be the first
					// character.
					filename = contentDisposition.substring(contentDisposition.lastIndexOf('\'') + 1);
				}
				else
				{
					int startPos = contentDisposition.indexOf('\"');
					int endPos = contentDisposition.lastIndexOf('\"');
					// Quoted form: the text between the first and last double quote, e.g.
					// `attachment; filename="a b.pdf"` gives "a b.pdf"; a header that starts with
					// the quote yields no name.
					if (startPos > 0 && endPos > 0 && endPos > startPos)
					{
						filename = contentDisposition.substring(startPos + 1, endPos);
					}
				}

				if (filename != null)
				{
					// Check if we have a viewer availalbe for filetype
					// We assume base path is path to local attachment directory
					String localFilename = AttachmentViewer.cordovaInterface.getActivity().getApplicationContext().getFilesDir() + "/attachments/" + filename;
					// This new intent drops the type set earlier. Its local path is used only for
					// the availability query below, not to open anything.
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse(localFilename));

					// If we fail to open the specified file type, try to guess the mime type from the filename,
					// and try to open the file with that mime type instead
					String guessedMimeType = guessMimeTypeFromFilename(filename);
					if (guessedMimeType != null)
					{
						clientLogger.logDebug(
								"Could not find a viewer for the given mime type (" + mimetype + "), attempting to find a viewer for a mimetype inferred from the filename (" + guessedMimeType + ")");
						intent.setType(guessedMimeType);
						mimeTypeToUse = guessedMimeType;
					}

					// If no type could be guessed, the intent has no type and this check returns
					// false.
					viewerIsAvailable = isIntentAvailable(AttachmentViewer.cordovaInterface.getActivity().getApplicationContext(), intent);
				}
			}

			// Try to guess the mime type from the url extension
			if (!viewerIsAvailable && url != null && url.length() > 0)
			{
				// The extension comes from the URL itself, e.g. ".../files/plan.pdf" gives "pdf".
				String extension = MimeTypeMap.getFileExtensionFromUrl(url);
				// This replaces any type found from the filename and is null when the extension is
				// unknown or empty.
				mimeTypeToUse = getMimeTypeFromExtension(extension);
				if (mimeTypeToUse != null)
				{
					intent.setType(mimeTypeToUse);
					viewerIsAvailable = isIntentAvailable(AttachmentViewer.cordovaInterface.getActivity().getApplicationContext(), intent);
				}
			}
		}

		// text/html goes ahead even without a viewer, because launchActivity can fall back to
		// opening the file with window.open and the "_system" target.
		if (viewerIsAvailable || (mimeTypeToUse != null && (mimeTypeToUse.equals("text/html"))))
		{
			new ViewAttachmentTask(mimeTypeToUse, webView).execute(url);
		}
		else
		{
			if (mimetype == null)
			{
				// An empty string keeps the dialog and log from showing the text "null".
				mimetype = "";
			}
			showNoViewerDialog(mimetype);
			clientLogger.logError("No viewer found for file type " + mimetype);

		}

	}

	/**
	 * Returns null for a null or empty extension. Lower-casing with Locale.ROOT makes "PDF" and
	 * "pdf" map alike, whatever the device locale.
	 */
	private String getMimeTypeFromExtension(String extension)
	{
		String mimeTypeToUse = null;

		if (extension != null && extension.length() > 0)
		{
			// Map common extensions directly before using the android API.
			switch (extension.toLowerCase(Locale.ROOT))
			{
				case "pdf":
					mimeTypeToUse = "application/pdf";
					break;
				case "xlsx":
					mimeTypeToUse = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
					break;
				case "docx":
					mimeTypeToUse = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
					break;
				case "pptx":
					mimeTypeToUse = "application/vnd.openxmlformats-officedocument.presentationml.presentation";
					break;
				case "doc":
					mimeTypeToUse = "application/msword";
					break;
				case "xls":
					mimeTypeToUse = "application/vnd.ms-excel";
					break;
				case "ppt":
					mimeTypeToUse = "application/vnd.ms-powerpoint";
					break;
				case "msg":
					mimeTypeToUse = "application/vnd.ms-outlook";
					break;
				case "html":
					mimeTypeToUse = "text/html";
					break;
                case "mp4":
                    mimeTypeToUse = "video/mp4";
                    break;
                case "jpeg":
                case "jpg":
                case "jpe":
                    mimeTypeToUse = "image/jpeg";
                    break;
                case "png":
                    mimeTypeToUse = "image/png";
                    break;
                case "tif":
                case "tiff":
                    mimeTypeToUse = "image/tiff";
                    break;
                case "gif":
                    mimeTypeToUse = "image/gif";
                    break;
				default:
					// For any other file type, use built in mimetype map to get the MIME-type
					// This may not return a MIME-type, if we can't resolve it here
					MimeTypeMap theResolver = MimeTypeMap.getSingleton();
					// The fallback gets the extension as given, not lower-cased, and may return
					// null.
					mimeTypeToUse = theResolver.getMimeTypeFromExtension(extension);
					break;
			}
		}

		return mimeTypeToUse;
	}

	/**
	 * Determines from the filename extension which mimetype the attachment
	 * might have.
	 *
	 * @param filename String of filename. Required, cannot be null.
	 *
	 * @return          Returns the mimetype that should be used based on the
	 *                  filename or null if no mimetype can be determined from the
	 *                  extension alone.
	 */
	private String guessMimeTypeFromFilename(String filename)
	{
		MimeTypeMap theResolver = MimeTypeMap.getSingleton();
		// The filename is parsed as if it were a URL, so the same extension rules apply as for the
		// download URL.
		String extension = theResolver.getFileExtensionFromUrl(filename);
		return getMimeTypeFromExtension(extension);
	}

	/**
	 * Returns true if the provided <code>Intent</code> is supported by the current OS,
	 * i.e. other installed apps.
	 *
	 * @param ctx    Application Context, must be set.
	 * @param intent Intent to check against. intent.getType() is used for checking support
	 *
	 * @return true if the <code>Intent</code> is supported, false otherwise
	 */
	static boolean isIntentAvailable(Context ctx, Intent intent)
	{
		// No type, or the generic binary type, counts as unsupported without asking the package
		// manager.
		if (intent.getType() == null || intent.getType().equals(GENERIC_MIMETYPE))
		{
			return false;
		}
		else
		{
			PackageManager mgr = ctx.getPackageManager();
			// MATCH_DEFAULT_ONLY keeps only activities that accept the default category, which an
			// implicit startActivity call needs.
			List<ResolveInfo> list = mgr.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            return list.size() > 0;
		}
	}

	/**
	 * doInBackground runs on a worker thread and copies urls[0], the only URL used, into a new
	 * local file. onPostExecute runs on the UI thread and opens the result or shows the no-viewer
	 * dialog.
	 */
	class ViewAttachmentTask extends AsyncTask<String, String, File>
	{
		private File _baseDir;
		private String _mimeType;
		private CordovaWebView _webView;

		public ViewAttachmentTask(String mimeType, CordovaWebView webView)
		{
			this._mimeType = mimeType;
			this._webView = webView;
			_baseDir = new File(cordovaInterface.getActivity().getApplicationContext().getFilesDir(), "attachments");
			// mkdir returns false when the folder already exists, so isDirectory tells that case
			// apart from a real failure.
			if (!_baseDir.mkdir() && !_baseDir.isDirectory())
			{
				clientLogger.logError("Could not create base directory for AttachmentViewer.");
			}
		}

		/**
		 * Only these eight types get an extension; others such as "image/png" or "video/mp4" give
		 * "", so the file is named by the timestamp alone.
		 */
		private String getExtension(String mimeType)
		{
			if (mimeType.equalsIgnoreCase("application/pdf"))            return ".pdf";
			if (mimeType.equalsIgnoreCase("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"))  return ".xlsx";
			if (mimeType.equalsIgnoreCase("application/vnd.openxmlformats-officedocument.wordprocessingml.document"))  return ".docx";
			if (mimeType.equalsIgnoreCase("application/vnd.openxmlformats-officedocument.presentationml.presentation"))  return ".pptx";
			if (mimeType.equalsIgnoreCase("application/msword"))  return ".doc";
			if (mimeType.equalsIgnoreCase("application/vnd.ms-excel"))  return ".xls";
			if (mimeType.equalsIgnoreCase("application/vnd.ms-powerpoint"))  return ".ppt";
			if (mimeType.equalsIgnoreCase("text/html"))  return ".html";

			return "";
		}

		@Override
		protected File doInBackground(String... urls)
		{
			File destFile = null;
			try
			{
				// The nanoTime name keeps each download in its own file, e.g. "123456789012.pdf";
				// the file exists empty before any data arrives.
				destFile = new File(_baseDir, String.valueOf(System.nanoTime()) + getExtension(_mimeType));
				destFile.createNewFile();
				final File finalDestFile = destFile;

				Uri uri = Uri.parse(urls[0]);
				int uriType = CordovaResourceApi.getUriType(uri);

				// Only http and https URLs use the HTTP conversation; every other scheme is read
				// through the Cordova resource API.
				if (uriType == CordovaResourceApi.URI_TYPE_HTTP || uriType == CordovaResourceApi.URI_TYPE_HTTPS)
				{
					// http(s) downloads go through the SMP conversation manager
					HttpConversationManager conversationManager = new HttpConversationManager(AttachmentViewer.cordovaInterface.getActivity().getApplicationContext());
					conversationManager.setExecutor(SynchronousExecutor.inst);

					// Configure the conversation manager with the plugin's configurator
					IManagerConfigurator configurator = getConversationManagerConfigurator();
					// The configurator from getConversationManagerConfigurator is applied before
					// the conversation is created.
					configurator.configure(conversationManager);

					final IHttpConversation conversation = conversationManager.create(new URL(uri.toString()));

					conversation.setMethod(HttpMethod.GET);

					conversation.setResponseListener(new IResponseListener()
					{

						@Override
						public void onResponseReceived(IReceiveEvent event) throws IOException
						{
							// Any status other than 200, including other 2xx codes, is treated as
							// a failure, and nothing is written into the empty file.
							if (event.getResponseStatusCode() != HttpURLConnection.HTTP_OK)
							{
								throw new IOException("Download failed with status " + event.getResponseStatusCode());
							}
							FileOutputStream fos = new FileOutputStream(finalDestFile);
							try
							{
								InputStream stream = event.getStream();
								int BUFFER_SIZE = 8192;
								byte[] buffer = new byte[BUFFER_SIZE];
								for (; ; )
								{
									// Copies 8192 bytes at a time until read returns -1 at end of
									// stream, or returns 0.
									int bytesRead = stream.read(buffer, 0, BUFFER_SIZE);
									if (bytesRead <= 0)
									{
										break;
									}
									fos.write(buffer, 0, bytesRead);
								}
							}
							finally
							{
								if (fos != null)
								{
									fos.close();
								}
							}
						}

					});
					conversation.start();

				}
				else
				{
					// Covers file, content, asset and other non-http URIs that the Cordova
					// resource API can open.
					CordovaResourceApi.OpenForReadResult input = _webView.getResourceApi().openForRead(uri);
					FileOutputStream fos = new FileOutputStream(destFile);
					_webView.getResourceApi().copyResource(input, fos);
				}

				// A path is recorded only after the copy succeeded; a failed copy is deleted at
				// once in the catch below.
				synchronized (AttachmentViewer.class)
				{
					addFileToDeleteList(destFile);
				}
			}
			catch (IOException e)
			{
				// Removes the partly written or empty file so a failed download leaves nothing
				// behind.
				destFile.delete();
				clientLogger.logError("Error downloading file: (" + urls[0] + ") due to :" + e.toString());
				return null;
			}

			return destFile;
		}

		/**
		 * Appends one absolute path per line in MODE_APPEND; deleteFiles later splits the list on
		 * "\n".
		 */
		private void addFileToDeleteList(File destFile)
		{
			FileOutputStream deleteListFile = null;
			try
			{
				deleteListFile = AttachmentViewer.cordovaInterface.getActivity().openFileOutput(DELETE_LIST_FILE, Context.MODE_APPEND);
				deleteListFile.write((destFile.getAbsolutePath() + "\n").getBytes(Charset.defaultCharset()));
			}
			catch (FileNotFoundException e)
			{
				clientLogger.logError("FileNotFoundException while adding file to delete list: " + e.getLocalizedMessage());
				logStackTrace(clientLogger, e);
			}
			catch (IOException e)
			{
				clientLogger.logError("IOException while adding file to delete list: " + e.getLocalizedMessage());
				logStackTrace(clientLogger, e);
			}
			finally
			{
				if (deleteListFile != null)
				{
					try
					{
						deleteListFile.close();
					}
					catch (IOException e)
					{
						clientLogger.logError("IOException while closing delete list file: " + e.getLocalizedMessage());
						logStackTrace(clientLogger, e);
					}
				}
			}
		}

		/**
		 * The file URI is replaced by a content URI from the file provider with authority
		 * packageName + ".KapselAttachmentViewer". The read-permission flag lets the viewer app
		 * open it without access to private storage.
		 */
		private void launchActivity(File destFile)
		{
			Intent theIntent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(destFile));
			if (_mimeType != null)
			{
				Context context = cordovaInterface.getActivity().getApplicationContext();
				Uri contentUri = FileProviderWithWorkaround.getUriForFile(context, context.getPackageName() + ".KapselAttachmentViewer", destFile);
				theIntent.setDataAndType(contentUri, _mimeType);
			}
            theIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			try
			{
				cordovaInterface.getActivity().startActivity(theIntent);
			}
			catch (ActivityNotFoundException ex)
			{
				// no activity could handle the intent after all
				if (_mimeType.equals("text/html"))
				{
					// For HTML with no matching activity, the file is handed to JavaScript's
					// window.open with the "_system" target.
					_webView.loadUrl("javascript:window.open('" + Uri.fromFile(destFile).toString() + "','_system')");
				}
				else
				{
                    showNoViewerDialog(_mimeType);
					clientLogger.logError("No viewer found for file type " + _mimeType);
				}
			}
		}

		@Override
		protected void onPostExecute(final File result)
		{
			// result is null when the download failed; the exists check also covers a file removed
			// in the meantime.
			if (result != null && result.exists())
			{
				launchActivity(result);
			}
			else
			{
                // A failed download shows the same no-viewer dialog, with the MIME type that was
                // being tried.
                showNoViewerDialog(_mimeType);
			}
		}
	}

    /**
     * Builds an alert on the current activity, so callers must be on the UI thread. The resource
     * string is used as a format with the MIME type as its one argument.
     */
    static void showNoViewerDialog(String mimetype) {
        AlertDialog.Builder builder = new AlertDialog.Builder(cordovaInterface.getActivity());
        builder.setTitle(cordovaInterface.getActivity().getString(R.string.no_viewer_title));
        String message = cordovaInterface.getActivity().getString(R.string.no_viewer_message);
        builder.setMessage(String.format(message, mimetype));
        // Not cancelable, so only the OK button closes the dialog.
        builder.setCancelable(false);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.cancel();
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();

    }

	// Clean up attachment files left over from earlier views
	@Override
	public void onResume(boolean multitasking)
	{
		// Unlike the start-up cleanup, this runs on the calling thread, and it deletes files a
		// viewer app was just showing once the user comes back.
		deleteFiles();
	}


	/**
	 * Private app file listing one absolute attachment path per line.
	 */
	private static final String DELETE_LIST_FILE = "ATTACHMENT_VIEWER_DELETE_LIST";

	// Synchronized with addFileToDeleteList, so no path appended meanwhile is lost by the rewrite.
	private static synchronized void deleteFiles()
	{
		FileInputStream deleteListFileInput = null;
		FileOutputStream deleteListFileOutput = null;
		try
		{
			// If no list exists, this throws FileNotFoundException, which is caught below, and
			// nothing else happens.
			deleteListFileInput = cordovaInterface.getActivity().openFileInput(DELETE_LIST_FILE);
			// the delete list is read whole, however long it has grown
			ByteArrayOutputStream listBytes = new ByteArrayOutputStream();
			// The 64000-byte buffer only bounds each read; the loop gathers the whole file.
			byte[] buffer = new byte[64000];
			int count;
			while ((count = deleteListFileInput.read(buffer)) != -1)
			{
				listBytes.write(buffer, 0, count);
			}
			int numRead = listBytes.size();
			if (numRead > 0)
			{
				String files = new String(listBytes.toByteArray(), Charset.defaultCharset());
				// split drops trailing empty strings, so "/a/1.pdf\n/a/2.pdf\n" gives two paths,
				// not three.
				String[] fileList = files.split("\n");
				clientLogger.logDebug("There are " + fileList.length + " files to delete.");
				List<String> notDeletedFiles = new LinkedList<String>();
				for (int i = 0; i < fileList.length; i++)
				{
					File file = new File(fileList[i]);
					// A path counts as handled when it is deleted or is no longer a regular file,
					// so only files that still exist are kept for later.
					if (!file.delete() && file.isFile())
					{
						clientLogger.logDebug("failed to delete attachment file " + file.getAbsolutePath());
						notDeletedFiles.add(file.getAbsolutePath());
					}
				}

				if (notDeletedFiles.size() > 0)
				{
					Iterator<String> notDeletedFilesIterator = notDeletedFiles.iterator();
					StringBuilder notDeletedFilesBuilder = new StringBuilder();
					while (notDeletedFilesIterator.hasNext())
					{
						String file = notDeletedFilesIterator.next();
						notDeletedFilesBuilder.append(file).append("\n");
					}
					String notDeletedFileString = notDeletedFilesBuilder.toString();
					// MODE_PRIVATE overwrites the list, so only the paths that could not be
					// deleted remain for the next run.
					deleteListFileOutput = cordovaInterface.getActivity().openFileOutput(DELETE_LIST_FILE, Context.MODE_PRIVATE);
					deleteListFileOutput.write(notDeletedFileString.getBytes(Charset.defaultCharset()));
				}
				else
				{
					// When every entry was handled, the list file is removed entirely.
					cordovaInterface.getActivity().deleteFile(DELETE_LIST_FILE);
				}
			}
		}
		catch (FileNotFoundException e)
		{
			// This exception is expected in the event there are no files to delete, so can safely be ignored.
			clientLogger.logDebug("FileNotFoundException while reading delete list file, must be no files to delete.");
		}
		catch (IOException e)
		{
			clientLogger.logError("IOException while reading delete list file: " + e.getLocalizedMessage());
			logStackTrace(clientLogger, e);
		}
		finally
		{
			if (deleteListFileInput != null)
			{
				try
				{
					deleteListFileInput.close();
				}
				catch (IOException e)
				{
					clientLogger.logError("IOException while closing delete list file: " + e.getLocalizedMessage());
					logStackTrace(clientLogger, e);
				}
			}

			if (deleteListFileOutput != null)
			{
				try
				{
					deleteListFileOutput.close();
				}
				catch (IOException e)
				{
					clientLogger.logError("IOException while closing delete list file: " + e.getLocalizedMessage());
					logStackTrace(clientLogger, e);
				}
			}
		}
	}

	/** The conversation manager set-up that the other plugins use: AuthProxy's sign-in flows and client certificate. */
	IManagerConfigurator getConversationManagerConfigurator()
	{
		// A new configurator is built from the application context on each call, once per http(s)
		// download.
		return new AuthProxyManagerConfigurator(cordova.getActivity().getApplicationContext());
	}
}
