package com.sap.mp.cordova.plugins.authProxy;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.sap.mobile.lib.request.RouteManager;
import com.sap.mobile.lib.request.SUPRoute;
import com.sap.mp.cordova.plugins.core.SMPBasePlugin;
import com.sap.smp.client.supportability.ClientLogger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.CookieHandler;
import java.net.CookieStore;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.X509KeyManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova plugin that sends native HTTP requests for JavaScript and, when config.xml or the launch
 * intent asks for it, routes WebView traffic through a local proxy. Nearly all state is static, so the last
 * initialized instance, reachable through getAnInstance, is the one every static helper and the
 * proxy code works against.
 */
public class AuthProxy extends SMPBasePlugin {

    /**
     * Set by initialize. When several instances are initialized, the last one wins and is what
     * getAnInstance returns; it is null until the first initialize.
     */
    private static AuthProxy _instance;
    /**
     * Refreshed in onResume as well as in initialize, so static helpers such as getSystemProxyInfo
     * see the activity that is currently running.
     */
    private static Activity _cordovaActivity;
    private static CordovaInterface _cordovaInterface;
    /**
     * Controls whether remapUri rewrites anything and which status is pushed to the page. It is
     * set true only in startInterceptingIfNeeded and set false only in stopIntercepting.
     */
    private static boolean _isRedirectingRequests = false;
    /**
     * Created once interception is switched on. stopIntercepting calls stop on it but keeps the
     * reference.
     */
    private static RequestRedirector _requestRedirector;
    /**
     * Starts as true. startInterceptingIfNeeded turns it off only when the mime type workaround
     * setting equals "false", ignoring case, and nothing in this class turns it back on.
     */
    private static boolean _useMimeTypeWorkaround = true;
    /**
     * Cached connection ID, also writable from page scripts through the JavaScript interface.
     * getAppCID treats null as "not looked up yet" and an empty string as "looked up, nothing
     * available". The reset-data message sets it back to null.
     */
    private static String _appCID;
    /**
     * Cached application ID; getAppID keeps only a non-null result, and nothing in this class
     * clears it.
     */
    private static String _appID;
    /**
     * Host names that were rewritten from https or registered by JavaScript.
     * addHttpsConversionHostUrl stores lowercased hosts, while remapUri stores URL.getHost as it
     * is. The set is shared with the JavaScript interface and handed out by
     * getHttpsConversionUrls.
     */
    private static HashSet<String> httpsConversionHostUrls = new HashSet<String>();
    private static CordovaWebView _webView;
    /**
     * Maps an endpoint string to whether its SAML authentication succeeded. execute writes it
     * under the map's own monitor and calls notifyAll, so a thread waiting on the map can wake and
     * read the result. A new map is created on each initialize, replacing earlier entries.
     */
    static HashMap<String, Boolean> _completedSAMLAuthentications;
    /**
     * Created in initialize; any static method that logs before then would find it null.
     */
    static ClientLogger clientLogger = null;
    /**
     * Set true under _lock when the page-finished message arrives, with notifyAll on _lock so
     * waiters wake; nothing in this class resets it to false.
     */
    static boolean _pageHasFinished = false;
    static Object _lock = new Object();
    /**
     * The useragentprefix preference from config.xml, else the launching intent's extras' value,
     * if present.
     */
    static String _userAgentPrefix = null;


    /**
     * Stores the Cordova objects in statics before anything else, so that later static calls work.
     * The user agent prefix takes the config.xml preference, with the intent extra used only as
     * its default. If the logon core plugin class cannot be loaded, interception is started here.
     * Otherwise interception waits for JavaScript to call the startInterceptingIfNeeded action.
     */
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        clientLogger = super.getLogger("SMP_AUTH_PROXY");
        _cordovaActivity = cordova.getActivity();
        _cordovaInterface = cordova;
        _instance = this;
        _webView = webView;
        _completedSAMLAuthentications = new HashMap<String, Boolean>();
        // Extras are null when the activity was launched without any, hence the null check before
        // reading the prefix from them.
        Bundle bundle = this.cordova.getActivity().getIntent().getExtras();
        _userAgentPrefix = preferences.getString("useragentprefix", bundle != null ? bundle.getString("useragentprefix") : null);
        // The presence of the logon plugin is probed by loading its class by name; only a
        // ClassNotFoundException counts as absent.
        boolean logonPluginPresent = true;
        try {
            Class.forName("com.sap.maf.html5.android.MAFLogonCoreCDVPlugin");
        } catch (ClassNotFoundException e) {
            logonPluginPresent = false;
        }
        if (!logonPluginPresent) {
            startInterceptingIfNeeded();
        }
    }

    public Uri remapUri(final Uri uri) {
        if (!_isRedirectingRequests ||
                uri.toString().contains("actuallylocalfile") ||
                !uri.getScheme().equalsIgnoreCase("https")) {
            return null;
        }

        try {
            URL url = new URL(uri.toString());
            // The contains check is only a shortcut; adding to a HashSet ignores duplicates
            // anyway.
            if (!getHttpsConversionUrls().contains(url.getHost())) {
                getHttpsConversionUrls().add(url.getHost());
            }
            // Only the scheme is replaced; host, any explicit port, path, query and fragment stay
            // as they were.
            return uri.buildUpon().scheme("http").build();
        } catch (MalformedURLException e) {
            // A malformed URL is logged, and the URI is left unchanged by falling through to
            // return null.
            clientLogger.logError("MalformedURLException in remapUri for Uri: " + uri.toString() + " message: " + e.getLocalizedMessage());
        }
        return null;
    }

    /**
     * Returns true for each known action and false otherwise, so that Cordova reports the action
     * as unknown. The two send actions return at once and finish later on a pool thread, reporting
     * through the callback. All other actions complete synchronously on the calling thread.
     */
    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) {
        clientLogger.logDebug("AuthProxy native code invoked with action: " + action);

        if (action.equals("sendRequest")) {

            // Network work runs off the calling thread. An AuthProxyException keeps its own error
            // and native codes; any other exception becomes ERR_UNKNOWN with its localized
            // message.
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        AuthProxy.this.sendRequest(args, callbackContext);
                    } catch (AuthProxyException ape) {
                        clientLogger.logError(ape.toString());
                        callbackContext.error(AuthProxy.createErrorObject(ape.getErrorCode(), ape.getMessage(), ape
                                .getNativeErrorCode()));
                    } catch (Exception e) {
                        clientLogger.logError(e.toString());
                        callbackContext.error(AuthProxy.createErrorObject(Consts.ERR_UNKNOWN, String.format(
                                "Unknown Error. Details : %s.", e.getLocalizedMessage()), null));
                    }
                }
            });

            return true;
        } else if (action.equals("sendRequest2")) {

            // Same wrapping as for sendRequest, but for the argument layout that carries an auth
            // configuration object.
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        AuthProxy.this.sendRequest2(args, callbackContext);
                    } catch (AuthProxyException ape) {
                        clientLogger.logError(ape.toString());
                        callbackContext.error(AuthProxy.createErrorObject(ape.getErrorCode(), ape.getMessage(), ape
                                .getNativeErrorCode()));
                    } catch (Exception e) {
                        clientLogger.logError(e.toString());
                        callbackContext.error(AuthProxy.createErrorObject(Consts.ERR_UNKNOWN, String.format(
                                "Unknown Error. Details : %s.", e.getLocalizedMessage()), null));
                    }
                }
            });

            return true;
        } else if (action.equals("putLogonCookiesIntoWebview")) {
            // optString gives an empty string for a missing argument. new URL rejects that inside
            // putLogonCookiesIntoWebview, which only logs it, so success is still reported.
            String url = args.optString(0);
            putLogonCookiesIntoWebview(url);
            callbackContext.success();
            return true;
        } else if (action.equals("samlAuthenticationComplete")) {
            String endpointParam = args.optString(0);
            // A missing second argument reads as false.
            Boolean success = new Boolean(args.optBoolean(1));
            clientLogger.logDebug("SAML authentication completed; succeeded: " + success);
            // Synchronizing on the map itself both guards the put and allows notifyAll, which
            // wakes any thread waiting on this map for the result.
            synchronized (_completedSAMLAuthentications) {
                _completedSAMLAuthentications.put(endpointParam, success);
                _completedSAMLAuthentications.notifyAll();
            }
            callbackContext.success();
            return true;
        } else if (action.equals("addHttpsConversionHostUrl")) {
            String url = args.optString(0);
            clientLogger.logDebug("Adding https conversion for host url: " + url);
            addHttpsConversionHostUrl(url);
            callbackContext.success();
            return true;
        } else if (action.equals("getHttpsConversionHosts")) {
            JSONArray conversionHosts = new JSONArray();
            // Copies the set into a JSON array in HashSet iteration order, which has no defined
            // order.
            Iterator<String> it = httpsConversionHostUrls.iterator();
            while (it.hasNext()) {
                conversionHosts.put(it.next());
            }
            callbackContext.success(conversionHosts);
            return true;
        } else if (action.equals("isInterceptingRequests")) {
            if (_isRedirectingRequests) {
                callbackContext.success(1);
                boolean notify = args.optBoolean(0);
                if (notify) {
                    RequestRedirector.notifyProxyChange(getAnInstance().webView, "127.0.0.1",
                            RequestRedirector.getInterceptorProxyPort());
                }
            } else {
                callbackContext.success(0);
            }
            return true;
        } else if (action.equals("getSAMLCookiesFromWebview")) {
            // A malformed URL fails the callback with the exception message. The cookie copy runs
            // only for a URL that parses.
            String urlString = args.optString(0);
            try {
                URL url;
                url = new URL(urlString);
                getSAMLCookiesFromWebview(url);
                callbackContext.success();
            } catch (MalformedURLException e) {
                clientLogger.logError("MalformedURLException: " + e.getLocalizedMessage());
                logStackTrace(clientLogger, e);
                callbackContext.error("MalformedURLException: " + e.getLocalizedMessage());
            }
            return true;
        } else if (action.equals("stopIntercepting")) {
            // Both toggles are guarded by the current flag, so a repeated call changes nothing and
            // still reports success.
            if (_isRedirectingRequests) {
                stopIntercepting();
            }
            callbackContext.success();
            return true;
        } else if (action.equals("startInterceptingIfNeeded")) {
            if (!_isRedirectingRequests) {
                startInterceptingIfNeeded();
            }
            callbackContext.success();
            return true;
        }

        clientLogger.logWarning("Unrecognized action: " + action);
        return false;
    }

    /**
     * Runs only when the config.xml preference, else the launch intent's extras, carries the "true"
     * flag. The extras key is looked up in lowercase. The redirector is created at most once while
     * redirecting is on, but JavaScript is told the current status on every call.
     */
    public static void startInterceptingIfNeeded() {
        // Everything here goes through getAnInstance, so initialize must have run before this is
        // called.
        Bundle config = getAnInstance().cordova.getActivity().getIntent().getExtras();
        // config.xml preferences count as well as the extras.
        config = config != null ? config : Bundle.EMPTY;

        if (config != null) {
            // The preference lookup falls back to the extras value, so the config.xml value wins
            // when both are set.
            String configRedirectRequests = getAnInstance().preferences.getString("SAPKapselHandleHttpRequests",
                    config.getString("SAPKapselHandleHttpRequests".toLowerCase(Locale.getDefault())));

            clientLogger.logDebug("configRedirectRequests: " + configRedirectRequests);
            // Matches "true" ignoring case. Any other value, or no value, leaves the current
            // state, and an active interception is never started twice.
            if (configRedirectRequests != null &&
                    configRedirectRequests.equalsIgnoreCase("true") &&
                    !_isRedirectingRequests) {
                // The flag is set before the listener and proxy are set up, so remapUri starts
                // rewriting immediately.
                _isRedirectingRequests = true;
                _requestRedirector = new RequestRedirector();
                // The socket listener is run by the Cordova thread pool.
                _requestRedirector
                        .setupSocketChannelListener(getAnInstance().cordova.getThreadPool());
                // WebView methods belong on the UI thread. The interface is added only when the
                // Cordova view is an android WebView, and it exposes setAppCID and
                // isHttpsConversionHost to page scripts under the name RequestInfoSetter.
                _cordovaInterface.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (getAnInstance().webView.getView() instanceof WebView) {
                            ((WebView) getAnInstance().webView.getView())
                                    .addJavascriptInterface(getAnInstance().new RequestInfoSetterJavascriptInterface(),
                                            "RequestInfoSetter");
                        }
                    }
                });

                // The WebView proxy is set on a pool thread, so the caller returns before it takes
                // effect.
                getAnInstance().cordova.getThreadPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        RequestRedirector.setWebViewProxy(getAnInstance().webView, "127.0.0.1",
                                RequestRedirector.getInterceptorProxyPort());
                    }
                });
            }
            // Called even when nothing changed, so the page always learns the current flag.
            notifyJavascriptRedirectingStatus();

            // Read on every call, whether or not interception started. Only the value "false",
            // ignoring case, changes the setting.
            String useMimeTypeWorkaround = getAnInstance().preferences.getString("SAPKapselUseMimetypeWorkaround",
                    config.getString("SAPKapselUseMimetypeWorkaround".toLowerCase(Locale.getDefault())));
            if (useMimeTypeWorkaround != null && useMimeTypeWorkaround.equalsIgnoreCase("false")) {
                _useMimeTypeWorkaround = false;
            }
        }
    }

    /**
     * Does nothing when no redirector was ever created. Otherwise the redirector stops for this
     * plugin's web view. The flag is then cleared, so remapUri returns null for every URI, and the
     * page is told.
     */
    void stopIntercepting() {
        if (AuthProxy._requestRedirector != null) {
            AuthProxy._requestRedirector.stop(this.webView);
            AuthProxy._isRedirectingRequests = false;
            notifyJavascriptRedirectingStatus();
        }
    }

    /**
     * Posts to the UI thread a javascript: URL that sets the page-side redirecting flag. The flag
     * is read when the runnable runs, not when it is posted, so two quick toggles both report the
     * later value.
     */
    private static void notifyJavascriptRedirectingStatus() {
        AuthProxy.getCordovaInterface().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String javascript =
                        "javascript:"
                                + "(function() {sap.AuthProxy._isRedirectingRequestsAndroid = "
                                + AuthProxy._isRedirectingRequests + ";"
                                + "})();";
                // Skipped when initialize never stored a web view.
                if (AuthProxy._webView != null)
                    AuthProxy._webView.loadUrl(javascript);
            }
        });
    }

    /**
     * Builds an object of the form {errorCode, description, nativeErrorCode}, leaving out
     * nativeErrorCode when it is null. Returns null instead of throwing when JSONObject rejects a
     * put, so callers may pass null to callbackContext.error.
     */
    static JSONObject createErrorObject(int errorCode, String description, Integer nativeErrorCode) {
        try {
            JSONObject result = new JSONObject();
            result.put("errorCode", errorCode);
            result.put("description", description);
            if (nativeErrorCode != null) {
                result.put("nativeErrorCode", nativeErrorCode);
            }
            return result;
        } catch (JSONException jse) {
            return null;
        }
    }

    /**
     * Sends an HTTP request and returns the result through the supplied callback context. Arguments array
     * <ol>
     * <li>HTTP request method</li>
     * <li>URL to which HTTP request should be sent</li>
     * <li>HTTP headers to be included in the request, as a datatype which is a list of key-value</li>
     * <li>request body</li>
     * <li>userName for basic authentication</li>
     * <li>password for basic authentication</li>
     * <li>timeout</li>
     * <li>certificates info</li>
     * </ol>
     *
     * @param args             list of request parameters, the arguments are as listed above
     * @param callbackContext  contains callback information.
     * @throws AuthProxyException Throws error objects
     */
    private void sendRequest(final JSONArray args, final CallbackContext callbackContext) throws AuthProxyException {
        // Each argument is read in its own try block, so that a bad value names its parameter in
        // the error. A JSON null in any position means the value was not given.
        RequestInfo requestInfo = new RequestInfo();

        try {
            String method = args.isNull(0) ? null : args.getString(0);
            requestInfo.setMethod(method);
        } catch (JSONException jse) {
            clientLogger.logError("JSON exception on argument 1 (method):\n" + jse.toString());
            throw new AuthProxyException(Consts.ERR_INVALID_PARAM_VALUE, String.format("Invalid Parameter Value for parameter: %s.", "method"), jse);
        }

        try {
            String url = args.isNull(1) ? null : args.getString(1);
            requestInfo.setUrl(url);
        } catch (JSONException jse) {
            clientLogger.logError("JSON exception on argument 2 (url):\n" + jse.toString());
            throw new AuthProxyException(Consts.ERR_INVALID_PARAM_VALUE, String.format("Invalid Parameter Value for parameter: %s.", "url"), jse);
        }

        try {
            JSONObject headers = args.isNull(2) ? null : args.getJSONObject(2);
            requestInfo.setHeaders(headers);
        } catch (JSONException jse) {
            clientLogger.logError("JSON exception on argument 3 header):\n" + jse.toString());
            throw new AuthProxyException(Consts.ERR_INVALID_PARAM_VALUE, String.format("Invalid Parameter Value for parameter: %s.", "header"), jse);
        }

        try {
            String requestBody = args.isNull(3) ? null : args.getString(3);
            requestInfo.setRequestBody(requestBody);
        } catch (JSONException jse) {
            clientLogger.logError("JSON exception on argument 4 (requestBody):\n" + jse.toString());
            throw new AuthProxyException(Consts.ERR_INVALID_PARAM_VALUE, String.format("Invalid Parameter Value for parameter: %s.", "requestBody"), jse);
        }

        try {
            String userName = args.isNull(4) ? null : args.getString(4);
            requestInfo.setUserName(userName);
        } catch (JSONException jse) {
            clientLogger.logError("JSON exception on argument 5 (userId):\n" + jse.toString());
            throw new AuthProxyException(Consts.ERR_INVALID_PARAM_VALUE, String.format("Invalid Parameter Value for parameter: %s.", "userId for basic authentication"), jse);
        }

        try {
            String password = args.isNull(5) ? null : args.getString(5);
            requestInfo.setPassword(password);
        } catch (JSONException jse) {
            clientLogger.logError("JSON exception on argument 6 (password):\n" + jse.toString());
            throw new AuthProxyException(Consts.ERR_INVALID_PARAM_VALUE, String.format("Invalid Parameter Value for parameter: %s.", "password for basic authentication"), jse);
        }

        try {
            int timeout = args.isNull(6) ? 60 : args.getInt(6); // Default timeout is 60.
            requestInfo.setTimeout(timeout);
        } catch (JSONException jse) {
            clientLogger.logError("JSON exception on argument 7 (timeout):\n" + jse.toString());
            throw new AuthProxyException(Consts.ERR_INVALID_PARAM_VALUE, String.format("Invalid Parameter Value for parameter: %s.", "timeout"), jse);
        }

        try {
            // CertSource.create receives null when the eighth argument is missing or null.
            CertSource certSource = CertSource.create(args.isNull(7) ? null : args.getJSONObject(7));
            requestInfo.setCertSource(certSource);
        } catch (JSONException jse) {
            clientLogger.logError("JSON exception on argument 8 (certSource):\n" + jse.toString());
            throw new AuthProxyException(Consts.ERR_INVALID_PARAM_VALUE, String.format("Invalid Parameter Value for parameter: %s.", "certSource"), jse);
        }

        // The send blocks this pool thread, and its exceptions propagate to the runnable in
        // execute, which turns them into error callbacks.
        JSONObject res = HttpsConnection.sendRequest(requestInfo);
        callbackContext.success(res);
    }

    /**
     * Reads the first four arguments the same way as sendRequest. The timeout is then taken from
     * index 4 instead of 6, and index 5 holds an auth configuration object in place of the user
     * name, password and certificate info. optJSONObject gives null when index 5 is missing or not
     * an object. The certificate source is taken from that configuration rather than from its own
     * argument.
     */
    private void sendRequest2(final JSONArray args, final CallbackContext callbackContext) throws AuthProxyException {
        RequestInfo requestInfo = new RequestInfo();

        try {
            String method = args.isNull(0) ? null : args.getString(0);
            requestInfo.setMethod(method);
        } catch (JSONException jse) {
            clientLogger.logError("JSON exception on argument 1 (method):\n" + jse.toString());
            throw new AuthProxyException(Consts.ERR_INVALID_PARAM_VALUE, String.format("Invalid Parameter Value for parameter: %s.", "method"), jse);
        }

        try {
            String url = args.isNull(1) ? null : args.getString(1);
            requestInfo.setUrl(url);
        } catch (JSONException jse) {
            clientLogger.logError("JSON exception on argument 2 (url):\n" + jse.toString());
            throw new AuthProxyException(Consts.ERR_INVALID_PARAM_VALUE, String.format("Invalid Parameter Value for parameter: %s.", "url"), jse);
        }

        try {
            JSONObject headers = args.isNull(2) ? null : args.getJSONObject(2);
            requestInfo.setHeaders(headers);
        } catch (JSONException jse) {
            clientLogger.logError("JSON exception on argument 3 header):\n" + jse.toString());
            throw new AuthProxyException(Consts.ERR_INVALID_PARAM_VALUE, String.format("Invalid Parameter Value for parameter: %s.", "header"), jse);
        }

        try {
            String requestBody = args.isNull(3) ? null : args.getString(3);
            requestInfo.setRequestBody(requestBody);
        } catch (JSONException jse) {
            clientLogger.logError("JSON exception on argument 4 (requestBody):\n" + jse.toString());
            throw new AuthProxyException(Consts.ERR_INVALID_PARAM_VALUE, String.format("Invalid Parameter Value for parameter: %s.", "requestBody"), jse);
        }

        try {
            int timeout = args.isNull(4) ? 60 : args.getInt(4); // Default timeout is 60.
            requestInfo.setTimeout(timeout);
        } catch (JSONException jse) {
            clientLogger.logError("JSON exception on argument 7 (timeout):\n" + jse.toString());
            throw new AuthProxyException(Consts.ERR_INVALID_PARAM_VALUE, String.format("Invalid Parameter Value for parameter: %s.", "timeout"), jse);
        }

        AuthConfiguration authConfig = new AuthConfiguration(args.optJSONObject(5));
        requestInfo.setAuthConfiguration(authConfig);
        requestInfo.setCertSource(authConfig.getCertSource());
        JSONObject res = HttpsConnection.sendRequest(requestInfo);
        callbackContext.success(res);
    }

    static Activity getCordovaActivity() {
        return _cordovaActivity;
    }

    static CordovaInterface getCordovaInterface() {
        return _cordovaInterface;
    }

    public static boolean isRedirectingRequests() {
        return _isRedirectingRequests;
    }

    /**
     * Only the static activity is refreshed here; the interface and the web view keep their values
     * from initialize.
     */
    public void onResume(boolean multitask) {
        _cordovaActivity = cordova.getActivity();
    }

    /**
     * Exposed to page scripts as RequestInfoSetter by startInterceptingIfNeeded. Methods of such
     * an interface are called on a WebView background thread, not the UI thread. It is a
     * non-static inner class, so it is created through an instance.
     */
    class RequestInfoSetterJavascriptInterface {
        public RequestInfoSetterJavascriptInterface() {
        }

        /**
         * Lets the page supply the connection ID; getAppCID then returns it without querying the
         * logon plugin.
         */
        @JavascriptInterface
        public void setAppCID(String appCID) {
            _appCID = appCID;
        }

        /**
         * Compares the lowercased host of the given URL against the conversion set.
         */
        @JavascriptInterface
        public boolean isHttpsConversionHost(String url) {
            return isHttpsConversionHostUrl(url);
        }
    }

    /**
     * The last initialized instance, or null before any initialize.
     */
    static AuthProxy getAnInstance() {
        return _instance;
    }

    static boolean isUsingMimeTypeWorkaround() {
        return _useMimeTypeWorkaround;
    }

    /**
     * Looks up and caches the connection ID. A cached non-null value, including an empty string,
     * is returned at once. Otherwise the logon core plugin's singleton is found by reflection and
     * asked for the secure store value. If that value is null and the plugin reports being the
     * passcode manager, an empty string is cached. A missing class also caches an empty string;
     * other reflection failures are only logged and leave null, so the next call tries again.
     */
    static String getAppCID() {
        if (_appCID != null) {
            return _appCID;
        }
        if (_appCID != null && _appCID.isEmpty()) {
            return null;
        }
        try {
            Class<?> logonCoreClass = Class.forName("com.sap.maf.html5.android.MAFLogonCoreCDVPlugin");
            Class<?>[] cArg = new Class[0];
            Method getInstance = logonCoreClass.getMethod("getInstance", cArg);
            cArg = new Class[1];
            cArg[0] = String.class;
            Method getSecureStoreObject = logonCoreClass.getMethod("getSecureStoreObject", cArg);
            Object[] oArg = new Object[0];
            Object mafLogonCoreCDVPlugin = getInstance.invoke(null, oArg);
            // A null singleton leaves the ID null, so the lookup repeats on the next call.
            if (mafLogonCoreCDVPlugin != null) {
                oArg = new Object[1];
                oArg[0] = "VK_CONNECTION_ID";
                _appCID = (String) getSecureStoreObject.invoke(mafLogonCoreCDVPlugin, oArg);
                if (_appCID == null) {
                    cArg = new Class[0];
                    Method isPasscodeManager = logonCoreClass.getMethod("isPasscodeManager", cArg);
                    oArg = new Object[0];
                    // The Boolean result is unboxed to decide whether to cache an empty string.
                    boolean logonIsPasscodeManager = (Boolean) isPasscodeManager.invoke(mafLogonCoreCDVPlugin, oArg);
                    if (logonIsPasscodeManager) {
                        _appCID = "";
                    }
                }
            }
        } catch (ClassNotFoundException e) {
            _appCID = "";
            clientLogger.logDebug("ClassNotFoundException while trying to get connection ID from Logon's datavault.");
        } catch (IllegalArgumentException e) {
            clientLogger.logWarning("IllegalArgumentException while trying to get connection ID from Logon's datavault: "
                     +  e.getLocalizedMessage());
        } catch (IllegalAccessException e) {
            clientLogger.logWarning("IllegalAccessException while trying to get connection ID from Logon's datavault: "
                     +  e.getLocalizedMessage());
        } catch (InvocationTargetException e) {
            clientLogger.logWarning("InvocationTargetException while trying to get connection ID from Logon's datavault: "
                     +  e.getLocalizedMessage());
        } catch (NoSuchMethodException e) {
            clientLogger.logWarning("NoSuchMethodException while trying to get connection ID from Logon's datavault: "
                     +  e.getLocalizedMessage());
        }
        return _appCID;
    }
    
    /**
     * The base class handles the message first, and its result is returned unchanged. Page
     * finished sets the flag under _lock and wakes waiters. Page started sets RequestWorker's flag
     * so that an error page is shown on failure. Reset data clears the cached basic-auth
     * credentials, all WebView cookies, the default java.net cookie store, the cached connection
     * ID and the SSL socket factories.
     */
    @Override
    public Object onMessage(String id, Object data) {
        Object result = super.onMessage(id, data);
        if ("onPageFinished".equals(id)) {
            synchronized (_lock) {
                _pageHasFinished = true;
                _lock.notifyAll();
            }
        } else if ("onPageStarted".equals(id)) {
            RequestWorker._showErrorPageOnFailure = true;
        } else if (id.equals("smp-reset-data")) {
            clientLogger.logDebug("reset data message received.");
            HttpsConnection.clearCachedBasicAuthCredentials();
            CookieManager webkitCookieManager = CookieManager.getInstance();
            if (webkitCookieManager != null) {
                webkitCookieManager.removeAllCookie();
            }
            // The default handler is null until something installs one, as
            // getSAMLCookiesFromWebview does.
            java.net.CookieManager javaCookieManager = (java.net.CookieManager) java.net.CookieManager.getDefault();
            if (javaCookieManager != null) {
                CookieStore javaCookieStore = javaCookieManager.getCookieStore();
                if (javaCookieStore != null) {
                    javaCookieStore.removeAll();
                }
            }
            // Cleared so that the next getAppCID call queries the logon plugin again.
            _appCID = null;
            SSLContextManager.clearSocketFactories();
        }
        return result;
    }

    private void addHttpsConversionHostUrl(String url) {
        Uri uri = Uri.parse(url);
        clientLogger.logDebug("adding https conversion host: " + uri.getHost());
        httpsConversionHostUrls.add(uri.getHost().toLowerCase(Locale.getDefault()));
    }

    private boolean isHttpsConversionHostUrl(String url) {
        Uri uri = Uri.parse(url);
        return httpsConversionHostUrls.contains(uri.getHost().toLowerCase(Locale.getDefault()));
    }

    /**
     * Returns the live set, not a copy; remapUri adds hosts to it through this getter.
     */
    static HashSet<String> getHttpsConversionUrls() {
        return httpsConversionHostUrls;
    }

    /**
     * Copies the logon route's cookies for the URL into both the WebView cookie manager and
     * HttpsConnection's cookie store, each with path /. If none of them is named X-SMP-APPCID and
     * a connection ID is known, that ID is added under both the X-SMP-APPCID and X-SUP-APPCID
     * names. A malformed URL is logged and stops the copy at that point.
     */
    private void putLogonCookiesIntoWebview(String urlString) {
        try {
            // Validates the url; throws MalformedURLException if it is invalid.
            new URL(urlString);
            SUPRoute supRoute = RouteManager.getRoute(urlString);
            List<Cookie> cookiesFromLogon = supRoute.cookieJar.getCookies();
            if (cookiesFromLogon.size() > 0) {
                clientLogger.logDebug("The Logon Manager had cookies for this url.  Adding the cookies to this request if cookies with the same name don't already exist.");
            }
            boolean appCIDSet = false;
            for (int i = 0; i < cookiesFromLogon.size(); i++) {
                Cookie apacheCookie = cookiesFromLogon.get(i);
                // Written with path / and the route cookie's own domain, so the WebView sends it
                // for every path on that domain.
                String cookieString =
                        apacheCookie.getName() + "=" + apacheCookie.getValue() + "; Path=/; Domain="
                                + apacheCookie.getDomain();
                CookieManager.getInstance().setCookie(urlString, cookieString);
                Uri uri = Uri.parse(urlString);
                uri = uri.buildUpon().path("/").build();
                HttpsConnection.addCookies(new URL(uri.toString()),
                        apacheCookie.getName() + "=" + apacheCookie.getValue());
                if (apacheCookie.getName().equals("X-SMP-APPCID")) {
                    appCIDSet = true;
                }
            }
            // The ID cookies are added only when no route cookie carried the X-SMP-APPCID name.
            if (!appCIDSet) {
                Uri uri = Uri.parse(urlString);
                if (getAppCID() != null) {
                    // The WebView copies pass through validateCookieValue, which yields an empty
                    // value when any character is a control code from 0 to 31.
                    String cookieStringSMP = "X-SMP-APPCID" + "=" + validateCookieValue(getAppCID()) + "; Path=/; Domain=" + uri.getHost();
                    CookieManager.getInstance().setCookie(urlString, cookieStringSMP);
                    String cookieStringSUP = "X-SUP-APPCID" + "=" + validateCookieValue(getAppCID()) + "; Path=/; Domain=" + uri.getHost();
                    CookieManager.getInstance().setCookie(urlString, cookieStringSUP);
                    uri = uri.buildUpon().path("/").build();
                    HttpsConnection.addCookies(new URL(uri.toString()),  "X-SMP-APPCID" +"=" + getAppCID());
                    HttpsConnection.addCookies(new URL(uri.toString()),  "X-SUP-APPCID" +"=" + getAppCID());
                }
            }
        } catch (MalformedURLException e) {
            clientLogger.logError("MalformedURLException while adding Logon cookies to java.net cookie jar: " + e.getLocalizedMessage());
            logStackTrace(clientLogger, e);
        }
    }

    /**
     * Moves the WebView's cookies for the URL into the logon route for that server and into the
     * default java.net cookie store. Before that, it stores REST as the preferred channel in a
     * private shared preferences file. Nothing happens to the route or store when the WebView has
     * no cookies for the URL.
     */
    private void getSAMLCookiesFromWebview(URL url) {

    	SharedPreferences prefs = cordova.getActivity().getSharedPreferences("MAF_PREFERENCE_FILE", Context.MODE_PRIVATE);
    	SharedPreferences.Editor edit = prefs.edit();
    	edit.putString("PREFERENCE_ID_PREFERRED_CHANNEL", "REST");
        // commit writes synchronously, so the preference is saved before any cookie work starts.
        edit.commit();
    	
        clientLogger.logDebug("getting SAML cookies from webview for url: " + url.toString());
        // getCookie returns a single "a=1; b=2" string with no domains or paths, so each cookie is
        // rebuilt with the derived domain, path / and the secure flag.
        String webkitCookieString = CookieManager.getInstance().getCookie(url.toString());
        List<org.apache.http.cookie.Cookie> samlCookies = new ArrayList<org.apache.http.cookie.Cookie>();
        if (webkitCookieString != null && webkitCookieString.length() > 0) {
        	String[] cookies;
			cookies = webkitCookieString.split(";");
            //setting cookie domain to the minimal domain portion after that is received from the server.
			String host = url.getHost();
			// Keeps the last two host labels with a leading dot. For example, "a.b.example.com"
			// gives ld 13 and lld 5, so domain is ".example.com"; a host of one or two labels is
			// kept whole.
			int ld = host.lastIndexOf(".");
			int lld = ld > 0 ? host.substring(0, ld).lastIndexOf(".") : -1;
            String domain = lld >= 0 ? host.substring(lld) : host;
            for (String cookie : cookies) {
				// The cookies are separated by "; ", so the space before a name is dropped.
				String[] nameValue = cookie.trim().split("=", 2);
				// Pieces without an "=" are dropped. Splitting with limit 2 keeps any "=" inside
				// the value, so "a=b=c" gives name a and value b=c.
				if (nameValue.length == 2 && nameValue[0] != null && nameValue[1] != null) {
					BasicClientCookie cookieObj = new BasicClientCookie(nameValue[0], nameValue[1]);
					cookieObj.setDomain(domain);
					cookieObj.setPath("/");
					cookieObj.setSecure(true);
					samlCookies.add(cookieObj);
				}
			}
        }
        if (samlCookies.size() > 0) {
            SUPRoute route;
            URL smpUrl = null;
            try {
        		// Only scheme, host and port are kept; path and query are dropped before the route
        		// key is built.
        		smpUrl = new URL(url.getProtocol(), url.getHost(), url.getPort(), "");
            	String smpUrlString = null;
                Map<String, Object> headers = null;
                List<org.apache.http.cookie.Cookie> reqCookies = new ArrayList<org.apache.http.cookie.Cookie>();
                int port = smpUrl.toURI().getPort();
                if (port == -1) {
                	if (smpUrl.toURI().getScheme().equalsIgnoreCase("https")) {
                		port = 443;
                	} else {
                		port = 80;
                	}
                }
                smpUrlString = smpUrl.toURI().getScheme() + "://" + smpUrl.toURI().getHost() + ":" + port;
                route = RouteManager.getRoute(smpUrlString);
        		// The route's header map keeps cookies as a List under "Cookie". An existing list
        		// has the SAML cookies appended; otherwise the list is stored, and the map is
        		// created when the route had none.
        		headers = route.supRoute;
        		if (headers != null) {
        			if (headers.get("Cookie") != null) {
        				reqCookies = (List<Cookie>) headers.get("Cookie");
            			reqCookies.addAll(samlCookies);
        				
        			} else {
        				headers.put("Cookie", samlCookies);
        			}
        		} else {
        			headers = new HashMap<String, Object>();
        			headers.put("Cookie", samlCookies);
        			route.supRoute = headers;
        		}
			} catch (MalformedURLException e) {
                clientLogger.logError("MalformedURLException while setting SAML cookies in SUPRoute: " + e.getLocalizedMessage());
                SMPBasePlugin.logStackTrace(clientLogger, e);
			} catch (URISyntaxException e) {
                clientLogger.logError("URISyntaxException while setting SAML cookies in SUPRoute: " + e.getLocalizedMessage());
                SMPBasePlugin.logStackTrace(clientLogger, e);
			}
            // Installs a java.net CookieManager as the process default when none is set, then adds
            // each SAML cookie with a null URI, converted by HttpsConnection.
            if (CookieHandler.getDefault() == null) {
                CookieHandler.setDefault(new java.net.CookieManager());
            }
            java.net.CookieManager cookieManager = (java.net.CookieManager) CookieHandler.getDefault();
            for (org.apache.http.cookie.Cookie cookie : samlCookies) {
                cookieManager.getCookieStore().add(null, HttpsConnection.apacheCookieToHttpCookie(cookie));
            }
        }
    }

    /**
     * Reloads the system proxy information: after a network change, the proxy of the new network
     * is the one that requests go through, and while intercepting the web view is pointed at the
     * interceptor again.
     */
    static void getSystemProxyInfo() {
        // Does nothing before initialize has stored an activity. The default proxy is recorded as
        // the original first, and only then is the web view pointed back at the interceptor.
        if (_cordovaActivity != null) {
            ConnectivityManager connectivity = (ConnectivityManager) _cordovaActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
            RequestRedirector.setOriginalProxy(connectivity.getDefaultProxy());
            if (_isRedirectingRequests) {
                RequestRedirector.notifyProxyChange(_webView, "127.0.0.1", RequestRedirector.getInterceptorProxyPort());
            }
        }
    }

    static CordovaWebView getWebView() {
        return _webView;
    }

    /**
     * Returns the value unchanged, or an empty string if any character has code 0 to 31; for
     * example, a tab (9) empties it. Characters such as ";" pass through untouched.
     */
    private String validateCookieValue(String cookieValue) {
        for (int i = 0; i < cookieValue.length(); i++) {
            char character = cookieValue.charAt(i);
            int asciiChar = character;
            if (asciiChar >= 0 && asciiChar <= 31) {
                clientLogger.logError("Cookie had invalid character(s).  Setting value to \"\".");
                return "";
            }
        }
        return cookieValue;
    }
    
    /**
     * Reads one secure store value from the logon core plugin's singleton by reflection. Returns
     * null when the class is missing, the singleton is null, or any reflection step fails.
     * Failures other than a missing class are logged with stack traces. Nothing is cached, so each
     * call reflects again.
     */
    static String getValueFromLogon(String logonDataVaultKey) {
        try {
            Class<?> logonCoreClass = Class.forName("com.sap.maf.html5.android.MAFLogonCoreCDVPlugin");
            Class<?>[] cArg = new Class[0];
            Method getInstance = logonCoreClass.getMethod("getInstance", cArg);
            cArg = new Class[1];
            cArg[0] = String.class;
            Method getSecureStoreObject = logonCoreClass.getMethod("getSecureStoreObject", cArg);
            Object[] oArg = new Object[0];
            Object mafLogonCoreCDVPlugin = getInstance.invoke(null, oArg);
            if (mafLogonCoreCDVPlugin == null) {
				return null;
			}
            oArg = new Object[1];
            oArg[0] = logonDataVaultKey;
            return (String) getSecureStoreObject.invoke(mafLogonCoreCDVPlugin, oArg);
        } catch (ClassNotFoundException e) {
            clientLogger.logDebug("ClassNotFoundException while trying to get value from Logon's datavault.");
        } catch (IllegalArgumentException e) {
            clientLogger.logError("IllegalArgumentException while trying to get value from Logon's datavault: "
                    + e.getLocalizedMessage());
            SMPBasePlugin.logStackTrace(clientLogger, e);
        } catch (IllegalAccessException e) {
            clientLogger.logError("IllegalAccessException while trying to get value from Logon's datavault: "
                    + e.getLocalizedMessage());
            SMPBasePlugin.logStackTrace(clientLogger, e);
        } catch (InvocationTargetException e) {
            clientLogger.logError("InvocationTargetException while trying to get value from Logon's datavault: "
                    + e.getLocalizedMessage());
            SMPBasePlugin.logStackTrace(clientLogger, e);
        } catch (NoSuchMethodException e) {
            clientLogger.logError("NoSuchMethodException while trying to get value from Logon's datavault: "
                    + e.getLocalizedMessage());
            SMPBasePlugin.logStackTrace(clientLogger, e);
        }
        return null;
    }
    
    /**
     * Calls the plugin's no-argument getRegistrationDetails method on its singleton. Passing null
     * as the parameter types and arguments is treated by reflection as an empty array. Returns
     * null on any failure or when the singleton is null.
     */
    static String[] getRegistrationDetailsFromLogon() {
        try {
            Class<?> logonCoreClass = Class.forName("com.sap.maf.html5.android.MAFLogonCoreCDVPlugin");
            Class<?>[] cArg = new Class[0];
            Method getInstance = logonCoreClass.getMethod("getInstance", cArg);
            Method getRegistrationDetails = logonCoreClass.getMethod("getRegistrationDetails", (Class[]) null);
            Object[] oArg = new Object[0];
            Object mafLogonCoreCDVPlugin = getInstance.invoke(null, oArg);
            if (mafLogonCoreCDVPlugin == null) {
				return null;
			}
            return (String[]) getRegistrationDetails.invoke(mafLogonCoreCDVPlugin, (Object[]) null);
        } catch (ClassNotFoundException e) {
            clientLogger.logDebug("ClassNotFoundException while trying to get value from Logon's datavault.");
        } catch (IllegalArgumentException e) {
            clientLogger.logError("IllegalArgumentException while trying to get value from Logon's datavault: "
                    + e.getLocalizedMessage());
            SMPBasePlugin.logStackTrace(clientLogger, e);
        } catch (IllegalAccessException e) {
            clientLogger.logError("IllegalAccessException while trying to get value from Logon's datavault: "
                    + e.getLocalizedMessage());
            SMPBasePlugin.logStackTrace(clientLogger, e);
        } catch (InvocationTargetException e) {
            clientLogger.logError("InvocationTargetException while trying to get value from Logon's datavault: "
                    + e.getLocalizedMessage());
            SMPBasePlugin.logStackTrace(clientLogger, e);
        } catch (NoSuchMethodException e) {
            clientLogger.logError("NoSuchMethodException while trying to get value from Logon's datavault: "
                    + e.getLocalizedMessage());
            SMPBasePlugin.logStackTrace(clientLogger, e);
        }
        return null;
    }

    /**
     * getAppID is invoked as a static method, with a null receiver. A null result is stored but
     * not treated as cached, so the next call reflects again.
     */
    static String getAppID() {
        if (_appID != null) {
            return _appID;
        }
        try {
            Class<?> logonCoreClass = Class.forName("com.sap.maf.html5.android.MAFLogonCoreCDVPlugin");
            Class<?>[] cArg = new Class[0];
            Method getAppID = logonCoreClass.getMethod("getAppID", cArg);
            Object[] oArg = new Object[0];
            _appID = (String) getAppID.invoke(null, oArg);
            return _appID;
        } catch (ClassNotFoundException e) {
            clientLogger.logDebug("ClassNotFoundException while trying to get value from Logon's appID.");
        } catch (IllegalArgumentException e) {
            clientLogger.logError("IllegalArgumentException while trying to get value from Logon's appID: "
                    + e.getLocalizedMessage());
            SMPBasePlugin.logStackTrace(clientLogger, e);
        } catch (IllegalAccessException e) {
            clientLogger.logError("IllegalAccessException while trying to get value from Logon's appID: "
                    + e.getLocalizedMessage());
            SMPBasePlugin.logStackTrace(clientLogger, e);
        } catch (InvocationTargetException e) {
            clientLogger.logError("InvocationTargetException while trying to get value from Logon's appID: "
                    + e.getLocalizedMessage());
            SMPBasePlugin.logStackTrace(clientLogger, e);
        } catch (NoSuchMethodException e) {
            clientLogger.logError("NoSuchMethodException while trying to get value from Logon's appID: "
                    + e.getLocalizedMessage());
            SMPBasePlugin.logStackTrace(clientLogger, e);
        }
        return null;
    }
    
    /**
     * Asks the logon plugin for an X509KeyManager for the current app ID, which getAppID resolves.
     * Each reflection failure is logged under its own message, and the method then returns null.
     */
    static X509KeyManager getLogonKeyManager() {
    	try {
            Class<?> logonCoreClass = Class.forName("com.sap.maf.html5.android.MAFLogonCoreCDVPlugin");
            Class<?>[] cArg = new Class[0];
            Method getInstance = logonCoreClass.getMethod("getInstance", cArg);
            cArg = new Class[1];
            cArg[0] = String.class;
            Method getLogonCertificate = logonCoreClass.getMethod("getLogonCertificate", cArg);
            Object[] oArg = new Object[0];
            Object mafLogonCoreCDVPlugin = getInstance.invoke(null, oArg);
            oArg = new Object[1];
            oArg[0] = getAppID();
            return  (X509KeyManager) getLogonCertificate.invoke(mafLogonCoreCDVPlugin, oArg);
		} catch (ClassNotFoundException e) {
			clientLogger.logError("Attempted to retrieve certificate from logon manager, but required library is missing!");
		} catch (NoSuchMethodException e) {
			clientLogger.logError("Attempted to retrieve certificate from logon manager, but required method is missing!");
		} catch (IllegalArgumentException e) {
			clientLogger.logError("Getting certificate from Logon Manager failed due to IllegalArgumentException: "+ e.getLocalizedMessage());
		} catch (IllegalAccessException e) {
			clientLogger.logError("Getting certificate from Logon Manager failed due to IllegalAccessException: " + e.getLocalizedMessage());
		} catch (InvocationTargetException e) {
			clientLogger.logError("Getting certificate from Logon Manager failed due to InvocationTargetException: " + e.getLocalizedMessage());
		}
    	return null;
    }
}
