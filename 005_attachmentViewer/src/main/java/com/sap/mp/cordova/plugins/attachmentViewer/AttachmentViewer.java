/*
 * Shows attachments that the web view downloads by handing them to another installed app, and
 * launches an external app for one plugin action. For a download, onDownloadStart picks a mime
 * type and checks that some activity can view it. If none can, it retries with a type guessed from
 * the file name in the content disposition. ViewAttachmentTask then copies the content into the
 * attachments folder on a background thread and opens it on the UI thread. Every copied file's
 * path is appended to a private delete list, which deleteFiles works through on initialization and
 * on each resume. Both steps lock the class, so they never interleave.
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

import com.sap.mp.cordova.plugins.core.SMPBasePlugin;
import com.sap.smp.client.supportability.ClientLogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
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
import org.json.JSONException;

/**
 * Displays downloaded attachments with an installed viewer app.
 *
 * Attachments are copied into the "attachments" subfolder of the app's files folder and
 * recorded in a delete list, which is processed on initialization and on resume.
 */
public class AttachmentViewer extends SMPBasePlugin implements DownloadListener {

    /**
     * Shared by the instance and the static nested task; it stays null until initialize has run,
     * so nothing here may log before that.
     */
    static ClientLogger clientLogger = null;

    private static final String ATTACHMENT_VIEWER_TAG = "SMP_ATTACHMENT_VIEWER";

    private static final String DELETE_LIST_FILE = "ATTACHMENT_VIEWER_DELETE_LIST";

    /**
     * Set in initialize. The static task, dialog and deleteFiles reach the activity only through
     * this field, so they all need initialize to have run first.
     */
    static CordovaInterface cordovaInterface = null;

	/**
	 * Remembers the Cordova interface and deletes leftover attachment files in the background.
	 *
	 * @see org.apache.cordova.CordovaPlugin#initialize(CordovaInterface, CordovaWebView)
	 */
	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
		clientLogger = super.getLogger(ATTACHMENT_VIEWER_TAG);
        cordovaInterface = cordova;
        // Leftovers from earlier sessions are cleared off the calling thread. deleteFiles locks
        // the class, so this cannot overlap an append to the delete list.
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                deleteFiles();
            }
        });
	}

    /**
     * Handles the "sapauthenticator" action by launching the SAP Authenticator app.
     *
     * @param   action the action to run
     * @param   args the action arguments; the first one is the URL to open
     * @param   callbackContext the callback context
     * @return  true if the action is known, false otherwise
     */
    @Override
    public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) throws JSONException {
    	// Only this action is handled. It returns true at once, while the launch itself happens
    	// later on the UI thread; any other action returns false.
    	if (action.equals("sapauthenticator")) {
            final String targetAppPackageName = "com.sap.csi.authenticator";
            final String sapAuthenticatorUrl = args.getString(0);
            cordova.getActivity().runOnUiThread(new Runnable() {
    			@Override
    			public void run() {
    		        try {
                        clientLogger.logDebug("SAP Authenticator is being launched...");
	                    PackageManager packageManager = cordovaInterface.getActivity().getPackageManager();
	                    Uri sapAuthenticatorUri = Uri.parse(sapAuthenticatorUrl);

	                    Intent launchIntent = new Intent(Intent.ACTION_VIEW, sapAuthenticatorUri);
	                    launchIntent.addCategory(Intent.CATEGORY_BROWSABLE);
	                    // Pinning the class name makes the intent explicit, so only that one
	                    // activity in the fixed target package can receive the URL.
	                    launchIntent.setClassName(targetAppPackageName, targetAppPackageName + ".ui.CustomSchemeLauncherActivity");

	                    // Resolving first means a missing target app is logged instead of
	                    // surfacing as an exception from startActivity.
	                    List<ResolveInfo> activities = packageManager.queryIntentActivities(launchIntent, 0);
	                    boolean isIntentOK = activities.size() > 0;

	                    if (isIntentOK) {
	                    	cordovaInterface.getActivity().startActivity(launchIntent);
	                    } else {
	                        clientLogger.logError("Failed to start application because there is no application to match with intent.");
	                    }
	                } catch (ActivityNotFoundException e) {
	                    clientLogger.logError("Exception to launch sap authenticator: " + e.toString());
	                }
    			}
    		});
            return true;
    	} else {
    		return false;
    	}
    }

	/**
	 * Copies one attachment URL into a new file in the background, records it for later deletion,
	 * then opens it on the UI thread or shows the no-viewer dialog.
	 */
	static class ViewAttachmentTask extends AsyncTask<String, String, File> {

		private File _baseDir;
		private String _mimeType;
		private CordovaWebView _webView;

		public ViewAttachmentTask(String mimeTypeIn, CordovaWebView webViewIn) {
			this._mimeType = mimeTypeIn;
			_webView = webViewIn;
            // The folder is created lazily. mkdir returns false when the folder already exists, so
            // an error is logged only if it is still not a directory afterwards.
            _baseDir = new File(cordovaInterface.getActivity().getApplicationContext().getFilesDir(), "attachments");
			if (!_baseDir.mkdir() && !_baseDir.isDirectory()) {
                clientLogger.logError("Could not create base directory for AttachmentViewer.");
			}
		}

		/**
		 * Maps a mime type to a file suffix, ignoring case: "APPLICATION/PDF" gives ".pdf". An
		 * unknown type gives "", so the file name is just the timestamp digits.
		 */
		private String getExtension(String mimeTypeIn) {
			if (mimeTypeIn.equalsIgnoreCase("application/pdf")) {
				return ".pdf";
			} else if (mimeTypeIn.equalsIgnoreCase("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")) {
				return ".xlsx";
			} else if (mimeTypeIn.equalsIgnoreCase("application/vnd.openxmlformats-officedocument.wordprocessingml.document")) {
				return ".docx";
			} else if (mimeTypeIn.equalsIgnoreCase("application/vnd.openxmlformats-officedocument.presentationml.presentation")) {
				return ".pptx";
			} else if (mimeTypeIn.equalsIgnoreCase("application/msword")) {
				return ".doc";
			} else if (mimeTypeIn.equalsIgnoreCase("application/vnd.ms-excel")) {
				return ".xls";
			} else if (mimeTypeIn.equalsIgnoreCase("application/vnd.ms-powerpoint")) {
				return ".ppt";
			} else if (mimeTypeIn.equalsIgnoreCase("text/html")) {
				return ".html";
			} else {
				return "";
			}
		}

		@Override
		protected File doInBackground(String... urls) {
			File result = null;
			try {
				// The nanosecond clock value becomes the file name, giving each download its own
				// name in the shared folder, e.g. "123456789.docx".
				result = new File(_baseDir, String.valueOf(System.nanoTime())  + getExtension(_mimeType));
				result.createNewFile();
				Uri uri = Uri.parse(urls[0]);
				CordovaResourceApi.OpenForReadResult input = _webView.getResourceApi().openForRead(uri);
				FileOutputStream fos = new FileOutputStream(result);
				// Streams the content from any URI the Cordova resource API can open into the new
				// file.
				_webView.getResourceApi().copyResource(input, fos);
                // Locks the same class monitor that deleteFiles holds, so a path appended here
                // can't be lost while the list is being rewritten.
                synchronized (AttachmentViewer.class) {
                    addFileToDeleteList(result);
                }
                return result;
			} catch (IOException e) {
                // The partly written file is removed, and null signals failure to onPostExecute,
                // which then shows the dialog.
                result.delete();
                clientLogger.logError("Error downloading file: (" + urls[0] + ") due to :" + e.toString());
                return null;
			}
		}

        /**
         * Appends the absolute path plus a newline to the private delete-list file. deleteFiles
         * splits on that newline and decodes with the same default charset.
         */
        private void addFileToDeleteList(File downloadedFile) {
            FileOutputStream deleteListFile = null;
            try {
                deleteListFile = cordovaInterface.getActivity().openFileOutput(DELETE_LIST_FILE, Context.MODE_APPEND);
                deleteListFile.write((downloadedFile.getAbsolutePath() + "\n").getBytes(Charset.defaultCharset()));
            } catch (FileNotFoundException e) {
                clientLogger.logError("FileNotFoundException while adding file to delete list: " + e.getLocalizedMessage());
                logStackTrace(clientLogger, e);
            } catch (IOException e) {
                clientLogger.logError("IOException while adding file to delete list: " + e.getLocalizedMessage());
                logStackTrace(clientLogger, e);
            } finally {
                if (deleteListFile != null) {
                    try {
                        deleteListFile.close();
                    } catch (IOException e) {
                        clientLogger.logError("IOException while closing delete list file: " + e.getLocalizedMessage());
                        logStackTrace(clientLogger, e);
                    }
                }
            }
        }

        private void launchActivity(File downloadedFile) {
            // A plain file URI is the default. When a mime type is known it is replaced by a
            // content URI from the file provider, whose authority is the app package name plus a
            // fixed suffix.
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.fromFile(downloadedFile));
            if (_mimeType != null) {
                Context ctx = cordovaInterface.getActivity().getApplicationContext();
                Uri contentUri = FileProviderWithWorkaround.getUriForFile(ctx, ctx.getPackageName() + ".KapselAttachmentViewer", downloadedFile);
                i.setDataAndType(contentUri, _mimeType);
            }
            // Lets the receiving viewer read the content URI without its own access to the app's
            // private files.
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                cordovaInterface.getActivity().startActivity(i);
            } catch (ActivityNotFoundException ex) {
                // With no viewer for HTML, the saved file is opened through window.open with the
                // _system target instead of the dialog.
                if (_mimeType.equals("text/html")) {
                    _webView.loadUrl("javascript:window.open('" + Uri.fromFile(downloadedFile).toString() + "','_system')");
                } else {
                    showNoViewerDialog(_mimeType);
                    clientLogger.logError("No viewer found for file type " + _mimeType);
                }
            }
        }

		/**
		 * Runs on the UI thread after doInBackground. A null result or a file that has since
		 * disappeared both count as a failed download.
		 */
		@Override
		protected void onPostExecute(File result) {
			// Check if the download failed
			if (result == null || !result.exists()) {
				showNoViewerDialog(_mimeType);
			} else {
                launchActivity(result);
			}
		}
	}

    /**
     * Opens an AlertDialog message to the user
     */
    static void showNoViewerDialog(String mimetype) {
        // Must run where the activity can show a dialog. It is not cancelable, so the user has to
        // press OK to close it.
        AlertDialog.Builder builder = new AlertDialog.Builder(cordovaInterface.getActivity());
        builder.setTitle("No Viewer");
        builder.setMessage("This file cannot be displayed.\nPlease install an Android App that can display this file type\n(" + mimetype + ")");
        builder.setCancelable(false);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    // Generic mime type for which no viewer lookup is attempted
    private static final String GENERIC_MIMETYPE = "application/octet-stream";

	/*
	 * Looks for a viewer for the downloaded content; if none is found for the given mime type,
	 * a mime type inferred from the file name in the content disposition is tried.
	 */
	@Override
	public void onDownloadStart(String url, String userAgent,
			String contentDisposition, String mimetype, long contentLength) {

		// Called by the web view for each download. Control goes through one or two viewer checks
		// and ends in either a ViewAttachmentTask or the dialog.
		Uri uri = Uri.parse(url);
        Intent i = new Intent(Intent.ACTION_VIEW, uri);
        // The resource API is asked for a type only for non-web schemes such as file or content
        // URIs, and only when the server gave no type.
        if (((mimetype == null) || (mimetype.length() == 0))
                && (!"http".equals(uri.getScheme()) && !"https".equals(uri.getScheme()))) {
			mimetype = webView.getResourceApi().getMimeType(uri);
        }
        if (mimetype != null) {
            i.setType(mimetype);
        }
		// This returns false for a null or generic octet-stream type, so either of those forces
		// the content-disposition fallback below.
		boolean isViewerAvailable = isIntentAvailable(cordovaInterface.getActivity()
				.getApplicationContext(), i);

        String effectiveMimeType = mimetype;
	    // Example: with type application/octet-stream and disposition attachment;
	    // filename="Report.PDF", the search runs on a lowercased copy but the substring is cut
	    // from the original, giving "Report.PDF".
	    if (!isViewerAvailable && (contentDisposition != null)) {
			// try the local attachment path built from the file name in the content disposition
            int beginIndexOfFileName = contentDisposition.toLowerCase(Locale.getDefault()).indexOf("filename=\"");
            if (beginIndexOfFileName >= 0) {
                beginIndexOfFileName += "filename=\"".length();
                int endIndexOfFileName = contentDisposition.toLowerCase(Locale.getDefault()).indexOf("\"", beginIndexOfFileName);
                if (endIndexOfFileName >= 0) {
                    String filename = contentDisposition.substring(beginIndexOfFileName, contentDisposition.toLowerCase(Locale.getDefault()).indexOf("\"", beginIndexOfFileName)); //$NON-NLS-1$
                    String localFilename = cordovaInterface.getActivity().getApplicationContext().getFilesDir() + "/attachments/" + filename;
                    // Only the inferred type affects the second check. The path names a local
                    // attachment location, not the saved file, whose name comes from the
                    // timestamp.
                    i = new Intent(Intent.ACTION_VIEW, Uri.parse(localFilename));

                    // Conversion of filename -> mime type
                    String mimeTypeFromFileName = guessMimeTypeFromFilename(filename);
                    if (mimeTypeFromFileName != null) {
                        clientLogger.logDebug("Could not find a viewer for the given mime type (" + mimetype + "), attempting to find a viewer for a mimetype inferred from the filename (" + mimeTypeFromFileName + ")");
                        i.setType(mimeTypeFromFileName);
                        // The inferred type is what the task later uses for the file suffix and
                        // the content URI. The dialog below still reports the original type.
                        effectiveMimeType = mimeTypeFromFileName;
                    }

                    isViewerAvailable = isIntentAvailable(
                            cordovaInterface.getActivity().getApplicationContext(), i);
                }
            }
        }

		// HTML is downloaded even with no viewer, because launchActivity can fall back to opening
		// it in the system browser.
		if (isViewerAvailable || (effectiveMimeType != null && effectiveMimeType.equals("text/html"))) {
			new ViewAttachmentTask(effectiveMimeType, webView).execute(url);
		} else {
			showNoViewerDialog(mimetype);
            clientLogger.logError("No viewer found for file type " + mimetype);
		}
	}

    /**
     * Uses the text after the last dot, so "a.b.docx" matches ".docx" and a name with no dot gives
     * null. Matching ignores case.
     */
    private String guessMimeTypeFromFilename(String filename) {
        String mimeTypeFromFileName;
        int indexOfExtension = filename.lastIndexOf(".");
        if (indexOfExtension < 0) {
            return null;
        }
        String extension = filename.substring(indexOfExtension);
        if (extension.equalsIgnoreCase(".pdf")) {
            mimeTypeFromFileName = "application/pdf";
        } else if (extension.equalsIgnoreCase(".xlsx")) {
            mimeTypeFromFileName = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
        } else if (extension.equalsIgnoreCase(".docx")) {
            mimeTypeFromFileName = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
        } else if (extension.equalsIgnoreCase(".pptx")) {
            mimeTypeFromFileName = "application/vnd.openxmlformats-officedocument.presentationml.presentation";
        } else if (extension.equalsIgnoreCase(".doc")) {
            mimeTypeFromFileName = "application/msword";
        } else if (extension.equalsIgnoreCase(".xls")) {
            mimeTypeFromFileName = "application/vnd.ms-excel";
        } else if (extension.equalsIgnoreCase(".ppt")) {
            mimeTypeFromFileName = "application/vnd.ms-powerpoint";
        } else if (extension.equalsIgnoreCase(".html")) {
            mimeTypeFromFileName = "text/html";
        } else if (extension.equalsIgnoreCase(".mp4")) {
            // getExtension has no entry for this type, so an mp4 is saved without a suffix.
            mimeTypeFromFileName = "video/mp4";
        } else {
            mimeTypeFromFileName = null;
        }
        return mimeTypeFromFileName;
    }

    static boolean isIntentAvailable(Context ctx, Intent intent) {
		if (intent.getType() == null || intent.getType().equals(GENERIC_MIMETYPE)) {
				return false;
		}

		final PackageManager mgr = ctx.getPackageManager();
		// MATCH_DEFAULT_ONLY keeps only activities that accept implicit intents, which is how
		// ACTION_VIEW with a type is delivered.
		List<ResolveInfo> list = mgr.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		return list.size() > 0;
	}

    @Override
    public void onResume(boolean multitasking) {
        // Runs on the caller's thread, unlike the thread-pool run at initialize.
        deleteFiles();
    }

    // Synchronized with addFileToDeleteList, so no path appended meanwhile is lost by the rewrite.
    private static synchronized void deleteFiles() {
        FileInputStream deleteListFileInput = null;
        FileOutputStream deleteListFileOutput = null;
        try {
            deleteListFileInput = cordovaInterface.getActivity().openFileInput(DELETE_LIST_FILE);
            // The list is read whole, however long it has grown.
            ByteArrayOutputStream listBytes = new ByteArrayOutputStream();
            // The list is read in 64,000-byte chunks into a growing buffer.
            byte[] buffer = new byte[32000*2];
            int count;
            while ((count = deleteListFileInput.read(buffer)) != -1) {
                listBytes.write(buffer, 0, count);
            }
            int numRead = listBytes.size();
            // An empty list file is left in place and nothing is deleted.
            if (numRead > 0) {
                // split drops trailing empty strings, so "a\nb\n" yields two entries. Example: if
                // "a" is deleted and "b" fails while still being a file, the list is rewritten as
                // "b\n".
                String[] files = new String(listBytes.toByteArray(), Charset.defaultCharset()).split("\n");
                clientLogger.logDebug("There are " + files.length + " files to delete.");
                List<String> filesToSave = new LinkedList<String>();
                for (int i=0; i<files.length; i++) {
                    File f = new File(files[i]);
                    if (!f.delete()) {
                        // A path that failed to delete but is no longer a regular file, whether
                        // gone or a directory, is dropped from the list rather than retried.
                        if (f.isFile()) {
                            clientLogger.logDebug("failed to delete attachment file " + f.getAbsolutePath());
                            filesToSave.add(f.getAbsolutePath());
                        }
                    }
                }
                if (filesToSave.size() > 0) {
                    Iterator<String> iter = filesToSave.iterator();
                    StringBuilder sb = new StringBuilder();
                    String s;
                    while (iter.hasNext()) {
                        sb.append(iter.next() + "\n");
                    }
                    s = sb.toString();
                    // MODE_PRIVATE truncates the list, so it is rewritten to hold just the entries
                    // that survived.
                    deleteListFileOutput = cordovaInterface.getActivity().openFileOutput(DELETE_LIST_FILE, Context.MODE_PRIVATE);
                    deleteListFileOutput.write(s.getBytes(Charset.defaultCharset()));
                } else {
                    // When every entry has been handled, the list file itself is removed, so the
                    // next run ends early in the FileNotFoundException branch.
                    cordovaInterface.getActivity().deleteFile(DELETE_LIST_FILE);
                }
            }
        } catch (FileNotFoundException e) {
            // A missing list just means nothing was ever recorded or the list was already cleared,
            // so this is only logged at debug level.
            clientLogger.logDebug("FileNotFoundException while reading delete list file, must be no files to delete.");
        } catch (IOException e) {
            clientLogger.logError("IOException while reading delete list file: " + e.getLocalizedMessage());
            logStackTrace(clientLogger, e);
        } finally {
            if (deleteListFileInput != null) {
                try {
                    deleteListFileInput.close();
                } catch (IOException e) {
                    clientLogger.logError("IOException while closing delete list file: " + e.getLocalizedMessage());
                    logStackTrace(clientLogger, e);
                }
            }
            if (deleteListFileOutput != null) {
                try {
                    deleteListFileOutput.close();
                } catch (IOException e) {
                    clientLogger.logError("IOException while closing delete list file: " + e.getLocalizedMessage());
                    logStackTrace(clientLogger, e);
                }
            }
        }
    }

}
