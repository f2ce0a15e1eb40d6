package com.sap.mp.cordova.plugins.online;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Build;
import android.text.InputType;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sap.mp.cordova.plugins.core.SMPBasePlugin;
import com.sap.smp.client.supportability.ClientLogger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.ICordovaHttpAuthHandler;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This plugin handles online content in the web view: it applies the configured user agent
 * prefix and suffix, shows a busy indicator while remote pages load, answers HTTP auth requests
 * and loads local error pages when a page fails to load.
 */
public class Online extends SMPBasePlugin {

    /**
     * This function is used for initialization of the plugin after it is created. At this point, it
     * will retrieve any of the user agent settings that are found in the configuration file, and
     * apply them. It also reads whether the busy indicator should be used.
     *
     * This function will be automatically called by Cordova, and passed the required interface
     * objects.
     *
     * @param cdv - This is the interface used to control the main Cordova activity.
     * @param cwv - This is the interface used to control the web view.
     */
    @SuppressLint("NewApi")
	@Override
    public void initialize(CordovaInterface cdv, CordovaWebView cwv) {
        // clientLogger is static, so each initialize replaces the logger shared by all instances.
        super.initialize(cdv, cwv);
        clientLogger = super.getLogger(LOGGER_TAG);
        // Static, so getCordovaInterface returns the interface of the most recently initialized
        // instance.
        _cordovaInterface = cdv;
        // The web view's own certificate errors and HTTP auth challenges go to the Online client.
        if (cwv.getView() instanceof SystemWebView) {
            ((SystemWebView) cwv.getView()).setWebViewClient(new OnlineWebViewClient(cdv, cwv));
        }
   
        // Get the config file
        ConfigXmlParser parser = new ConfigXmlParser();
        // The app's config.xml is parsed again each time the plugin is initialized.
        parser.parse(cdv.getActivity());
        CordovaPreferences pref = parser.getPreferences();

        // Get the user agent items we want
        String prefix = pref.getString("useragentprefix", null);
        String suffix = pref.getString("useragentsuffix", null);

        // If prefix or suffix items are set, find the user agent, then modify
        // the user agent to add the prefix or suffix, as needed.
        if (prefix != null || suffix != null) {
            boolean changed = false;

            if (this.webView.getView() instanceof WebView) {
                WebView wv = (WebView) this.webView.getView();

                String agent = wv.getSettings().getUserAgentString();

                // The contains checks keep this idempotent: initializing again does not add the
                // prefix or suffix twice. For example, prefix "P", suffix "S" and agent "A" give
                // "P A S".
                if (prefix != null && !agent.contains(prefix)) {
                    agent = prefix + " " + agent;
                    changed = true;
                }

                if (suffix != null && !agent.contains(suffix)) {
                    agent += " " + suffix;
                    changed = true;
                }

                if (changed)
                    wv.getSettings().setUserAgentString(agent);
            }

            // The same change is applied to the http.agent system property, which Java's own HTTP
            // connections in this process send. With the default "", prefix "P" and suffix "S"
            // give "P  S", with two spaces.
            String http_agent = System.getProperty("http.agent", "");
            // Reset, so a change to the WebView's agent alone does not cause the property to be
            // rewritten.
            changed = false;

            if (prefix != null && !http_agent.contains(prefix)) {
                http_agent = prefix + " " + http_agent;
                changed = true;
            }

            if (suffix != null && !http_agent.contains(suffix)) {
                http_agent += " " + suffix;
                changed = true;
            }

            if (changed) {
                System.setProperty("http.agent", http_agent);
            }
        }

        // Defaults to false, and then showBusyIndicator does nothing.
        _useProgress = pref.getBoolean("usebusyindicator", false);
    }

    /**
     * This function will handle the calls from JavaScript. It is called automatically from
     * Cordova, and is the function that is automatically called to pass the command from
     * JavaScript to the native plugin side.
     *
     * @param action The action item from JavaScript that is handled by this plugin
     * @param args Any arguments passed from the JavaScript side
     * @param callcontext Used to specify a callback to be executed when the processing function has
     * 					  finished.
     * @return true if the action was handled, otherwise false.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callcontext) throws JSONException
    {

    	if ("showBusyIndicator".equals(action)){
        	showBusyIndicator();
        	callcontext.success();
        	return true;
        }
    	else if ("hideBusyIndicator".equals(action)){
        	hideBusyIndicator();
        	callcontext.success();
        	return true;
        }
        // Returning false makes Cordova report the action as not found to JavaScript.
        return false;
    }

    /**
     * This function remaps requests for "actuallylocalfile/" onto the app's local www assets.
     *
     * @param uri The url that should be remapped if it's a local file request
     * @return The remapped or unchanged URI.
     */
    @Override
    public Uri remapUri(Uri uri) {
        // The result starts from the base mapping and is replaced only for the local file prefix.
        Uri remapped_uri = super.remapUri(uri);
        String ssp = uri.getEncodedSchemeSpecificPart();

        if (ssp != null) {
            // Convert ///some/extra/stuff to /some/extra/stuff, so we can then
            // check if it is a local file request.
            while (ssp.startsWith("/") && ssp.length() > 1)
                ssp = ssp.substring(1);

            if (ssp.startsWith(LOCAL_FILE_PREFIX)) {
                String path = ssp.substring(LOCAL_FILE_PREFIX.length());

                remapped_uri = Uri.parse("file:///android_asset/www/" + path);
            }
        }

        return (remapped_uri);
    }

    /**
     * This function will display the progress bar. It will also create it, if it is not already
     * created.
     */
    private void showBusyIndicator() {
        // Nothing is shown unless "usebusyindicator" is true in the config.
        if (_useProgress) {
            // The bar is created only once. It is built on the calling thread but added to the
            // content view on the UI thread.
            if (_progressBar == null) {
                // Enable Indeterminate ProgressBar
                _progressBar = new ProgressBar(cordova.getActivity()); 
                //Setting the scale of indicator
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
	                _progressBar.setScaleX(0.4f);
	    	        _progressBar.setScaleY(0.4f);
                }
				cordova.getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        //Get Activity Content View
                        FrameLayout mContentView = (FrameLayout) cordova.getActivity().getWindow().getDecorView().findViewById(android.R.id.content);
                        //add the progress bar to Main - Content View
                        mContentView.addView(_progressBar);
                    }
                });
                
            }
            
            // This runnable is queued after the addView one on the same UI thread, so the bar is
            // already in the layout when it is made visible.
            cordova.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                      _progressBar.setVisibility(View.VISIBLE);
                }
            });
           
        }
    }
    
    /**
     * This function will hide the progress bar.
     */
    private void  hideBusyIndicator() {
        // Before the first show there is no bar, and this does nothing. INVISIBLE keeps the bar in
        // the layout, so the next show only flips visibility.
        if (_progressBar != null)
        	cordova.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                      _progressBar.setVisibility(View.INVISIBLE);
                }
            });
    }

    /**
     * This function handles HTTP/S auth. Credentials from the logon data vault are used once if the
     * host and port match, otherwise the authentication dialog is displayed.
     *
     * @return Always true.
     */
    @Override
    public boolean onReceivedHttpAuthRequest(CordovaWebView view, ICordovaHttpAuthHandler handler, String host, String realm)
    {
    	// The dialog is shown unless the vault credentials are used below.
    	boolean displayDialog = true;
    	
    	//get host name from logon data vault
        String hostNameLogonDataVault = getValueFromLogon(VAULT_KEY_HOST_NAME);
       
    	//get host name and port from http auth message
        String hostNameAuth = host;
        String portNameAuth = null;
        String portLogonDataVault = null;
        
        // The host may arrive as "name:port". The vault port is compared only when a port is
        // present. A colon at index 0 is not treated as a separator.
        int colonIndex = hostNameAuth.indexOf(":");
        if(colonIndex > 0){
        	portNameAuth = hostNameAuth.substring(colonIndex + 1);
        	hostNameAuth = hostNameAuth.substring(0, colonIndex);
        	portLogonDataVault = getValueFromLogon(VAULT_KEY_HOST_PORT);
        }
    	
        // The host name is compared without regard to case, and the port as an exact string. Vault
        // credentials are used at most once per plugin instance, so a later challenge always shows
        // the dialog.
        if(hostNameLogonDataVault != null && hostNameLogonDataVault.equalsIgnoreCase(hostNameAuth) && 
        		(portNameAuth == null || portNameAuth.equals(portLogonDataVault)) && !_usedCredentialsFromLogon){
        	
	    	String login = getValueFromLogon(VAULT_KEY_ENDPOINT_USER);
	        String passcode = getValueFromLogon(VAULT_KEY_ENDPOINT_PASSWORD);
	        
	        // If either value is missing, the dialog is shown and the credentials still count as
	        // unused.
	        if(login != null && passcode != null){
	        	displayDialog = false;
	        	_usedCredentialsFromLogon = true;
	        	handler.proceed(login, passcode);
	        }
	    }
            
        if(displayDialog){
        	showBasicAuthDialog(view, handler, host, realm);
        }
        return true;
    }

    /**
     * This function handles the retrieval of values from the Logon's datavault. It uses reflection
     * so it can be non-dependent on the Logon Core plugin - as such, it will do nothing if logon
     * isn't being used.
     *
     * @param key The key value to search for.
     * @return If the value has been found, the corresponding object. Otherwise, null if the value
     *         could not be found, or Logon plugin is not present.
     */
    private String getValueFromLogon(String key) {
        Object result = null;

        try
        {
        	Class<?> c;
        	// Looked up by reflection, so there is no build dependency on the Logon plugin.
        	// Without it, this logs at debug level and returns null.
        	c = Class.forName("com.sap.maf.html5.android.MAFLogonCoreCDVPlugin");
        	Method m = c.getMethod("getInstance",  new Class[] {});
            Method getSecureStoreObj = c.getMethod("getSecureStoreObject", new Class[] {String.class});

            Object inst = m.invoke(null, new Object[] {} );

            // The plugin class can be present without an instance; that case also yields null.
            if(inst == null)
            	return null;

            result = getSecureStoreObj.invoke(inst, new Object[] {key});

        }
        catch (ClassNotFoundException e) {
        	clientLogger.logDebug("ClassNotFoundException while trying to get value from Logon's datavault.");
		}
        catch (IllegalArgumentException e) {
        	clientLogger.logDebug("IllegalArgumentException while trying to get value from Logon's datavault: " + e.getLocalizedMessage());
        	logStackTrace(clientLogger, e);
		}
        catch (IllegalAccessException e) {
        	clientLogger.logDebug("IllegalAccessException while trying to get value from Logon's datavault: " + e.getLocalizedMessage());
			logStackTrace(clientLogger, e);
		}
        catch (InvocationTargetException e) {
        	clientLogger.logDebug("InvocationTargetException while trying to get value from Logon's datavault: " + e.getLocalizedMessage());
            logStackTrace(clientLogger, e);
		}
        catch (NoSuchMethodException e){
        	clientLogger.logDebug("NoSuchMethodException while trying to get value from Logon's datavault: " + e.getLocalizedMessage());
            logStackTrace(clientLogger, e);
        }
        if (result != null)
            return (String)result;
        return null;
    }

    /**
     * This function will create and display the basic auth dialog on the screen. It is called when
     * someone requests auth.
     *
     * @param view The calling view
     * @param httpAuthHandler The handler to call if the proceed or cancel buttons are pressed.
     * @param host The host that is requesting auth
     * @param realm Realm to display on the dialog
     */
    private void showBasicAuthDialog(CordovaWebView view, final ICordovaHttpAuthHandler httpAuthHandler, String host, String realm) {
        LinearLayout info = new LinearLayout(cordova.getActivity());
        info.setOrientation(LinearLayout.VERTICAL);

        // The minimum width is in pixels, not density-independent units.
        info.setMinimumWidth(600);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);

        info.setLayoutParams(layoutParams);

        TextView tv = new TextView(cordova.getActivity());
        tv.setText("The server " + host + " requires a username and password.\n" + "Realm: " + realm);

        info.addView(tv);

        final EditText userName = new EditText(cordova.getActivity());
        userName.setHint("Login");
        info.addView(userName);

        final EditText passcode = new EditText(cordova.getActivity());
        passcode.setHint("Password");
        passcode.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        info.addView(passcode);

        // The dialog is not cancelable, so only OK or Cancel closes it, and the handler gets
        // exactly one call either way.
        AlertDialog.Builder dialog = new AlertDialog.Builder(cordova.getActivity()).setTitle("Enter Credentials").setView(info).setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Empty fields are passed on as empty strings.
                        httpAuthHandler.proceed(userName.getText().toString(), passcode.getText().toString());
                        dialog.dismiss();
                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        httpAuthHandler.cancel();
                    }
                });

        // Cancel the display of the dialog if the app is not in the foreground. We do this by
        // checking to see if the activity is, in fact, finishing. The request is then cancelled.
        if (view != null && !cordova.getActivity().isFinishing()) {
            dialog.show();
        } else {
            httpAuthHandler.cancel();
        }
    }

    /**
     * We override onMessage to use <code>onPageStarted</code> and <code>onPageFinished</code> to call
     * <code>showBusyIndicator</code> and <code>hideBusyIndicator</code>, to inject cordova.js into
     * loaded pages and to load the local error pages on certificate and load errors.
     *
     * WARNING MUST call super.onMessage(id, data); when extending this onMessage function.
     *
     * @param id Type of message
     * @param data Message data
     * @return a new object for <code>onReceivedError</code>, otherwise the result of super.onMessage.
     */
    @Override
    public Object onMessage(String id, Object data) {
        // The base class sees every message first. The result is replaced only for
        // onReceivedError.
        Object result = super.onMessage(id, data);

        // If started loading with non-local file, show busy indicator
        if ("onPageStarted".equals(id)) {
        	//Hide the busy indicator for non-http pages
        	if(data.toString().toLowerCase().startsWith("http")){
        		showBusyIndicator();
        	}
        	else{
        		hideBusyIndicator();
        	}
        }
        // When finished loading, hide the busy indicator
        else if ("onPageFinished".equals(id)) { 	 
        	hideBusyIndicator();
        	String url = (String)data;
        	// Skipped for about:blank, and while the web view has no current URL.
        	if(url != null && !url.equals("about:blank") &&  webView.getUrl() != null ){
	            String js = "javascript:(function() {"
						+ "try{"
						+ "    if(window.location.href !== 'about:blank' && typeof cordova === 'undefined'){"
						+ "        var script = document.createElement('script');"
						+ "        script.type = 'text/javascript';"
						+ "        script.src = 'HTTPS://"+LOCAL_FILE_PREFIX+"cordova.js';"
						+ "        document.head.appendChild(script);"
						+ "    }"
						+ "} catch (err) {"
						+ "    console.log ('cordova injection error: ' + err.message);"
						+ "}"
						+ "}" + ")();";
	            webView.loadUrl(js);
        	}
        }
        else if (SMP_SSL_ERROR_BAD_SERVER_CERTIFICATE.equals(id)) {
        	JSONObject errorData = null;
        	String url = null;
        	try {
        		errorData = (JSONObject)data;
				String failingUrl = errorData.getString("url");
				// Without an errorType no error page is loaded, but the busy indicator is still
				// hidden below.
				if(errorData.has("errorType") && errorData.getString("errorType") != null){
					String description = errorData.optString("description", "Server certificate failed validation.");

					// Each value is encoded on its own, so a "&" or "?" in the failing URL cannot
					// split the page's query. The certificate is always reported as "not
					// available".
					url = SSL_ERROR_PAGE + "?errorMessage=" + Uri.encode(description) +
		                    "&" + "failingUrl=" + Uri.encode(failingUrl) +
		                    "&cert=" + Uri.encode("not available") +
		                    "&errorType=" + Uri.encode(errorData.getString("errorType"));
					loadErrorScreen(url);
				}
			} catch (JSONException e) {
				clientLogger.logError("JSONExcaption during retrieving error data: " + e.getLocalizedMessage());
				logStackTrace(clientLogger, e);
			}
        	 
            hideBusyIndicator();
        }
        else if ("onReceivedError".equals(id)) {
        	hideBusyIndicator();
        	 
        	JSONObject errorData = null;
        	String url = null;
        	try {
        		errorData = (JSONObject)data;
				String failingUrl = errorData.getString("url");
				if(errorData.has("errorType") && errorData.getString("errorType") != null){
					// The host error page gets only the failing URL and error type.
					url = HOST_ERROR_PAGE +"?" + "failingUrl=" + Uri.encode(failingUrl) +
							"&errorType=" + Uri.encode(errorData.getString("errorType"));
					loadErrorScreen(url);
				}
        	}
        	catch (JSONException e) {
				clientLogger.logError("JSONExcaption during retrieving error data: " + e.getLocalizedMessage());
				logStackTrace(clientLogger, e);
			}
        	// The result is always non-null for onReceivedError, even when no error page was
        	// loaded.
        	result = new Object();
        }
        return result;
    }
    /**
     * This function stops the current load and loads the given error page on the UI thread.
     * 
     * @param url - error page url
     */
    private void loadErrorScreen(final String url){
    	Activity activity = cordova.getActivity();
    	// WebView calls run on the UI thread. The current load is stopped before the error page is
    	// loaded in its place.
    	activity.runOnUiThread(new Runnable(){
    		public void run() {
    			webView.stopLoading();
    			clientLogger.logInfo(url);
    			webView.loadUrl(url);
    		}
    	});
    }

    /**
     * This function handles URL loading of the host error page.
     *
     * @param url The url being loaded
     * @return true if the url is the host error page, otherwise false.
     */
    @Override
    public boolean onOverrideUrlLoading(String url)
    {
	    // Only the bare host error page URL matches. The page loaded above with a query string
	    // does not, so it loads normally.
	    if(url != null && url.equals(HOST_ERROR_PAGE)){
	    	return true;
	    }
        return false;
    }

    static CordovaInterface getCordovaInterface() {
        return _cordovaInterface;
    }

    static String LOGGER_TAG = "SMP_ONLINE";
    /** Defines the Online plugin logger instance */
    static ClientLogger clientLogger = null;

    private static CordovaInterface _cordovaInterface;
    
    /** Event raised when server certificate fails validation */
    private static final String SMP_SSL_ERROR_BAD_SERVER_CERTIFICATE = "smpSslErrorBadServerCertificate";

    /** Path prefix that is remapped onto the local www assets. */
    private static final String LOCAL_FILE_PREFIX = "actuallylocalfile/";

    /** Defines the progress bar object. */
    private ProgressBar _progressBar;

    /** Defines if progress bar should even be used or not. */
    private boolean _useProgress = false;

    /**
     * Defines if the plugin has already used the credentials from the Logon data vault or not,
     * so that we don't use them more than once.
     */
    private boolean _usedCredentialsFromLogon = false;

    /** Defines the username key name in the Logon data vault. */
    static final String VAULT_KEY_ENDPOINT_USER = "VK_ENDPOINT_USER";

    /** Defines the password key name in the Logon data vault. */
    static final String VAULT_KEY_ENDPOINT_PASSWORD = "VK_ENDPOINT_PASSWORD";
    
    /** Defines the Host Name key in the Logon data vault. */
    static final String VAULT_KEY_HOST_NAME = "VK_HOST_NAME";
    
    /** Defines the Port key in the Logon data vault. */
    static final String VAULT_KEY_HOST_PORT = "VK_HOST_PORT";
    
    /** Specifies the URL of the SSL error page */
    static final String SSL_ERROR_PAGE = "file:///android_asset/www/CertificateErrorPage.html";
    
    /** Specifies the URL of the Host error page */
    static final String HOST_ERROR_PAGE = "file:///android_asset/www/CannotReachHost.html";

}
