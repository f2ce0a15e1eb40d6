/*
 * Sends HTTP and HTTPS requests for the plugin through HttpURLConnection and turns each response
 * into a JSON result with status, headers and a text or Base64 body. sendRequest calls
 * getResponse, which checks the Cordova whitelist, builds the URL, copies WebView and route
 * cookies into the default java.net CookieManager, picks a proxy, then sets method, timeouts, SSL
 * factory, headers, basic auth and body before reading status and headers. getResponse calls
 * itself again after a basic auth 401, a failed SSL handshake or a SAML challenge. Static maps
 * hold cached basic auth headers and cookies taken from the WebView, and a static field holds one
 * suppressed exception; every request shares them. PATCH is set up through reflection on the
 * connection's internal fields.
 */
package com.sap.mp.cordova.plugins.authProxy;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Build;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sap.mobile.lib.request.RouteManager;
import com.sap.mobile.lib.request.SUPRoute;
import com.sap.mp.cordova.plugins.core.SMPBasePlugin;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

import org.apache.cordova.CordovaWebView;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has no instance state: every member is static, so the three fields below are shared by all
 * requests made in the process, whatever thread runs them.
 */
public class HttpsConnection {
    
    /**
     * Used only for HEAD requests, where any other status makes the body come from the error
     * stream instead of staying null.
     */
    private static final int HTTP_STATUS_OK = 200;
    /**
     * Both header names are matched with equalsIgnoreCase against the keys that HttpURLConnection
     * reports, so the case of the server's header does not matter.
     */
    private static final String HTTP_CONTENT_TYPE = "content-type";
    private static final String WWW_AUTHENTICATE = "www-authenticate";
    /**
     * Charset for string request bodies, the fallback when a response names a charset the platform
     * does not support, and the charset chosen for text and XML mime types.
     */
    private static final String DEFAULT_ENCODING = "UTF-8";

    /**
     * Key is the URL host joined directly to the whole first WWW-Authenticate value, for example
     * host "h" and value Basic realm="r" give the key h + Basic realm="r". The value is a complete
     * Authorization header such as "Basic dTpw". Entries are added only after a response outside
     * 400-499, and clearCachedBasicAuthCredentials empties the map.
     */
    private static Map<String, String> _cachedBasicAuthCredentials = new HashMap<String, String>();
    /**
     * Read by makeResultJSONObject, which adds it as clientError to each result while it is set,
     * and rethrown by the IOException and SSL handshake handlers in sendRequest and getResponse.
     */
    private static AuthProxyException _suppressedException = null;    // An exception that was recorded but not thrown right away.  It is reported with later results, or thrown on a later failure.
    /**
     * Keyed by the exact URL object of a request; the value is the list of cookies parsed from the
     * WebView on the last sync for that URL, used to find cookies that have since left the
     * WebView.
     */
    private static Map<URL, List<HttpCookie>> _cookiesAddedFromWebview = new HashMap<URL, List<HttpCookie>>();
    
    /**
     * Helper method that suppresses an exception that was received from a server interaction.  A server certificate validation
     * error always replaces the suppressed exception; any other exception is only kept if none has been suppressed yet.
     *
     * @param ae  the exception that was encountered.
     */
    static void suppressException(AuthProxyException ae) {
        // Example: an unknown error arrives first and is kept; a certificate validation error then
        // replaces it; a later unknown error is ignored because a value is already set.
        if (ae.getErrorCode() == Consts.ERR_SERVER_CERT_VALIDATION) {
            // Server certificate validation errors always replace the suppressed exception.
            _suppressedException = ae;
        } else if (_suppressedException == null) {
            // Otherwise, only suppress the first exception that comes.
            _suppressedException = ae;
        }
    }
    
    /**
     * Delegates with the resend flag set to false.
     */
    static JSONObject sendRequest(RequestInfo requestInfo) throws AuthProxyException {
        return sendRequest(requestInfo, false);
    }

    /**
     * Gets the response from getResponse, then reads its body as a string when getTextEncoding
     * finds a charset and as Base64 without line breaks otherwise. The connection is disconnected
     * in the finally block on every exit from the try, including the exceptions that are mapped to
     * AuthProxyException.
     */
    static JSONObject sendRequest(RequestInfo requestInfo, boolean resendingWithBasicAuthCredentials) throws AuthProxyException
    {
        JSONObject jsonResponse = null;
        String responseTxt = null;
        String encodedResponse = null;
        
        // Called outside the try, so an AuthProxyException from getResponse propagates directly
        // and the finally block that disconnects is never reached for it.
        RequestResponse requestResponse = getResponse(requestInfo);

        InputStream in;
        try {
            in = requestResponse.getInputStream();

            // The stream can be null, for example for a HEAD request answered with 200, in which
            // case the result carries neither responseText nor responseBase64.
            if (in != null) {
                try {
                    // For example "text/html; charset=ISO-8859-1" gives ISO-8859-1 and the body is
                    // read as text; "image/png" gives null and the body is Base64 encoded.
                    String encoding = getTextEncoding(requestResponse.getContentTypes());
                    
                    if (encoding != null) {     //If we can find a charset, treat the data as a string.
                        responseTxt = readStringFromInputStream(in, encoding);
                    } else {
                        // The whole body is held in memory before encoding, so the result size
                        // grows with the response size, about four thirds of it once encoded.
                        byte[] responseBytes = readBinaryFromInputStream(in);
                        encodedResponse = Base64.encodeToString(responseBytes, Base64.NO_WRAP);
                    }
                } finally {
                    // Closed even when reading fails, before the IOException handler below maps
                    // the error.
                    in.close();
                }
            }
          
            // Built only after the body was read fully, so a read failure produces no partial
            // result.
            jsonResponse = makeResultJSONObject(requestResponse.getStatus(), requestResponse.getResponseHeaders(), responseTxt, encodedResponse);
            
        } catch (IOException ioe) {
            AuthProxy.clientLogger.logError("IOException sending request: " + ioe.toString());

            // Matches only an exception whose class is exactly IOException, not a subclass, with
            // this exact message, and only when an exception was suppressed earlier; then the
            // suppressed exception is thrown in place of a generic error.
            if (_suppressedException != null && ioe.getClass().getName().equals(IOException.class.getName()) &&
                ioe.getMessage().equals("Read error: Failure in SSL library, usually a protocol error")) {
                throw _suppressedException; //If an exception was suppressed, and we got this particular exception when trying to talk to a non HTML server, throw the exception.
            } else if (ioe.getMessage() != null && ioe.getMessage().contains("Hostname") &&
                                                   ioe.getMessage().contains("was not verified")) {
                //The hostname on the cert didn't match the hostname in the URL.
                throw new AuthProxyException(Consts.ERR_SERVER_CERT_VALIDATION,
                                             String.format("The server certificate failed validation on client side. Details :%s.", ioe.getLocalizedMessage()),
                                             ioe);
            } else {
                // Any other IOException, including ones with a null message, is reported as an
                // unknown error carrying the original message.
                throw new AuthProxyException(Consts.ERR_UNKNOWN,
                                             String.format("Unknown Error. Details : %s.", ioe.getLocalizedMessage()), ioe);
            }
        } catch (JSONException jse) {
            AuthProxy.clientLogger.logError("JSONException sending request: " + jse.toString());
            // A JSONException can come only from building the result object here.
            throw new AuthProxyException(Consts.ERR_UNKNOWN,
                                         String.format("Unknown Error. Details : %s.", jse.getLocalizedMessage()), jse);
        } finally {
            // Releases the connection that getResponse opened; the RequestResponse object owns it
            // until this point.
            requestResponse.getUrlConnection().disconnect();
        }
        
        return jsonResponse;
    }

    /**
     * Builds the result with keys status and headers, plus responseText or responseBase64 when a
     * body was read, and clientError when an exception is suppressed. At most one of the two body
     * keys is filled by sendRequest.
     */
    private static JSONObject makeResultJSONObject(int status, JSONObject responseHeaders,
            String responseTxt, String encodedResponse) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("status", status);
        json.put("headers", responseHeaders);
        if (responseTxt != null) {
            json.put("responseText", responseTxt);
        }
        
        if (encodedResponse != null) {
            json.put("responseBase64", encodedResponse);
        }
        
        // A suppressed error is reported alongside a successful result, so callers can see a
        // client side problem even when the server answered.
        if (_suppressedException != null) {
            json.put("clientError", AuthProxy.createErrorObject(_suppressedException.getErrorCode(), _suppressedException.getLocalizedMessage(), _suppressedException.getNativeErrorCode()));
        }
      
        return json;
    }
        
    /**
     * First attempt: no realm, not handling an X.509 challenge, and no credentials marked as
     * rejected.
     */
    public static RequestResponse getResponse(RequestInfo requestInfo) throws AuthProxyException {
        return getResponse(requestInfo, null, false, false);
    }

    /**
     * basicAuthRealm is null on a first attempt and holds the WWW-Authenticate value on a retry
     * after a 401; isBasicAuthCredsNoGood is true when the credentials sent on the previous retry
     * got another 401. The method returns a RequestResponse whose stream and connection the caller
     * must close and disconnect.
     */
    static RequestResponse getResponse(RequestInfo requestInfo, String basicAuthRealm,
            boolean handlingX509Challenge, boolean isBasicAuthCredsNoGood)
        throws AuthProxyException {
        // The whitelist is checked against the URL string as the caller gave it, before makeUrl
        // may switch it to HTTPS.
        boolean isWhiteListed = AuthProxy.getWebView().getPluginManager().shouldAllowRequest(requestInfo.getUrl());
        if(!isWhiteListed) {
          AuthProxy.clientLogger.logError("The url (" + requestInfo.getUrl() + ") is not on the cordova whitelist.");
          throw new AuthProxyException(Consts.ERR_DOMAIN_WHITELIST_REJECTION,
              String.format("ERROR whitelist rejection: url='%s'", requestInfo.getUrl()));
        }

        RequestResponse requestResponse = null;

        try {
            // Must run before setupConnection, because setSSLContext reads the cert source that
            // this call may assign.
            setCertIfNeeded(requestInfo);

            String cachedBasicAuthCredential = null;
            // makeUrl may change the scheme and port, so the cookie sync and proxy choice below
            // use the converted URL.
            URL url = makeUrl(requestInfo);
            // Cookies are synced into the default CookieManager before the connection opens, so
            // they are present when the request is sent.
            setCookieManager(url);
            
            //Get the default proxy set up from the logon plugin.
            Proxy proxy = Proxy.NO_PROXY;
            String nonProxyHostsStr = null;
            // Only http and https URLs get a proxy and a non-proxy host list from
            // RequestRedirector; any other scheme keeps NO_PROXY and no list.
            if (url.getProtocol().equalsIgnoreCase("http")) {
                proxy = RequestRedirector.getOriginalHttpProxy();
                nonProxyHostsStr = RequestRedirector.getHttpNonProxyHosts();
            } else if (url.getProtocol().equalsIgnoreCase("https")) {
                proxy = RequestRedirector.getOriginalHttpsProxy();
                nonProxyHostsStr = RequestRedirector.getHttpsNonProxyHosts();
            }
            
            //Handle the non-proxy hosts piped list if it exists.
            HttpURLConnection urlConnection = null;
            // The list is separated by pipes, and a host bypasses the proxy when it ends with any
            // entry, compared in lower case. Example: list "localhost|.corp.example" and host
            // "api.corp.example" match the second entry, so NO_PROXY is used.
            if (nonProxyHostsStr != null) {
                String urlHostStr = url.getHost().toLowerCase(Locale.getDefault());
                String[] nonProxyHostArray = nonProxyHostsStr.split("\\|");
                
                for(int i=0; i < nonProxyHostArray.length; i++) {
                    // Empty entries, such as the middle of "a||b", are skipped because every host
                    // ends with the empty string and would bypass the proxy.
                    if (!nonProxyHostArray[i].isEmpty()) {
                        if (urlHostStr.endsWith(nonProxyHostArray[i].toLowerCase(Locale.getDefault()))) {
                            proxy = Proxy.NO_PROXY;
                            break;
                        }
                    }
                }
            }

            // A null proxy from RequestRedirector means no proxy was configured, so the connection
            // opens without one and the platform's default proxy selection applies.
            if (proxy != null)
            {
                urlConnection = (HttpURLConnection) url.openConnection(proxy); 
            }
            else
            {
                urlConnection = (HttpURLConnection) url.openConnection();
            }
            
            // Sets method, timeouts, SSL factory, redirect and cache flags; this happens before
            // headers because setting the method can fail with an invalid parameter error before
            // anything else is configured.
            setupConnection(requestInfo, url, urlConnection);
            // Any header named cookie is sent through the CookieManager rather than as a request
            // property.
            setRequestHeaders(requestInfo.getHeaders(), url, urlConnection);
            
            // When answering a basic auth challenge, set the basic auth credentials for the realm.
            if (basicAuthRealm != null)
            {
                // Only a retry after a 401 gets here; the returned value is the header to cache on
                // success, or null when a cached header was reused or no credentials were found.
                cachedBasicAuthCredential = setBasicAuthCredentials(requestInfo.getUserName(), requestInfo.getPassword(), 
                        url, urlConnection, requestInfo.getHandleChallenges(), basicAuthRealm, isBasicAuthCredsNoGood);
            }
            
            
            // Add the application connection id cookies.
            String appcid = AuthProxy.getAppCID();
            // The two cookies go to the CookieManager for this URL, replacing any existing cookies
            // of the same names through overwriteCookie.
            if (appcid != null && !appcid.isEmpty()) {
              String appCIDCookies = "X-SMP-APPCID=" + AuthProxy.getAppCID() + ";X-SUP-APPCID=" + AuthProxy.getAppCID();
              addCookies(url, appCIDCookies);
            }                        

            // The body is written after all headers, auth and cookies are set, because opening the
            // output stream connects and request properties can no longer change after that.
            setRequestBody(requestInfo.getMethod(), requestInfo, urlConnection);

            // Reading the status sends the request if it was not sent yet; a failure here falls
            // into the exception handlers below.
            int status = urlConnection.getResponseCode();
            String statusText = urlConnection.getResponseMessage();
            AuthProxy.clientLogger.logDebug("AuthProxy response status: " + status);
            JSONObject jsonResponseHeaders = null;
            Map<String, List<String>> responseHeaders = urlConnection.getHeaderFields();
            List<String> contentTypes = new ArrayList<String>();
            boolean wwwAuthenticateHeaderReturned = false;
            String authenticateRealm = null;
            List<String> cookies = null;

            // Every header goes into a JSON object with its values joined; the null key, which
            // HttpURLConnection uses for the status line, is skipped.
            if (responseHeaders != null && responseHeaders.size() > 0) {
                jsonResponseHeaders = new JSONObject();
                for (String key : responseHeaders.keySet()) {
                    if (key == null) {
                        continue;
                    }
                      
                    if (key.equalsIgnoreCase("Set-Cookie")) {
                        // Kept so the raw Set-Cookie values can be handed to the WebView cookie
                        // manager after the response.
                        cookies = responseHeaders.get(key);
                    }
                    List<String> values = responseHeaders.get(key);

                    if (key.equalsIgnoreCase(WWW_AUTHENTICATE)) {
                        // authenticateRealm holds the whole first header value, such as Basic
                        // realm="r", not just the realm name, and this exact string becomes part
                        // of the cache key.
                        wwwAuthenticateHeaderReturned = true;
                        if(values.size() >= 1) {
                          authenticateRealm = values.get(0);
                        } else {
                          AuthProxy.clientLogger.logError("www-authenticate header in response, but no realm!");
                        }
                    }
                    if (key.equalsIgnoreCase(HTTP_CONTENT_TYPE)) {
                        // Replaces the empty default only when a content-type header exists; with
                        // no such header getTextEncoding gets an empty list and the body is
                        // treated as binary.
                        contentTypes = values;
                    }

                    // Repeated headers become one comma separated value; a header whose values are
                    // all null is left out.
                    String headerValue = mergeHeaderValues(values);
                    
                    if (headerValue != null) {
                        jsonResponseHeaders.put(key, headerValue);
                    }
                }
            }
            
            InputStream in = null;
            try {
                // For non-HEAD requests getInputStream throws for error statuses, and the catch
                // below switches to the error stream, so error bodies are still returned.
                if (requestInfo.getMethod().equals("HEAD")) {
                    //This is necessary because the getErrorStream handles the 401 HEAD error instead of this getInputStream call.
                    if (status != HTTP_STATUS_OK)
                    {
                        in = urlConnection.getErrorStream();
                    }
                }
                else
                {
                    in = urlConnection.getInputStream();    
                }
            } catch (IOException ioe) {
                in = urlConnection.getErrorStream();
            }
            
            // First 401 with a challenge: the body is drained and closed, then the request is
            // repeated with the realm so setBasicAuthCredentials can add an Authorization header.
            // A second 401 with a non-null realm cannot take this branch again.
            if (status == 401 && wwwAuthenticateHeaderReturned &&
                    basicAuthRealm == null /*not a second request*/) {
              readAndDiscardInput(in);
              // Get the basic auth credentials and then send a second request
              return getResponse(requestInfo, authenticateRealm, false,  
                                 false);
            } else if(status == 401 && wwwAuthenticateHeaderReturned &&
                basicAuthRealm != null && cachedBasicAuthCredential != null &&
                requestInfo.getHandleChallenges()) {
              // Reached when the retry sent credentials from the request, logon or dialog and
              // challenges are handled; the next attempt skips the cache and the logon comparison
              // and can only prompt. If the prompt is cancelled no header is returned, neither
              // branch matches, and the 401 response is returned to the caller.
              readAndDiscardInput(in);
              // The credentials we sent were rejected, so send the request again
              // marking them as bad.
              return getResponse(requestInfo, authenticateRealm, false,
                                 true);
            }
                        
            // A credential is cached only when the response is not a client error; for example 200
            // or 500 caches it, while 403 does not.
            if (cachedBasicAuthCredential != null && !(status >= 400 && status < 500)) {
                AuthProxy.clientLogger.logDebug("caching basic auth credential.");
                // basicAuthRealm is non-null here whenever cachedBasicAuthCredential is, because
                // credentials are set only when a realm was passed.
                _cachedBasicAuthCredentials.put(url.getHost() + basicAuthRealm, cachedBasicAuthCredential);
            }

            // Server cookies are mirrored into the WebView so pages loaded there share the
            // session; a null list does nothing.
            updateWebkitCookies(url.toString(), cookies);

            // The stream and connection pass to the RequestResponse, whose user is responsible for
            // closing and disconnecting them.
            requestResponse = new RequestResponse(status, in, jsonResponseHeaders,
                                                  urlConnection, contentTypes, statusText);
            
            //If the client has set up auth configuration for SAML, attempt to handle the challenge.
            if (requestInfo.getAuthConfiguration() != null) {
                // The SAML check runs only when the caller configured a challenge header name and
                // the response carried a header with that exact key.
                String samlHeader = requestInfo.getAuthConfiguration().getSAMLAuthChallengeHeader();
                if (samlHeader != null && jsonResponseHeaders != null && jsonResponseHeaders.has(samlHeader)) {
                    AuthProxy.clientLogger.logDebug("Found SAML identifying header.  Attempting SAML authentication.");
                    
                    // Blocks this thread until the WebView reports the SAML outcome for the
                    // configured redirect parameter.
                    boolean authSuccess = handleSAMLAuthentication(requestInfo.getAuthConfiguration());
                    if (authSuccess) {
                        AuthProxy.clientLogger.logDebug("Sending second request after SAML auth succeeded.");
                        // The first response is replaced, so its body is drained and closed here.
                        readAndDiscardInput(in);
                        // The retry keeps the current realm and X.509 flag but marks credentials
                        // as good; if SAML failed the first response is returned unchanged.
                        requestResponse = getResponse(requestInfo, basicAuthRealm, handlingX509Challenge, false);
                    }
                }
            }
        } catch (SSLHandshakeException shse) {
            
            // The handshake failed; when challenges are handled and no cert source is set, one
            // retry is made with the SYSTEM source. setCertIfNeeded assigns an ALL_PURPOSE source
            // in this case, so this branch is taken only when that assignment left the source
            // null.
            if (requestInfo.getHandleChallenges() && requestInfo.getCertSource() == null) {
                // We got an SSL Handshake error
                // Attempt to resend the request and take a client certificate from the keystore.
                AuthProxy.clientLogger.logDebug("Server requires a certificate - resending request using a certificate from system keychain.");

                JSONObject certSource = new JSONObject();

                try {
                    certSource.put("Source", "SYSTEM");
                } catch (JSONException e) {
                    AuthProxy.clientLogger.logError("JSONException while creating certSource: "+e.getLocalizedMessage());
                    SMPBasePlugin.logStackTrace(AuthProxy.clientLogger, e);
                }

                // If the JSON put failed, CertSource.create receives an empty object.
                requestInfo.setCertSource(CertSource.create(certSource));
                
                // The retry has a cert source set, so a second handshake failure does not come
                // back into this branch.
                return getResponse(requestInfo, null, true, false);
            }
            
            //The certificate from the system keychain could not be used, so remove the stored alias.
            if (requestInfo.getCertSource() != null &&
                "SYSTEM".equals(CertSource.getCertSourceType(requestInfo.getCertSource()))) {
                // Dropping the stored alias lets a later request pick a certificate again instead
                // of reusing the one that failed.
                SystemKeyManager.removeStoredAlias(requestInfo);
            }
            
            // A suppressed exception, such as a server certificate error, describes the failure
            // better than the handshake error, so it wins.
            if (_suppressedException != null) {
                throw _suppressedException; //If an exception was suppressed, throw it.
            } else {
                // Otherwise, throw information from the handshake error.
                AuthProxy.clientLogger.logError("SSLHandshakeException: " + shse.toString());
                SMPBasePlugin.logStackTrace(AuthProxy.clientLogger, shse);
                throw new AuthProxyException(Consts.ERR_CLIENT_CERT_VALIDATION,
                                             String.format("Certificate could not be used for connecting to the server. Details :%s.", shse.getLocalizedMessage()), shse);
            }
        } catch (SocketTimeoutException ste) {
            // Caught before the general IOException handler, since SocketTimeoutException is a
            // subclass and would otherwise be reported as an unknown error.
            throw new AuthProxyException(Consts.ERR_HTTP_TIMEOUT,
                                         "Timeout connecting to the server.", ste);
        } catch (IOException ioe) {
            AuthProxy.clientLogger.logError("IOException sending request: " + ioe.toString());
            SMPBasePlugin.logStackTrace(AuthProxy.clientLogger, ioe);

            // Same mapping as in sendRequest: the suppressed exception is thrown only for a plain
            // IOException with this exact SSL read error message.
            if (_suppressedException != null && ioe.getClass().getName().equals(IOException.class.getName()) &&
                ioe.getMessage().equals("Read error: Failure in SSL library, usually a protocol error")) {
                throw _suppressedException; //If an exception was suppressed, and we got this particular exception when trying to talk to a non HTML server, throw the exception.
            } else if (ioe.getMessage() != null && ioe.getMessage().contains("Hostname") &&
                                                   ioe.getMessage().contains("was not verified")) {
                //The hostname on the cert didn't match the hostname in the URL.
                throw new AuthProxyException(Consts.ERR_SERVER_CERT_VALIDATION,
                                             String.format("The server certificate failed validation on client side. Details :%s.", ioe.getLocalizedMessage()),
                                             ioe);
            } else {
                throw new AuthProxyException(Consts.ERR_UNKNOWN,
                                             String.format("Unknown Error. Details : %s.", ioe.getLocalizedMessage()), ioe);
            }
        } catch (JSONException jse) {
            AuthProxy.clientLogger.logError("JSONException sending request: " + jse.toString());
            SMPBasePlugin.logStackTrace(AuthProxy.clientLogger, jse);
            // JSONException here comes from building the response headers object or from reading
            // request header values that are not handled earlier.
            throw new AuthProxyException(Consts.ERR_UNKNOWN,
                                         String.format("Unknown Error. Details : %s.", jse.getLocalizedMessage()), jse);
        }
        return requestResponse;
    }
        
    /**
     * Reads the remaining body of a response that a retry is about to replace, then closes it; a
     * null stream is ignored.
     */
    private static void readAndDiscardInput(InputStream in) throws IOException {
      if ( in != null ) {
        try {
          RequestWorker.readAllBytes( in );
        } finally {
          in.close();
        }
      }
    }

    /**
     * Asks the WebView, on the UI thread, to run a JavaScript SAML login against the endpoint,
     * then waits on the AuthProxy._completedSAMLAuthentications monitor until an entry keyed by
     * the redirect parameter appears. It returns that entry's Boolean and removes it. A missing
     * endpoint or redirect parameter returns false without touching the WebView.
     */
    static boolean handleSAMLAuthentication(AuthConfiguration authConfig) {
        final String redirectParam = authConfig.getRedirectParam();
        final String endpoint = authConfig.getEndpoint();
        
        if (redirectParam == null || endpoint == null) {
            AuthProxy.clientLogger.logError("SAML configuration is invalid.  Aborting SAML authentication.");
            return false;
        }
        
        AuthProxy.getCordovaInterface().getActivity().runOnUiThread(new Runnable() {
            public void run() {
                CordovaWebView webView = AuthProxy.getWebView();
                // The endpoint and redirect parameter are placed inside single quoted JavaScript
                // string literals, so a value containing a single quote changes the script.
                webView.loadUrl("javascript:(function() {sap.AuthProxy.doSAMLAuthenticationInWebview('" + endpoint +
                    "','" + redirectParam + "')})();");
            }
        });
        
        synchronized(AuthProxy._completedSAMLAuthentications) {
            // The loop rechecks the key after every wake-up, since notifications for other keys or
            // spurious wake-ups also end wait(); an interrupt is logged and waiting continues.
            while (!AuthProxy._completedSAMLAuthentications.containsKey(redirectParam)) {
                try {
                    AuthProxy._completedSAMLAuthentications.wait();  
                } catch (InterruptedException ie) {
                    AuthProxy.clientLogger.logDebug("InterruptedException while waiting for SAML authentication: "+ie.getLocalizedMessage());
                }
            }
            // Removing the entry makes a later SAML attempt with the same redirect parameter wait
            // for a fresh result rather than reuse this one.
            Boolean success = AuthProxy._completedSAMLAuthentications.remove(redirectParam);
            return success.booleanValue();
        }
    }

    /**
     * When challenges are handled and no cert source was given, assigns an ALL_PURPOSE source so
     * the SSL factory can answer a client certificate request on the first attempt. Failures are
     * logged and the request goes on without a source.
     */
    private static void setCertIfNeeded(RequestInfo requestInfo) {
        if (requestInfo.getHandleChallenges() && requestInfo.getCertSource() == null) {
            // We should use an all-purpose key manager
            AuthProxy.clientLogger.logDebug("Configuring request to use all-purpose key manager for certificate if necessary.");
            JSONObject certSource = new JSONObject();
            
            try {
                certSource.put("Source", "ALL_PURPOSE");
                requestInfo.setCertSource(CertSource.create(certSource));
            } catch (JSONException e) {
                AuthProxy.clientLogger.logWarning("JSONException while pre-emptively creating certSource: "+e.getLocalizedMessage());
                SMPBasePlugin.logStackTrace(AuthProxy.clientLogger, e);
                AuthProxy.clientLogger.logWarning("Continuing with the request without a pre-emptive certificate.");
            } catch (AuthProxyException e) {
                AuthProxy.clientLogger.logWarning("AuthProxyException while pre-emptively creating the CertSource object: "+e.getLocalizedMessage());
                SMPBasePlugin.logStackTrace(AuthProxy.clientLogger, e);
                AuthProxy.clientLogger.logWarning("Continuing with the request without a pre-emptive certificate.");
            }
        }
    }

    /**
     * Applies method, timeouts, SSL factory, redirect and cache settings to a connection that has
     * not connected yet.
     */
    private static void setupConnection(RequestInfo requestInfo, URL url, HttpURLConnection urlConnection) throws AuthProxyException
    {
        setMethod(urlConnection, requestInfo.getMethod());

        // Handle the optional timeout parameter if it exists
        if (requestInfo.getTimeout() > 0) {
            // The timeout is given in seconds and applied to both read and connect; for example 30
            // becomes 30000 ms, while zero or a negative value keeps the connection's defaults.
            urlConnection.setReadTimeout(requestInfo.getTimeout() * 1000);
            urlConnection.setConnectTimeout(requestInfo.getTimeout() * 1000);
        }

        // Set the SSL socket factory for https connections
        setSSLContext(requestInfo.getCertSource(), urlConnection, requestInfo);

        // When redirects are not followed, a 3xx response is returned to the caller as is.
        urlConnection.setInstanceFollowRedirects(requestInfo.getFollowRedirects());

        urlConnection.setUseCaches(requestInfo.getUseCache());
    }
    
    private static URL makeUrl(RequestInfo requestInfo) throws AuthProxyException {
        URL url = null;
        try {
            Uri requestUri = Uri.parse(requestInfo.getUrl());
            
            String urlStr = requestInfo.getUrl();
            if (requestUri.getHost() != null && requestUri.getScheme() != null) {
                //If an integrator set URL conversion HTTP->HTTPS, and the request is for HTTP, convert it.
                if (AuthProxy.getHttpsConversionUrls().contains(requestUri.getHost().toLowerCase(Locale.getDefault())) &&
                    requestUri.getScheme().equalsIgnoreCase("HTTP")) {
                    urlStr = requestUri.buildUpon().scheme("https").build().toString();
                    if (requestUri.getPort() == 80) {
                        // Scanning from the start finds the port, because the scheme https is
                        // followed by "//" and not by "80".
                        int insertIndex = urlStr.indexOf(":80");
                        urlStr = urlStr.substring(0, insertIndex) + ":443" + urlStr.substring(insertIndex+3);
                    }
                }
            } else {
                // A string without scheme or host is only logged here; new URL below then decides
                // whether it is usable, and a MalformedURLException becomes an invalid url
                // parameter error.
                AuthProxy.clientLogger.logError("Tried to make an invalid url (no scheme or host) from string: "+requestInfo.getUrl());
            }
            url = new URL(urlStr);
        } catch (MalformedURLException mue) {
                AuthProxy.clientLogger.logError("MalformedURLException while making request for url "+requestInfo.getUrl()+
                        ": "+mue.getLocalizedMessage());
                throw new AuthProxyException(Consts.ERR_INVALID_PARAM_VALUE,
                                             String.format("Invalid Parameter Value for parameter: %s.", "url"), mue);
        }
        return url;
    }

    /**
     * Only HTTPS connections get a socket factory, built for the request's cert source; plain HTTP
     * connections are left unchanged.
     */
    private static void setSSLContext(CertSource certSource, HttpURLConnection urlConnection,
            RequestInfo requestInfo)
    {
        if (urlConnection instanceof HttpsURLConnection) {
            // SSLContextManager.init is called before every factory lookup.
            SSLContextManager.init();
            HttpsURLConnection sslConnection = (HttpsURLConnection) urlConnection;
            sslConnection.setSSLSocketFactory(SSLContextManager.getSSLContextFactory(certSource, requestInfo));
        }
    }

    /**
     * A body is written only for POST, PUT and PATCH, and only when the request has a non-empty
     * string body or a non-null byte array; any other method sends no body. Bytes take precedence
     * over the string, which is encoded as UTF-8.
     */
    private static void setRequestBody(String method, RequestInfo requestInfo, HttpURLConnection urlConnection) throws AuthProxyException {
        if ((!TextUtils.isEmpty(requestInfo.getRequestBody()) || requestInfo.getRequestBodyBytes() != null) &&
            (method.equals("POST") || method.equals("PUT") || method.equals("PATCH"))) {
            urlConnection.setDoOutput(true);

            OutputStream os = null;
            try {
                byte[] bytesToWrite = requestInfo.getRequestBodyBytes();
                if (bytesToWrite == null) {     //If the bytes to write field is null, treat the body as a string.
                    bytesToWrite = requestInfo.getRequestBody().getBytes(DEFAULT_ENCODING);
                }

                // Set the content length of the body
                urlConnection.setFixedLengthStreamingMode(bytesToWrite.length);

                //Write the request body
                if (method.equals("PATCH")) {
                    // HttpURLConnection rejects PATCH as a request method, so the output stream is
                    // opened through the reflection path that matches setMethodWithReflection.
                    os = getOutputStreamWithReflection(urlConnection, true);
                } else {
                    os = urlConnection.getOutputStream();
                }

                os.write(bytesToWrite);
            } catch (IOException e) {
                AuthProxy.clientLogger.logError("IOException: " + e.toString());
                SMPBasePlugin.logStackTrace(AuthProxy.clientLogger, e);
                // A ConnectException whose text mentions ETIMEDOUT is reported as a timeout, any
                // other ConnectException as an unknown error.
                if (ConnectException.class.isInstance(e)) {
                    // A connect exception mentioning ETIMEDOUT is reported as a timeout.
                    if (e.toString().contains("ETIMEDOUT")) {
                        throw new AuthProxyException(Consts.ERR_HTTP_TIMEOUT, "Timeout connecting to the server.", e);
                    } else {
                        throw new AuthProxyException(Consts.ERR_UNKNOWN, 
                                                     String.format("Unknown Error. Details : %s.", e.toString()), e);
                    }
                } else {
                    // Every other IOException here, including failures to open the stream or
                    // encode the string, is reported as an invalid requestBody.
                    throw new AuthProxyException(Consts.ERR_INVALID_PARAM_VALUE, 
                                                 String.format("Invalid Parameter Value for parameter: %s.", "requestBody"), e);    
                }
            } finally {
                // The stream is closed in every case; a close failure is only logged so it does
                // not hide an error thrown above.
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException e) {
                        AuthProxy.clientLogger.logWarning("IOException while closing output stream: "+e.getLocalizedMessage());
                        SMPBasePlugin.logStackTrace(AuthProxy.clientLogger, e);
                    }
                }
            }
        }
    }

    /**
     * Adds each caller header; a header named cookie, in any case, goes to the CookieManager
     * instead. addRequestProperty appends values, so a header already set keeps its earlier value
     * too. Then the User-Agent gets AuthProxy's prefix unless it already starts with it.
     */
    private static void setRequestHeaders(JSONObject headers, URL url, HttpURLConnection urlConnection) throws AuthProxyException
    {
        if (headers != null && headers.length() > 0) {
            Iterator<String> keys = headers.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String headerValue;
                try {
                    // A header value that getString cannot return aborts the whole request with an
                    // invalid header error.
                    headerValue = headers.getString(key);
                    if (key.equalsIgnoreCase("cookie")) {
                        addCookies(url, headerValue);
                    } else {
                        urlConnection.addRequestProperty(key, headerValue);
                    }
                } catch (JSONException jse) {
                    throw new AuthProxyException(Consts.ERR_INVALID_PARAM_VALUE, String.format("Invalid Parameter Value for parameter: %s.", "header"), jse);
                }
            }
        }

        // Example: prefix "P/1 " and an existing agent "Dalvik/2" give "P/1 Dalvik/2"; with no
        // agent and no http.agent property the header becomes just the prefix.
        if (AuthProxy._userAgentPrefix != null) {
            String originalUserAgent = urlConnection.getRequestProperty("User-Agent");
            if (originalUserAgent == null) {
                originalUserAgent = System.getProperty("http.agent");
                if (originalUserAgent == null) {
                    originalUserAgent = "";
                }
            }

            // The startsWith check keeps the prefix from being added twice when the caller already
            // included it.
            if(!originalUserAgent.startsWith(AuthProxy._userAgentPrefix)) {
                urlConnection.setRequestProperty("User-Agent", AuthProxy._userAgentPrefix + originalUserAgent);
            }
        }
    }

    /**
     * Sets an Authorization header for a challenge and returns it for caching. The first branch
     * runs when credentials were rejected, or when neither a full user name and password nor URL
     * user info exist, since && binds tighter than ||. It tries cache, logon and dialog, and
     * returns null when a cached header was reused or nothing was found. The else branch uses the
     * request's own credentials.
     */
    private static String setBasicAuthCredentials(String userName, String password, URL url,
            HttpURLConnection urlConnection, boolean isForegroundRequest,
            String realm, boolean isBasicAuthCredsNoGood) {
        String cachedBasicAuthCredential = null;
        
        // Our order of Basic Auth Credential attempts:
        // 1. From URL and in-line Parameter strings
        // 2. From Cache Credentials
        // 3. From Logon
        // 4. Ask the user
        
        if (isBasicAuthCredsNoGood || (userName == null || password == null) &&
            url.getUserInfo() == null) {
            // We don't have basic auth credentials in the request, so use the
            // cached ones if they exist
            if(!isBasicAuthCredsNoGood &&
               _cachedBasicAuthCredentials.keySet().contains(url.getHost()+realm)) {
                AuthProxy.clientLogger.logDebug("Using cached basic auth credentials for request.");
                cachedBasicAuthCredential = _cachedBasicAuthCredentials.get(url.getHost()+realm);

                //Set the username/password in HTTP headers for basic auth.
                urlConnection.setRequestProperty("Authorization", cachedBasicAuthCredential);
                
                // Returns null so getResponse does not write the same cached value again.
                return null; //Returning null here because the cached basic auth credential was already stored.
            }
            // See if the credentials match the credentials that were supplied at logon time and use if they are.
            boolean askUser = true;

            Uri uri = Uri.parse(url.toString());
            String host = uri.getHost();

            // From logon check for enrollment host
            String hostName = AuthProxy.getValueFromLogon("VK_HOST_NAME");

            String[] enrollmentSettings = null;
            enrollmentSettings = AuthProxy.getRegistrationDetailsFromLogon();
            if (enrollmentSettings != null) {
            	// The array is read as host, port, user and password at indexes 0 to 3.
            	hostName = enrollmentSettings[0];
            }
            boolean isEnrollmentRequest = (enrollmentSettings != null);

            String port = null;
            String enrollmentPort = null;
            
            // Parse host name and port
            int indexOfColon = host.indexOf(":");
            
            // A colon after the first character splits the host string into host and port; only
            // then is a logon or enrollment port fetched for comparison.
            if (indexOfColon > 0) {
            	port = host.substring(indexOfColon + 1);
            	host = host.substring(0, indexOfColon);    
                enrollmentPort = AuthProxy.getValueFromLogon("VK_HOST_PORT");
                if (enrollmentPort == null &&
                   (enrollmentSettings != null)) {

                    enrollmentPort = enrollmentSettings[1];
                }
            }
                        
            // Unless the credentials were rejected, compare host/port from the request to the logon host/port
            if (!isBasicAuthCredsNoGood) {
              // Logon credentials are used only when the request host equals the logon host,
              // ignoring case, and the ports match or the host string had no port.
              if(hostName != null && hostName.equalsIgnoreCase(host) && 
                 // The host might not contain a port, in which case only the host names are compared.
            	 (port == null || port.equals(enrollmentPort))){

            	String[] loginCredentials = new String[2];

            	if (isEnrollmentRequest) {
        		loginCredentials[0] = enrollmentSettings[2];
        		loginCredentials[1] = enrollmentSettings[3];
            	}
            	else {
                    // Otherwise, get stored credential from earlier authentication
                    loginCredentials[0] = AuthProxy.getValueFromLogon("VK_ENDPOINT_USER");
                    loginCredentials[1] = AuthProxy.getValueFromLogon("VK_ENDPOINT_PASSWORD");
            	}

            	// askUser turns false only when both user and password were found.
            	if (loginCredentials[0] != null && loginCredentials[1] != null) {
                    askUser = false;
                    String unHashedTempCredential = loginCredentials[0] + ":" + loginCredentials[1];
                    // The header is "Basic " plus Base64 of user:password without line breaks, for
                    // example user u and password p give "Basic dTpw".
                    byte[] encodedBytes = Base64.encode(unHashedTempCredential.getBytes(Charset.defaultCharset()), Base64.NO_WRAP);
                    String encodedString = new String(encodedBytes, Charset.defaultCharset());

                    cachedBasicAuthCredential = "Basic " + encodedString;
                    
                    //Set the username/password in HTTP headers for basic auth.
                    urlConnection.setRequestProperty("Authorization", cachedBasicAuthCredential);
                }
            }
            }
            // The dialog is never shown for enrollment requests, and only for requests that handle
            // challenges. Since the logon comparison is skipped when credentials were rejected,
            // askUser is then still true, so the condition reduces to handling challenges and
            // askUser.
            if (!isEnrollmentRequest && //Do not show for enrollment requests.
               (isBasicAuthCredsNoGood && isForegroundRequest ||
                isForegroundRequest && askUser)) {
              // Ask the user
              String realUrl = url.getProtocol() + "://" + url.getHost() + ":"
                + url.getPort();
              String loginCredentials[] =
                BasicAuthDialogManager.getInstance().getBasicAuthCredentials(realUrl, realm, null, null);

              // A null array means no credentials, so no Authorization header is set and null is
              // returned.
              if(loginCredentials != null) {
                String unHashedTempCredential =
                  loginCredentials[0] + ":" + loginCredentials[1];
                byte[] encodedBytes =
                  Base64.encode(unHashedTempCredential.getBytes(Charset.defaultCharset()), Base64.NO_WRAP);
                String encodedString =
                  new String(encodedBytes, Charset.defaultCharset());
                cachedBasicAuthCredential =
                  "Basic " + encodedString;

                //Set the username/password in HTTP headers for basic auth.
                urlConnection.setRequestProperty("Authorization", cachedBasicAuthCredential);
              }
            }
        } else {
            //If we got userName and password as parameters, add them to HTTP headers for basic auth.
            String unHashedTempCredential = null;
            
            // The request's own user name and password take precedence over user info in the URL.
            if (userName != null && password != null) {
                unHashedTempCredential = userName + ":" + password;
            } else {
                //Try to get the User/Password from the URL string. 
                unHashedTempCredential = url.getUserInfo();
            }
            
            byte[] encodedBytes = Base64.encode(unHashedTempCredential.getBytes(Charset.defaultCharset()), Base64.NO_WRAP);
            String encodedString = new String(encodedBytes, Charset.defaultCharset());

            cachedBasicAuthCredential = "Basic "+encodedString;
            urlConnection.setRequestProperty("Authorization", cachedBasicAuthCredential);
        }

        return cachedBasicAuthCredential;
    }

    /**
     * Shows a modal credentials dialog on the UI thread and blocks the calling thread until the
     * dialog yields a result. The shared list carries exactly one entry back: a user name and
     * password array for OK, or null for Cancel or a finishing activity.
     */
    static String[] showBasicAuthDialog(final String host,
                                        final String realm) {

        final List<String []> credentials = new LinkedList<String []>();
            
        AuthProxy.getCordovaInterface().getActivity().runOnUiThread(new Runnable() {
            public void run() {
                LinearLayout topLayout = new LinearLayout(AuthProxy.getCordovaInterface().getActivity());
                topLayout.setOrientation(LinearLayout.VERTICAL);
                // Minimum width in pixels so the input fields are not collapsed to a narrow
                // dialog.
                topLayout.setMinimumWidth(600);
                LinearLayout.LayoutParams linearLayoutparams = new LinearLayout.LayoutParams(
                                                                                             LinearLayout.LayoutParams.MATCH_PARENT,
                                                                                             LinearLayout.LayoutParams.MATCH_PARENT);
                topLayout.setLayoutParams(linearLayoutparams);

                TextView textView = new TextView(AuthProxy.getCordovaInterface().getActivity());
                textView.setText("The server " + host +
                                 " requires a username and password.\nRealm: " +
                                 realm);
                topLayout.addView(textView);

                final EditText userNameEdit = new EditText(AuthProxy.getCordovaInterface().getActivity());
                userNameEdit.setHint("Login");
                topLayout.addView(userNameEdit);

                final EditText passcodeEdit = new EditText(AuthProxy.getCordovaInterface().getActivity());
                passcodeEdit.setHint("Password");
                // Masks the typed password.
                passcodeEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                topLayout.addView(passcodeEdit);

                // The dialog is not cancelable, so it can close only through OK or Cancel, each of
                // which posts a result and wakes the waiting thread.
                AlertDialog.Builder authDialog = 
                    new AlertDialog.Builder(AuthProxy.getCordovaInterface()
                                            .getActivity())
                    .setTitle("Enter Credentials")
                    .setView(topLayout)
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                String[] creds = new String[2];
                                creds[0] = userNameEdit.getText().toString();
                                creds[1] = passcodeEdit.getText().toString();
                                // Empty fields give empty strings, not null, so OK always returns
                                // an array with two strings.
                                credentials.add(creds); 
                                dialog.dismiss();
                                synchronized (credentials) { 
                                    credentials.notifyAll();
                                }
                            }
                        })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                credentials.add(null);
                                dialog.dismiss();
                                synchronized (credentials) { 
                                    credentials.notifyAll();
                                }
                            }
                        });
                // While the activity is finishing no dialog is shown, and the waiter gets the
                // result of Cancel.
                if(!AuthProxy.getCordovaActivity().isFinishing()) {
                    authDialog.show();
                } else {
                    // Without this result the waiting thread would wait forever, since no dialog
                    // would ever post one.
                    credentials.add(null);
                    synchronized (credentials) { 
                        credentials.notifyAll();
                    }
                }
            }
        });

        // The loop rechecks the list after each wake-up; an interrupt is logged and waiting
        // continues.
        synchronized(credentials) { 
            while(credentials.size() == 0) {
                try {
                    credentials.wait();  
                } catch (InterruptedException ie) {
                    AuthProxy.clientLogger.logDebug("InterruptedException while waiting for basic auth dialog: "+ie.getLocalizedMessage());
                }
            }
            return credentials.get(0);
        }
    }
    
    /**
     * An empty or null method is reported as missing. PATCH is set through reflection; other
     * methods use setRequestMethod, whose ProtocolException for an unknown method or a connected
     * connection becomes an invalid method error.
     */
    private static void setMethod(HttpURLConnection urlConnection, String httpMethod) throws AuthProxyException{
        AuthProxy.clientLogger.logDebug("Setting method to " + httpMethod);
        if (TextUtils.isEmpty(httpMethod)) {
            throw new AuthProxyException(Consts.ERR_MISSING_PARAM, 
                                         String.format("Missing a required parameter: %s.", "method")
                                        );
        }

        try {
            if (httpMethod.equals("PATCH")) {
                setMethodWithReflection(urlConnection, httpMethod, true);
            } else {
                urlConnection.setRequestMethod(httpMethod);
            }
        } catch (ProtocolException pe) {
            throw new AuthProxyException(Consts.ERR_INVALID_PARAM_VALUE,
                                         String.format("Invalid Parameter Value for parameter: %s.", "method"), pe);
        }
    }

    /**
     * Use reflection to set the HttpURLConnection's HTTP method.
     *
     * @param urlConnection The {@link java.net.HttpURLConnection} to set the method on.
     * @param httpMethod The HTTP method to set.
     * @param checkForDelegate A boolean that indicates whether we should check for a delegate or not.
     * @throws com.sap.mp.cordova.plugins.authProxy.AuthProxyException
     */
    private static void setMethodWithReflection(Object urlConnection, String httpMethod, boolean checkForDelegate) throws AuthProxyException {
        AuthProxy.clientLogger.logDebug("Setting http method (" + httpMethod + ") with reflection.");
        try {
            Class<?> class_HttpUrlConnection = urlConnection.getClass();

            // HTTPS connections can wrap an inner HTTP connection in a field named delegate; the
            // method is set on that inner object, and the recursive call passes false so it does
            // not search for a further delegate.
            if (checkForDelegate) {
                try {
                    Field field_delegate = class_HttpUrlConnection.getDeclaredField("delegate");
                    field_delegate.setAccessible(true);

                    Object delegate = field_delegate.get(urlConnection);

                    setMethodWithReflection(delegate, httpMethod, false);

                    // If there is no delegate field, the lookup falls through and the method is
                    // set on the object itself.
                    return; //Return because we set the delegate, we don't need to set the actual connection object.  (We also don't want to loop forever.)
                } catch (NoSuchFieldException nsfe) {
                    AuthProxy.clientLogger.logDebug("NoSuchFieldException checking for delegate: "+nsfe.getLocalizedMessage());
                }
            }

            // getField climbs superclasses, because the method field is declared on
            // java.net.HttpURLConnection and not on the runtime implementation class.
            Field field_method = getField(class_HttpUrlConnection, "method");
            field_method.setAccessible(true);
            field_method.set(urlConnection, httpMethod);
        } catch (IllegalArgumentException e) {
            AuthProxy.clientLogger.logError("IllegalArgumentException while setting method with reflection: "+e.getLocalizedMessage());
            throw new AuthProxyException(Consts.ERR_UNKNOWN,
                                         String.format("Unknown Error. Details : %s.", e.getLocalizedMessage()), e);
        } catch (IllegalAccessException e) {
            AuthProxy.clientLogger.logError("IllegalAccessException while setting method with reflection: "+e.getLocalizedMessage());
            throw new AuthProxyException(Consts.ERR_UNKNOWN,
                                         String.format("Unknown Error. Details : %s.", e.getLocalizedMessage()), e);
        }
    }

    /**
     * Use reflection to get the HttpURLConnection's outputStream.
     *
     * @param urlConnection The {@link java.net.HttpURLConnection} to get the OutputStream from.
     * @param checkForDelegate A boolean that indicates whether we should check for a delegate or not.
     * @throws com.sap.mp.cordova.plugins.authProxy.AuthProxyException
     */
    private static OutputStream getOutputStreamWithReflection(Object urlConnection, boolean checkForDelegate) throws AuthProxyException {
        AuthProxy.clientLogger.logDebug("Getting OutputStream with reflection.");
        OutputStream os = null;
        try {
            Class<?> class_HttpUrlConnection = urlConnection.getClass();

            if (checkForDelegate) {
                try {
                    Field field_delegate = class_HttpUrlConnection.getDeclaredField("delegate");
                    field_delegate.setAccessible(true);

                    Object delegate = field_delegate.get(urlConnection);

                    return getOutputStreamWithReflection(delegate, false);
                } catch (NoSuchFieldException nsfe) {
                    AuthProxy.clientLogger.logDebug("NoSuchFieldException checking for delegate: "+nsfe.getLocalizedMessage());
                }
            }

            Field field_connected = getField(urlConnection.getClass(), "connected");
            field_connected.setAccessible(true);

            Field field_httpEngine = getField(urlConnection.getClass(), "httpEngine");
            field_httpEngine.setAccessible(true);

            Field field_rawHeaders = getField(urlConnection.getClass(), "rawRequestHeaders");
            field_rawHeaders.setAccessible(true);

            Method newHttpEngine = null;
            Object httpEngine = null;

            newHttpEngine = getMethod(class_HttpUrlConnection, "newHttpEngine");
            newHttpEngine.setAccessible(true);

            field_connected.set(urlConnection, Boolean.valueOf(true));

            // The engine is created with the method fixed to PATCH and with the headers already
            // stored on the connection, so all headers must be set before this point.
            httpEngine = newHttpEngine.invoke(urlConnection, "PATCH", field_rawHeaders.get(urlConnection), null, null);

            field_httpEngine.set(urlConnection, httpEngine);

            // The API level decides which internal sequence starts the request and prepares the
            // body stream.
            if (Build.VERSION.SDK_INT >= Consts.KITKAT_API_INT) {
                Method execute = getMethod(class_HttpUrlConnection, "execute");
                execute.setAccessible(true);

                boolean success = false;

                // execute is called repeatedly until it reports success.
                while (!success) {
                    success = ((Boolean)execute.invoke(urlConnection, false)).booleanValue();
                }

                Field field_transport = getField(httpEngine.getClass(), "transport");
                field_transport.setAccessible(true);

                Object transport = field_transport.get(httpEngine);

                // The transport's createRequestBody result becomes the engine's request body
                // stream, which getOutputStream below then returns.
                Method method_createRequestBody = transport.getClass().getDeclaredMethod("createRequestBody", new Class[0]);

                Object requestBody = method_createRequestBody.invoke(transport, new Object[0]);

                Field field_requestBodyOut = getField(httpEngine.getClass(), "requestBodyOut");
                field_requestBodyOut.setAccessible(true);

                field_requestBodyOut.set(httpEngine, requestBody);
            } else {
                // On older API levels the engine sends the request headers itself and then
                // prepares its request body stream.
                Method sendRequest = getMethod(httpEngine.getClass(), "sendRequest");
                sendRequest.setAccessible(true);
                sendRequest.invoke(httpEngine, new Object[0]);

                Method initRequestBodyOut = getMethod(httpEngine.getClass(), "initRequestBodyOut");
                initRequestBodyOut.setAccessible(true);
                initRequestBodyOut.invoke(httpEngine, new Object[0]);
            }

            Method getOutputStream = getMethod(class_HttpUrlConnection, "getOutputStream");
            getOutputStream.setAccessible(true);

            os = (OutputStream) getOutputStream.invoke(urlConnection);
        } catch (IllegalArgumentException e) {
            AuthProxy.clientLogger.logError("IllegalArgumentException while getting OutputStream with reflection: "+e.getLocalizedMessage());
            throw new AuthProxyException(Consts.ERR_UNKNOWN,
                                         String.format("Unknown Error. Details : %s.", e.getLocalizedMessage()), e);
        } catch (IllegalAccessException e) {
            AuthProxy.clientLogger.logError("IllegalAccessException while getting OutputStream with reflection: "+e.getLocalizedMessage());
            throw new AuthProxyException(Consts.ERR_UNKNOWN,
                                         String.format("Unknown Error. Details : %s.", e.getLocalizedMessage()), e);
        } catch (InvocationTargetException e) {
            AuthProxy.clientLogger.logError("InvocationTargetException while getting OutputStream with reflection: "+e.getLocalizedMessage());
            // An exception thrown inside a reflected call arrives wrapped, so its cause is checked
            // for certificate failures.
            Throwable cause = e.getCause();

            // A host name mismatch and a missing trust anchor are both reported as server
            // certificate validation errors; anything else becomes an unknown error.
            if (cause.getMessage() != null && cause.getMessage().contains("Hostname") && cause.getMessage().contains("was not verified")) {
                throw new AuthProxyException(Consts.ERR_SERVER_CERT_VALIDATION,
                                             String.format("The server certificate failed validation on client side. Details :%s.", cause.getLocalizedMessage()), e);
            }
            
            if (cause.getMessage() != null && cause.getMessage().contains("Trust anchor for certification path not found")) {
                throw new AuthProxyException(Consts.ERR_SERVER_CERT_VALIDATION,
                                             String.format("The server certificate failed validation on client side. Details :%s.", cause.getLocalizedMessage()), e);
            }

            throw new AuthProxyException(Consts.ERR_UNKNOWN,
                                         String.format("Unknown Error. Details : %s.", e.getLocalizedMessage()), e);
        } catch (NoSuchMethodException e) {
            AuthProxy.clientLogger.logError("NoSuchMethodException while getting OutputStream with reflection: "+e.getLocalizedMessage());
            throw new AuthProxyException(Consts.ERR_UNKNOWN,
                                         String.format("Unknown Error. Details : %s.", e.getLocalizedMessage()), e);
        }

        return os;
    }

    /**
     * Climbs up a class's inheritance to find a given field.
     *
     * @param javaClass The {@link java.lang.Class} to find the field on.
     * @param fieldName The name of the field to find.
     * @return The {@link java.lang.reflect.Field} from the class.
     */
    private static Field getField(Class<?> javaClass, String fieldName) {
        Field field = null;

        boolean tryAgain = true;
        while (tryAgain) {
            try {
                field = javaClass.getDeclaredField(fieldName);
                tryAgain = false;
            } catch (NoSuchFieldException nsfe) {
                // Stops after the root class; javaClass is then set to null and the loop exits.
                if (javaClass.getSuperclass() == null) {
                    tryAgain = false;
                }

                javaClass = javaClass.getSuperclass();
            } catch (IllegalArgumentException iae) {
                AuthProxy.clientLogger.logError("IllegalArgumentException while getting field "+fieldName+": "+iae.getLocalizedMessage());
                tryAgain = false;
            }
        }

        return field;
    }

    /**
     * Walks up from the given class and returns the first declared method with a matching name,
     * ignoring parameter types, so with overloads the one listed first by getDeclaredMethods is
     * picked.
     */
    private static Method getMethod(Class<?> javaClass, String methodName) {
        Method method = null;

        boolean tryAgain = true;
        while (tryAgain) {
            try {
                Method[] methods = javaClass.getDeclaredMethods();

                for (int i = 0; i < methods.length; i++) {
                    if (methods[i].getName().equals(methodName)) {
                        method = methods[i];
                        break;
                    }
                }

                if (method != null) {
                    tryAgain = false;
                } else {
                    javaClass = javaClass.getSuperclass();
                }
            } catch (IllegalArgumentException iae) {
                AuthProxy.clientLogger.logError("IllegalArgumentException while getting method "+methodName+": "+iae.getLocalizedMessage());
                tryAgain = false;
            }
        }

        return method;
    }

    /**
     * Joins the non-null values with ", " in list order, for example a, null, b gives "a, b"; an
     * empty list or one holding only nulls gives null.
     */
    private static String mergeHeaderValues(List<String> values) {
        String headerValue = null;
        for (String v : values) {
            if (v != null) {
                if (headerValue == null) {
                    headerValue = v;
                } else {
                    headerValue = headerValue + ", " + v;
                }
            }
        }
        return headerValue;
    }

    /**
     * Decodes the whole stream with the named charset, or with UTF-8 when the platform does not
     * support that name, reading 1024 characters at a time. Closing the reader also closes the
     * given stream.
     */
    private static String readStringFromInputStream(InputStream in, String encoding) throws IOException {
        InputStreamReader iReader = null;
        try {
            iReader = new InputStreamReader(in, encoding);
        } catch (UnsupportedEncodingException uee) {
            //If we get an unsupported encoding exception, try the default encoding.
            iReader = new InputStreamReader(in, DEFAULT_ENCODING);
        }
        
        BufferedReader reader = new BufferedReader(iReader);
        StringBuilder sb = new StringBuilder();

        try
        {
            char[] buf = new char[1024];
            int length;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((length=reader.read(buf)) > 0)
            {
                sb.append(buf, 0, length);
            }
            return sb.toString();
        }
        finally
        {
            if (reader != null)
            {
                try {
                    reader.close();
                } catch (IOException e) {
                    AuthProxy.clientLogger.logWarning("IOException while closing input stream: "+e.getLocalizedMessage());
                }
            }
        }
    }

    /**
     * Copies the whole stream into memory in 1024 byte chunks and returns the bytes; both streams
     * are closed afterwards and close failures are only logged.
     */
    private static byte[] readBinaryFromInputStream(InputStream in) throws IOException {
        BufferedInputStream stream = new BufferedInputStream(in);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        
        int bytesRead = -1;

        try {
            while ((bytesRead = stream.read(buffer)) != -1) {
                out.write(buffer, 0, bytesRead);
            }

            return out.toByteArray();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ioe) {
                    AuthProxy.clientLogger.logError("IOException closing input stream: " + ioe.toString());
                }
            }

            if (out != null) {
                try {
                    out.close();
                } catch (IOException ioe) {
                    AuthProxy.clientLogger.logError("IOException closing byte array output stream: " + ioe.toString());
                }
            }
        }
    }

    //Determines the charset from the content type headers, or null for binary data.
    private static String getTextEncoding(List<String> contentTypes) {
        for (String value : contentTypes) {
            String[] parts = value.split(";");

            if (parts.length >= 1) {
                String mimeType = parts[0].trim();

                //If the content type header has a charset, use it.
                if (parts.length >= 2) {
                    String[] vals = parts[1].split("=");

                    // The charset value is returned trimmed but with any quotes kept; a name the
                    // platform rejects then falls back to UTF-8 in readStringFromInputStream.
                    if (vals.length == 2 && vals[0].trim().equalsIgnoreCase("charset")) {
                        return vals[1].trim();
                    }
                }

                //Otherwise, try to determine the charset from the mime type.
                String[] types = mimeType.split("/");
                
                //If the first part of the mime type is "text", use UTF-8.
                if (types.length >= 1 && types[0].equalsIgnoreCase("text")) {
                    return DEFAULT_ENCODING;
                }
                
                if (types.length >= 2) {
                    //If the mime type is "*/xml", use UTF-8.
                    if (types[1].equalsIgnoreCase("xml")) {
                        return DEFAULT_ENCODING;
                    }

                    //If the mime type is +(vrml|xml), use UTF-8.
                    String[] suffixes = types[1].split("\\+");
                    // Only the part right after the first plus sign is checked, so "a/b+xml"
                    // matches but "a/b+c+xml" does not.
                    if (suffixes.length >= 2 && (suffixes[1].equalsIgnoreCase("xml") || suffixes[1].equalsIgnoreCase("vrml"))) {
                        return DEFAULT_ENCODING;
                    }
                }
            }
        }
        
        //If nothing matched, we treat the data as binary.  NULL means return binary.
        return null;
    }

    /**
     * Adds the cookies to a list of cookies for the CookieManager to use when making requests.  The
     * cookie header string should be of the format name1=value1;name2=value2;...
     *
     * @param url The URL is being requested.  This is used to determine the domain and path for the
     * cookie when it is added.
     * @param cookies A string containing the Cookie header value (i.e. name1=value1;name2=value2;...)
     *
     */
    static void addCookies(URL url, String cookies) {
        if (CookieHandler.getDefault() == null) {
            CookieHandler.setDefault(new CookieManager());
        }
        URI uri = null;
        try {
            uri = url.toURI();
        } catch (URISyntaxException use) {
            AuthProxy.clientLogger.logError("URISyntaxException while adding cookies: "+use.getLocalizedMessage());
            SMPBasePlugin.logStackTrace(AuthProxy.clientLogger, use);
        }

        if (uri != null) {
            String[] cookieParts = cookies.split(";");
            CookieManager cm = (CookieManager) CookieHandler.getDefault();
            for (int i = 0; i < cookieParts.length; i++) {
                // The limit of two keeps later equals signs in the value, for example "t=a=b"
                // gives name t and value a=b.
                String[] cookieNameValue = cookieParts[i].split("=", 2);
                // A part without '=' (such as the blank after a trailing ';') is no cookie.
                if (cookieNameValue.length < 2) {
                    continue;
                }
                
                // Remove starting and trailing quote
                String cookie_value = cookieNameValue[1].trim();
                // Surrounding double quotes are removed only when the value both starts and ends
                // with one; "\"abc\"" becomes abc, while "\"abc" is kept as is.
                int firstQuotePos = cookie_value.indexOf("\"");
                if (firstQuotePos >= 0) {
                    int lastQuotePos = cookie_value.lastIndexOf("\"");
                    if (firstQuotePos != lastQuotePos && firstQuotePos == 0 &&
                        (lastQuotePos == cookie_value.length() - 1)) {
                        cookie_value = cookie_value.substring(1,
                                                              cookie_value.length() - 1);
                    }
                }
                
                HttpCookie cookie = new HttpCookie(cookieNameValue[0].trim(), cookie_value);
                // Domain and path come from the request URL, so the cookie is scoped to the exact
                // request path rather than to a path the server named.
                cookie.setDomain(uri.getHost());
                cookie.setPath(uri.getPath());
                cookie.setVersion(0); //Set the cookie version to version 0.

                boolean isHTTPS = url.getProtocol().equalsIgnoreCase("https");
                // Cookies added for HTTPS URLs are marked secure, cookies for HTTP URLs are not.
                cookie.setSecure(isHTTPS);
                
                overwriteCookie(cm, uri, cookie); //Add the cookie to the CookieManager
            }
            CookieHandler.setDefault(cm);
        }
    }
    
    /**
     * Looks through the cookies the store returns for the URI; the first one with the same name
     * gets the new value and nothing is added, otherwise the cookie is added. The matched cookie
     * keeps its own domain, path and secure flag.
     */
    private static void overwriteCookie(CookieManager cm, URI uri, HttpCookie cookie) {
        CookieStore cookieStore = cm.getCookieStore();
        boolean addCookie = true;

        List<HttpCookie> cookiesForURI = cookieStore.get(uri);
        
        HttpCookie existingCookie;
        for (Iterator<HttpCookie> it = cookiesForURI.iterator(); it.hasNext(); ) {
            existingCookie = it.next();
            
            if (existingCookie.getName().equals(cookie.getName())) {
                existingCookie.setValue(cookie.getValue());
                addCookie = false;
                break;
            }
        }
        
        if (addCookie) {
            cm.getCookieStore().add(uri, cookie);
        }
    }
    
    /**
     * Copies name, value, domain, path, version and secure flag from a cookie of the Apache HTTP
     * client into a java.net cookie.
     */
    static HttpCookie apacheCookieToHttpCookie(org.apache.http.cookie.Cookie apacheCookie) {
        HttpCookie cookie = new HttpCookie(apacheCookie.getName(), apacheCookie.getValue());
        cookie.setDomain(apacheCookie.getDomain());
        cookie.setPath(apacheCookie.getPath());
        cookie.setVersion(apacheCookie.getVersion());
        cookie.setSecure(apacheCookie.isSecure());
        
        return cookie;
    }

    /**
     * Converts a String cookie to an HttpCookie.
     * 
     * @param url The URL used for the domain and path of the cookie.
     * @param stringCookie The cookie in the form name=value.
     * @return The HttpCookie, or null if it could not be created.
     */

    static HttpCookie stringCookieToHttpCookie(URL url, String stringCookie) {
        URI uri = null;
        try {
            uri = new URI(url.toString());
        } catch (URISyntaxException use) {
            AuthProxy.clientLogger.logWarning("Exception creating URI while adding cookies: "+use.getLocalizedMessage());
        }
        
        if (uri != null) {
            String[] cookieNameValue = new String[2];
            int index = stringCookie.indexOf("=");
            // An index greater than zero requires a non-empty name, so "=x" and a string with no
            // equals sign both return null; the value is everything after the first equals sign,
            // trimmed.
            if (index > 0) {
                cookieNameValue[0] = stringCookie.substring(0,index);
                cookieNameValue[1] = stringCookie.substring(index+1);

                HttpCookie cookie = new HttpCookie(cookieNameValue[0].trim(), cookieNameValue[1].trim());
                cookie.setDomain(uri.getHost());
                cookie.setPath(uri.getPath());
                cookie.setVersion(0); //Set the cookie version to version 0.
                
                // The secure flag follows the URI scheme, as in addCookies.
                boolean isHTTPS = uri.getScheme().equalsIgnoreCase("https");
                cookie.setSecure(isHTTPS);

                return cookie;        
            }
        }
        
        return null;
    }

    /**
     * Adds the cookie to a list of cookies for the CookieManager to use when making requests.
     * @param url The URL is being requested.  This is used to determine the domain and path for the
     * cookie when it is added.
     * @param cookie An HttpCookie representing the cookie to set.
     * 
     */
    private static void addCookieIfNotExist(URL url, HttpCookie cookie) {
        URI uri = null;
        try {
            uri = new URI(url.toString());
        } catch (URISyntaxException use) {
            AuthProxy.clientLogger.logWarning("Exception creating URI while adding cookies: "+use.getLocalizedMessage());
        }
        
        if (uri != null && cookie != null) {
            CookieManager cm = (CookieManager) CookieHandler.getDefault();
            CookieStore cookieStore = cm.getCookieStore();
            List<HttpCookie> cookies = cookieStore.get(uri);
            
            // for each cookies, compare name and path, if exist, then do nothing, otherwise addNew
            if (cookies != null) {
                boolean exist = false;
                for (int i = 0; i < cookies.size(); i++) {
                    if (cookies.get(i).getName().equals(cookie.getName())) {
                        if (String.valueOf(cookies.get(i).getPath()).equals(String.valueOf(cookie.getPath()))) {
                            exist = true;
                            break;
                        }    
                    }    
                }
                
                if (!exist) {
                    cm.getCookieStore().add(uri, cookie);
                }
            }
        
        }
    }

    /**
     * Removes the cookie in the CookieManager to use when making requests.
     * @param url The URL is being requested.  This is used to determine the domain and path for the
     * cookie when it is removed
     * @param cookie A HttpCookie representing the cookie to remove
     * 
     */
    private static void removeCookie(URL url, HttpCookie cookie) {
        URI uri = null;
        try {
            uri = new URI(url.toString());
        } catch (URISyntaxException use) {
            AuthProxy.clientLogger.logWarning("Exception creating URI while removing cookie: "+use.getLocalizedMessage());
        }
        if (uri != null && cookie != null) {
            CookieManager cm = (CookieManager) CookieHandler.getDefault();
            CookieStore cookieStore = cm.getCookieStore();
            cookieStore.remove(uri, cookie);
        }
    }
    
    /**
     * Ensures a default CookieManager exists, then, unless AuthProxy is redirecting requests,
     * syncs WebView cookies and adds the route's cookie jar entries. WebView cookies go first and
     * route cookies are added only when no cookie with the same name and path exists, so the
     * WebView's value wins.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD) 
    private static void setCookieManager(final URL url) {
        if (CookieHandler.getDefault() == null) {
            CookieHandler.setDefault(new CookieManager());
        }

        if (!AuthProxy.isRedirectingRequests()) {
            // Put the webview cookies into the CookieManager every time a request is made.
            putWebviewCookiesIntoJavaCookieJar(url);
            // Get the cookies the Logon Manager has for the route of this url.
            SUPRoute supRoute = RouteManager.getRoute(url.toString());
            List<org.apache.http.cookie.Cookie> apacheCookies = supRoute.cookieJar.getCookies();
            if (apacheCookies.size() > 0) {
                AuthProxy.clientLogger.logDebug("The Logon Manager had cookies for this url.  Adding the cookies to this request if cookies with the same name don't already exist.");
            }
            
            //Add Logon session cookie only if it doesn't exist.
            for (int i=0; i<apacheCookies.size(); i++){
                org.apache.http.cookie.Cookie apacheCookie = apacheCookies.get(i);
                HttpCookie httpCookie = HttpsConnection.apacheCookieToHttpCookie(apacheCookie);
                HttpsConnection.addCookieIfNotExist(url, httpCookie);
            }    
        }    
    }

    /**
     * Puts Webview cookies into the Java cookie jar. New webview cookies are added to the java cookie jar,
     * and cookies previously added from the webview that are no longer there are removed.
     *
     * @param url The {@link java.net.URL} to get the webview cookies for.
     */
    
    static void putWebviewCookiesIntoJavaCookieJar(final URL url) {
        String webkitCookie = null;
        
        try {
            webkitCookie = AuthProxy.getCordovaInterface().getThreadPool().submit(new Callable<String>() {
                public String call() {
                    android.webkit.CookieManager.getInstance().removeExpiredCookie();
                    return android.webkit.CookieManager.getInstance().getCookie(url.toString());
                }
            }).get(250, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ie) {
            AuthProxy.clientLogger.logError("InterruptedException while getting webkit cookie: "+ie.getLocalizedMessage());
                SMPBasePlugin.logStackTrace(AuthProxy.clientLogger, ie);
        } catch (ExecutionException ee) {
            AuthProxy.clientLogger.logError("ExecutionException while getting webkit cookie: "+ee.getLocalizedMessage());
            SMPBasePlugin.logStackTrace(AuthProxy.clientLogger, ee);
        } catch (java.util.concurrent.TimeoutException te) {
            AuthProxy.clientLogger.logError("TimeoutException while getting webkit cookie: "+te.getLocalizedMessage());
            SMPBasePlugin.logStackTrace(AuthProxy.clientLogger, te);
        }
        
        if (webkitCookie != null) {
            String[] webkitCookies = webkitCookie.split(";");
            
            List<HttpCookie> newCookiesFromWebview = new LinkedList<HttpCookie>();
            List<HttpCookie> previousCookiesFromWebview = _cookiesAddedFromWebview.get(url);
            if (previousCookiesFromWebview == null) {
                previousCookiesFromWebview = new LinkedList<HttpCookie>();
            }

            for (int i = 0; i < webkitCookies.length; i++) {
                // A fragment that does not parse returns null; it is still put in the list, and
                // addCookieIfNotExist ignores it.
                HttpCookie cookie = stringCookieToHttpCookie(url,webkitCookies[i].trim());
                newCookiesFromWebview.add(cookie);
                
                // contains and remove use HttpCookie.equals on cookies from the last sync; the
                // remove shrinks the stored previous list so that afterwards it holds only cookies
                // that vanished.
                if (previousCookiesFromWebview.contains(cookie)) {
                    previousCookiesFromWebview.remove(cookie);
                } else {
                    //Add new cookie from the webView.
                    addCookieIfNotExist(url, cookie);
                }
            }
            
            // split always returns at least one element, so this holds whenever a cookie string
            // was read, and the map entry is replaced on each such sync.
            if (newCookiesFromWebview.size() > 0) {
                _cookiesAddedFromWebview.put(url, newCookiesFromWebview);
            }
            
            //Remove Previous cookies that are no longer in the webView.
            for (Iterator<HttpCookie> it = previousCookiesFromWebview.iterator(); it.hasNext(); ) {
                HttpCookie cookie = it.next();
                removeCookie(url, cookie);
            }
        }
    }

    /**
     * Sets the given cookies in the webview cookie manager for a URL.
     *
     * @param url A string containing the URL to set the cookies for.
     * @param cookiesToSet A list of strings representing the cookies that should be set, or null to set none.
     */
    private static void updateWebkitCookies(final String url, final List<String> cookiesToSet) {
        try
        {
            if (cookiesToSet != null) {
                
                AuthProxy.getCordovaInterface().getThreadPool().submit(new Callable<Void>(){
                    public Void call() {
                        for (int i = 0; i < cookiesToSet.size(); i++) {
                            android.webkit.CookieManager.getInstance().setCookie(url, cookiesToSet.get(i));
                        }
                        return null;
                    }}).get(250, TimeUnit.MILLISECONDS);    
            }
        } catch (InterruptedException ie) {
            AuthProxy.clientLogger.logError("InterruptedException while updating webkit cookie: "+ie.getLocalizedMessage());
                SMPBasePlugin.logStackTrace(AuthProxy.clientLogger, ie);
        } catch (ExecutionException ee) {
            AuthProxy.clientLogger.logError("ExecutionException while updating webkit cookie: "+ee.getLocalizedMessage());
            SMPBasePlugin.logStackTrace(AuthProxy.clientLogger, ee);
        } catch (java.util.concurrent.TimeoutException te) {
            AuthProxy.clientLogger.logError("TimeoutException while updating webkit cookie: "+te.getLocalizedMessage());
            SMPBasePlugin.logStackTrace(AuthProxy.clientLogger, te);
        }
    }
    
    /**
     * Empties the basic auth cache, so the next challenge for any host and realm starts again from
     * the request, logon or dialog.
     */
    static void clearCachedBasicAuthCredentials() {
        _cachedBasicAuthCredentials.clear();
    }
}
