/*
 * Copies a resource into a local file from one of two sources: a bundled Android asset when the
 * URL carries the asset prefix, or an HTTP GET sent through the auth proxy connection otherwise.
 * Both paths stream bytes in chunks into a FileOutputStream on the destination. On an I/O failure
 * they delete the partial file and rethrow. In finally they release streams through the two
 * closeStream overloads, which log problems instead of throwing. The asset path needs
 * AttachmentViewer.cordovaInterface to be set before the call.
 */
package com.sap.mp.cordova.plugins.attachmentViewer;

import com.sap.mp.cordova.plugins.authProxy.AuthProxyException;
import com.sap.mp.cordova.plugins.authProxy.HttpsConnection;
import com.sap.mp.cordova.plugins.authProxy.RequestInfo;
import com.sap.mp.cordova.plugins.authProxy.RequestResponse;
import com.sap.mp.cordova.plugins.core.SMPBasePlugin;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.util.Locale;

/**
 * The helper class to download file
 *
 */
public class DownloadHelper {
    /**
     * Downloads the file at the given url (or copies it from the app assets) into the given file.
     * Throws an IOException on failing to download the file
     *
     * @param aUrl       :download url of file
     * @param origFile   :file object representing the destination file
     * @param aSupportId :not used
     * @throws java.net.MalformedURLException
     * @throws java.io.IOException
     */
    static void downloadFile(String aUrl, File origFile, String aSupportId)
            throws MalformedURLException, IOException {
        if (aUrl.toLowerCase(Locale.getDefault())
                .startsWith(
                        "file:///android_asset/")) {
            String assetsFilePath = aUrl.substring("file:///android_asset/".length());
            InputStream inputStream = null;
            FileOutputStream outputStream = null;
            try {
                int count;
                inputStream = AttachmentViewer.cordovaInterface.getActivity().getAssets().open(assetsFilePath);
                outputStream = new FileOutputStream(origFile);
                byte[] buffer = new byte[8192];
                count = inputStream.read(buffer);
                // The loop stops when read returns -1 at end of stream, or 0, which it does not
                // return for a non-empty buffer.
                while (count > 0) {
                    outputStream.write(buffer, 0, count);
                    count = inputStream.read(buffer);
                }
            } catch (IOException e) {
                AttachmentViewer.clientLogger
                        .logError("IOException while copying assets file to external storage: "
                                + e.getLocalizedMessage());
                AttachmentViewer.logStackTrace(AttachmentViewer.clientLogger, e);
                // Deleting before rethrowing keeps a truncated copy from being taken for a
                // complete file.
                origFile.delete();
                throw e;
            } finally {
                closeStream(inputStream);
                closeStream(outputStream);
            }
        } else {
            InputStream is = null;
            BufferedOutputStream os = null;
            FileOutputStream fos = null;
            try {
                RequestInfo reqInfo = new RequestInfo();
                reqInfo.setMethod("GET");
                reqInfo.setUrl(aUrl);
                reqInfo.setHandleChallenges(false);
                RequestResponse resp = null;
                // An AuthProxyException is logged and rethrown as an IOException, which the catch
                // below handles like any other failed download.
                try {
                    resp = HttpsConnection.getResponse(reqInfo);
                } catch (AuthProxyException e) {
                    AttachmentViewer.clientLogger.logDebug("AuthProxyException downloading file: "
                            + e.getLocalizedMessage());
                    SMPBasePlugin.logStackTrace(AttachmentViewer.clientLogger, e);
                    throw new IOException("AuthProxyException downloading file: " + e.getLocalizedMessage(), e);
                }
                if (resp != null) {
                    // Any status other than 200 fails the download, including other 2xx codes such
                    // as 204 or 206.
                    if (resp.getStatus() != HttpURLConnection.HTTP_OK) {
                        AttachmentViewer.clientLogger.logDebug("url = " + aUrl
                                + "; server returned status code = "
                                + resp.getStatus());
                        throw new IOException(
                                "server returned an error : "
                                        + resp.getStatus());
                    }

                    is = resp.getInputStream();
                    fos = new FileOutputStream(origFile);
                    os = new BufferedOutputStream(fos, 50000);
                    byte[] bytes = new byte[1024];
                    int count = 0;
                    while ((count = is.read(bytes, 0, bytes.length)) != -1) {
                        os.write(bytes, 0, count);
                    }
                } else {
                    // Nothing is written and no exception is raised here, so the method returns
                    // normally without creating the destination file.
                    AttachmentViewer.clientLogger.logDebug("downloadFile got a null response.");
                }
            } catch (MalformedURLException e) {
                origFile.delete();
                throw e;
            } catch (IOException e) {
                origFile.delete();
                throw e;
            } finally {
                // Java picks the overload by static type: is uses the InputStream version, and the
                // BufferedOutputStream os uses the OutputStream version.
                closeStream(is);
                closeStream(os);
            }
        }
    }

    /*
    * closes an input stream if it is not null
    */
    private static void closeStream(InputStream aStream) {
        if (aStream != null) {
            try {
                aStream.close();
            } catch (IOException e) {
                AttachmentViewer.clientLogger.logDebug("error closing input streams");
            }
        }
    }

    /*
   * flushes and closes an output stream if it is not null
   */
    private static void closeStream(OutputStream aStream) {
        if (aStream != null) {
            try {
                // Flush and close sit in separate try blocks, so a failed flush is logged and
                // close is still attempted.
                aStream.flush();
            } catch (IOException e) {
                AttachmentViewer.clientLogger.logDebug("error flush output streams");
            }
            try {
                aStream.close();
            } catch (IOException e) {
                AttachmentViewer.clientLogger.logDebug("error closing output streams");
            }
        }
    }
}
