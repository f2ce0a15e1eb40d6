/*
 * Handles TLS certificate errors and HTTP authentication challenges for a Cordova web view. A
 * certificate error cancels the load and builds a readable summary of the cause and the
 * certificate. That summary goes both to a local error page, passed in its query string, and to a
 * dialog that cannot be dismissed and whose only button ends the app. An authentication challenge
 * first tries a user name and password read by reflection from the Logon plugin's secure store,
 * but only if the challenged host and port match the stored ones. A per-instance flag allows that
 * at most once; otherwise the user is asked for credentials in a dialog.
 */
package com.sap.mp.cordova.plugins.online;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.text.InputType;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;

public class OnlineWebViewClient extends SystemWebViewClient {
    /**
     * onReceivedSslError appends fioriUrl, failingUrl, errorMessage and cert to this page as
     * URI-encoded query parameters.
     */
    static final String SSL_ERROR_PAGE = "file:///android_asset/www/CertificateErrorPage.html";
    static final String HOST_ERROR_PAGE = "file:///android_asset/www/CannotReachHost.html";

    /**
     * Set the first time stored credentials are sent and not cleared anywhere in this class. Each
     * instance therefore answers at most one challenge automatically, and any later challenge, for
     * example after the server rejects those credentials, goes to the dialog.
     */
    private boolean _usedCredentialsFromLogon = false;

    /**
     * Keys read through getValueFromLogon: the endpoint user and password, plus the host name and
     * port that each challenge is compared against.
     */
    static final String VAULT_KEY_ENDPOINT_USER = "VK_ENDPOINT_USER";
    static final String VAULT_KEY_ENDPOINT_PASSWORD = "VK_ENDPOINT_PASSWORD";
    static final String VAULT_KEY_HOST_NAME = "VK_HOST_NAME";
    static final String VAULT_KEY_HOST_PORT = "VK_HOST_PORT";
    
    /**
     * Constructor.
     */
    public OnlineWebViewClient(CordovaInterface cordova,CordovaWebView view) {
        // The cast requires a view backed by a SystemWebViewEngine; any other engine makes it
        // throw ClassCastException.
        super((SystemWebViewEngine) view.getEngine());
    }

    /**
     * Handles an SSL error: cancels the load, shows the certificate error page
     * and a dialog that closes the app.
     *
     * @param webView The WebView that is initiating the callback.
     * @param handler An SslErrorHandler object that will handle the user's response.
     * @param error The SSL error object.
     */
    @SuppressLint("NewApi")
    @Override
    public void onReceivedSslError(WebView webView, SslErrorHandler handler, SslError error) {
        // Used when the primary error code matches none of the cases below. getPrimaryError
        // reports a single code, so other errors on the same certificate are not named.
        String errorCause = "Certificate Error";
        switch (error.getPrimaryError()) {
            case SslError.SSL_NOTYETVALID:
                errorCause = "The certificate is not yet valid.";
                break;
            case SslError.SSL_EXPIRED:
                errorCause = "The certificate has expired.";
                break;
            case SslError.SSL_IDMISMATCH:
                errorCause = "The hostname specified in the certificate does not match the server hostname.";
                break;
            case SslError.SSL_UNTRUSTED:
                errorCause = "The certificate authority is not trusted.";
                break;
            case SslError.SSL_DATE_INVALID:
                errorCause = "The date of the certificate is invalid.";
                break;
            case SslError.SSL_INVALID:
                errorCause = "The certificate is invalid. Further details are not available.";
                break;
        }

        // we don't proceed
        handler.cancel();

        // Fields are joined with <br/> tags, and the same string is used in the dialog text, the
        // log and the page's cert parameter.
        final String cert = getCertificateDetails(error.getCertificate());

        // The activity comes from the Online plugin's Cordova interface rather than from webView.
        // It is cast to CordovaActivity because displayError needs runOnUiThread and finish.
        CordovaActivity cordovaActivity = (CordovaActivity) Online.getCordovaInterface().getActivity();
        String url = error.getUrl();
        String errorMessage = "Please install the proper certificate.\n\n"
                + "Error Cause: " + errorCause + "\n\n"
                + "Certificate Information: " + cert + "\n\n"
                + "Page Address: " + url;

        Online.clientLogger.logDebug("Invalid SSL certificate: " + cert);

        // Uri.encode keeps newlines, spaces and ampersands in the message or URL from splitting
        // the query string. For example, a failing URL with "?a=1&b=2" arrives as one failingUrl
        // value instead of adding a b parameter.
        webView.loadUrl(SSL_ERROR_PAGE + "?fioriUrl=" + Uri.encode("Homepage")
                + "&" + "failingUrl=" + Uri.encode(url)
                + "&" + "errorMessage=" + Uri.encode(errorMessage)
                + "&" + "cert=" + Uri.encode(cert));

        // Shown on top of the error page that was just loaded, so the page stays behind the dialog
        // until the app closes.
        displayError("Certificate Errors", errorMessage, cordovaActivity);
    }

    @SuppressWarnings("deprecation")
    private void displayError(String title, String message,
            final CordovaActivity cordovaActivity) {
        // Posting to the UI thread keeps dialog creation valid whichever thread calls
        // displayError.
        cordovaActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    final AlertDialog.Builder dlg = new AlertDialog.Builder(cordovaActivity);
                    dlg.setMessage(message);
                    dlg.setTitle(title);
                    // Back presses and outside taps cannot dismiss the dialog, so its single
                    // button is the only way out.
                    dlg.setCancelable(false);

                    dlg.setPositiveButton("OK, Close app.", new AlertDialog.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            cordovaActivity.finish();
                            // finish alone ends only the activity; killing the process right after
                            // ends the whole app.
                            android.os.Process.killProcess(android.os.Process.myPid());
                        }
                    });

                    dlg.create();
                    dlg.show();
                } catch (Exception e) {
                    // If building or showing the dialog throws, for example when the activity
                    // window is gone, the activity is still finished, so the app does not remain
                    // on the error page.
                    cordovaActivity.finish();
                }
            }
        });
    }




    /**
     * Handles an HTTP authentication request, using the credentials stored by
     * Logon once for its host and port, otherwise asking the user.
     *
     * @param webView The WebView that is initiating the callback.
     * @param handler An HttpAuthHandler object that will handle the user's response.
     * @param host The host requiring authentication.
     * @param realm The realm for which authentication is required.
     */
    @Override
    public void onReceivedHttpAuthRequest(WebView webView, HttpAuthHandler handler,
            String host, String realm) {

        Online.clientLogger.logDebug("onReceivedHttpAuthRequest for host " + host + " and realm " + realm);
        String[] credentials = null;
        boolean showDialog = true;
        // host may arrive as "name:port". It is split so that the name can be compared
        // case-insensitively and the port exactly.
        String hostName = host;
        String hostNameFromLogon = getValueFromLogon(VAULT_KEY_HOST_NAME);
        String hostPort = null;
        String hostPortFromLogon = null;
        int indexColon = hostName.indexOf(":");
        // Requiring a position above 0 rules out both a missing colon (-1) and a leading colon.
        // For "myhost:8443", hostName becomes "myhost" and hostPort "8443", and only then is the
        // stored port read.
        if (indexColon > 0) {
            hostPort = hostName.substring(indexColon + 1);
            hostName = hostName.substring(0, indexColon);
            hostPortFromLogon = getValueFromLogon(VAULT_KEY_HOST_PORT);
        }
        // Stored credentials apply only if a stored host exists and matches, the port matches or
        // the challenge has none, and this instance has not used them before.
        if (hostNameFromLogon != null
                && hostNameFromLogon.equalsIgnoreCase(hostName)
                && (hostPort == null || hostPort
                        .equals(hostPortFromLogon))
                        && !_usedCredentialsFromLogon) {
            credentials = new String[] {
                    getValueFromLogon(VAULT_KEY_ENDPOINT_USER),
                    getValueFromLogon(VAULT_KEY_ENDPOINT_PASSWORD) };
            // If either stored value is missing, the flag stays false and the dialog is shown
            // instead, so a later matching challenge tries the store again.
            if (credentials[0] != null && credentials[1] != null) {
                _usedCredentialsFromLogon = true;
                showDialog = false;

                handler.proceed(credentials[0], credentials[1]);
            }
        }
        if (showDialog) {
            showBasicAuthDialog(webView, handler, host, realm);
        }
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    private String getValueFromLogon(String logonDataVaultKey) {
        // The plugin is looked up by class name, so this class works without it at compile time. A
        // missing class or method, or a failed call, is logged and yields null, which callers
        // treat as "no stored value".
        try {
            final Class logonCoreClass = Class
                    .forName("com.sap.maf.html5.android.MAFLogonCoreCDVPlugin");
            final Method getInstance = logonCoreClass.getMethod("getInstance");
            final Method getSecureStoreObject = logonCoreClass.getMethod(
                    "getSecureStoreObject", String.class);
            // getInstance is static, hence the null receiver. A null instance returns null without
            // touching the store.
            final Object mafLogonCoreCDVPlugin = getInstance.invoke(null);
            if (mafLogonCoreCDVPlugin == null) {
                return null;
            }
            return (String) getSecureStoreObject.invoke(
                    mafLogonCoreCDVPlugin,
                    new Object[] { logonDataVaultKey });
        } catch (ClassNotFoundException e) {
            // A missing plugin class is logged without a stack trace, unlike the other failures
            // below.
            Online.clientLogger
            .logDebug("ClassNotFoundException while trying to get value from Logon's datavault.");
        } catch (IllegalArgumentException e) {
            Online.clientLogger
            .logDebug("IllegalArgumentException while trying to get value from Logon's datavault: " + e.getLocalizedMessage());
            Online.logStackTrace(Online.clientLogger, e);
        } catch (IllegalAccessException e) {
            Online.clientLogger
            .logDebug("IllegalAccessException while trying to get value from Logon's datavault: " + e.getLocalizedMessage());
            Online.logStackTrace(Online.clientLogger, e);
        } catch (InvocationTargetException e) {
            Online.clientLogger
            .logDebug("InvocationTargetException while trying to get value from Logon's datavault: " + e.getLocalizedMessage());
            Online.logStackTrace(Online.clientLogger, e);
        } catch (NoSuchMethodException e) {
            Online.clientLogger
            .logDebug("NoSuchMethodException while trying to get value from Logon's datavault: " + e.getLocalizedMessage());
            Online.logStackTrace(Online.clientLogger, e);
        }
        return null;
    }

    private void showBasicAuthDialog(WebView webView, final HttpAuthHandler handler, String host,
            String realm) {
        // Builds the dialog content in code: a vertical layout holding the host and realm text, a
        // user-name field and a masked password field.
        LinearLayout topLayout = new LinearLayout(Online.getCordovaInterface()
                .getActivity());
        topLayout.setOrientation(LinearLayout.VERTICAL);
        // setMinimumWidth takes pixels, so the physical width varies with screen density.
        topLayout.setMinimumWidth(600);
        LinearLayout.LayoutParams matchParentParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        topLayout.setLayoutParams(matchParentParams);
        TextView warning = new TextView(Online.getCordovaInterface()
                .getActivity());
        warning.setText("The server " + host
                + " requires a username and password.\nRealm: " + realm);
        topLayout.addView(warning);
        final EditText userNameEdit = new EditText(Online.getCordovaInterface()
                .getActivity());
        userNameEdit.setHint("Login");
        topLayout.addView(userNameEdit);
        final EditText passcodeEdit = new EditText(Online.getCordovaInterface()
                .getActivity());
        passcodeEdit.setHint("Password");
        // The password variation takes effect only together with TYPE_CLASS_TEXT, and the
        // combination masks the typed characters.
        passcodeEdit.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        topLayout.addView(passcodeEdit);
        AlertDialog.Builder authDialog = new AlertDialog.Builder(Online
                .getCordovaInterface().getActivity())
                .setTitle("Enter Credentials").setView(topLayout)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Whatever was typed is sent as is, including empty strings. If the server
                        // rejects the credentials, it issues a new challenge, which comes back
                        // through onReceivedHttpAuthRequest.
                        handler.proceed(userNameEdit.getText().toString(),
                                passcodeEdit.getText().toString());
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        // Cancel makes the handler decline the challenge instead of sending
                        // credentials.
                        handler.cancel();
                    }
                });
        //Sometimes the onReceivedHttpAuthRequest is received after the app is being unloaded; the request is then cancelled
        if(webView != null && !Online.getCordovaInterface().getActivity().isFinishing()) {
            authDialog.show();
        } else {
            handler.cancel();
        }
    }

    private String getCertificateDetails(SslCertificate certificate) {
        StringBuilder ret = new StringBuilder();
        // Each missing field is printed as "N/A", and the dates use Date.toString. A <br/> follows
        // every field except the last.
        ret.append("Certificate Authority: ").append((certificate.getIssuedBy() == null) ? "N/A" : toString(certificate.getIssuedBy())).append("<br/>");
        ret.append("Issued To: ").append((certificate.getIssuedTo() == null) ? "N/A" : toString(certificate.getIssuedTo())).append("<br/>");
        ret.append("Valid From: ").append((certificate.getValidNotBeforeDate() == null) ? "N/A" : certificate.getValidNotBeforeDate()).append("<br/>");
        ret.append("Valid To : ").append((certificate.getValidNotAfterDate() == null) ? "N/A" : certificate.getValidNotAfterDate());
        return ret.toString();
    }

    /**
     * Returns the full distinguished name string, or "unknown" when getDName gives null.
     */
    private String toString(SslCertificate.DName dname) {
        StringBuilder ret = new StringBuilder();
        if (dname.getDName() != null) {
            ret.append(dname.getDName());
        } else {
            ret.append("unknown");
        }
        return ret.toString();
    }
}
