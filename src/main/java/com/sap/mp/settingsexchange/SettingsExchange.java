/*
 * Stores settings sent from JavaScript in static fields: the Fiori URL, whitelist entries, a list
 * of modules to disable, and connection info. It then uses them to decide whether a plugin may run
 * for the page now shown. execute routes each action to a handler. setFioriURL and setWhiteList
 * fill the state that isUrlAllowed and checkForWhitelist read. invalidateModuleList fills
 * moduleList, which isFeatureEnabled consults together with the URL check under lockWhitelistUris.
 * onMessage repeats the URL check after each page load, and the static getters return null for the
 * activity and web view until initialize has run.
 */
package com.sap.mp.settingsexchange;

import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.widget.Toast;

import com.sap.mp.cordova.plugins.core.SMPBasePlugin;
import com.sap.smp.client.supportability.ClientLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsExchange extends SMPBasePlugin
{
	/**
	 * Parsed from the JSON passed to invalidateModuleList; each key names a feature that
	 * isFeatureEnabled reports as disabled, and null means no feature is disabled.
	 */
	private static JSONObject moduleList=null;
    static String LOGGER_TAG = "SMP_SETTINGS";
    
    public static ClientLogger clientLogger = null;

    private static String m_FioriURL;
    private static String m_fioriURLScheme;
    private static String m_fioriURLHost;
    private static int m_fioriURLPort;
    
    private static final int MAX_TOAST_TIMES = 3; // The max amount of times the disallowed-url toast is shown
    
    private static CordovaActivity cordovaActivity = null;
    private static CordovaWebView cordovaWebView = null;
    private static HashMap mandatoryPlugins = null; //List of mandatory plugins for SMP to work
    /**
     * Guarded by lockWhitelistUris; entries are compared as exact URLs, as hosts and as host
     * patterns in checkForWhitelist.
     */
    private static ArrayList<String> whiteListUris=null;
    /**
     * Set by a "*" entry in setWhiteList and cleared on "smp-reset-data"; when true,
     * checkForWhitelist accepts every URL.
     */
    private static boolean isAllUrlAllowed = false; 
    private static boolean isFioriClient = false;
    
    private static final Object lockWhitelistUris = new Object();
    private static JSONArray connectionInformation = null;
    private static SharedPreferences sharedPrefs = null;
    
    @Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) 
    {       
		super.initialize(cordova, webView);
		clientLogger = super.getLogger(LOGGER_TAG);
		cordovaActivity = (CordovaActivity)cordova.getActivity();    	
		cordovaWebView = webView;
		// A registered "FioriClient" plugin turns on the disallowed-URL toast in onMessage.
		CordovaPlugin fioriClient = this.webView.getPluginManager().getPlugin("FioriClient");
		isFioriClient = (fioriClient != null);
    }    
    
    @Override
    public boolean execute(String action, JSONArray args,CallbackContext callbackContext) throws JSONException
	{        
		// Only this branch returns directly; every other action, handled or not, still goes to
		// super.execute, whose result is returned.
		if(action.equalsIgnoreCase("invalidateModuleList"))
		{
			invalidateModuleList(args, callbackContext);
		  	return true;
		}
		else if(action.equalsIgnoreCase("setFioriURL"))
		{
			setFioriURL(args, callbackContext);
		}
		else if(action.equalsIgnoreCase("setWhiteList"))
		{
			setWhiteList(args, callbackContext);
		}
		else if(action.equalsIgnoreCase("getScreenSize"))
		{
			getScreenSize(callbackContext);
		}
		else if(action.equalsIgnoreCase("getConnectionInfo"))
		{
			getConnectionInfo(args, callbackContext);
		}
		else if(action.equalsIgnoreCase("setConnectionInfo"))
		{
			setConnectionInfo(args, callbackContext);
		}
		return super.execute(action, args, callbackContext);		
	}    
	
    /**
     * Replies with the first element of the array last given to setConnectionInfo; before any call
     * it reports "{}" through the error callback.
     */
    public void getConnectionInfo(JSONArray args, CallbackContext callbackContext)
    {    	
    	if (connectionInformation != null) {
    		try {
        		callbackContext.success(connectionInformation.getJSONObject(0));
			} catch (JSONException ex) {
	       		callbackContext.error(ex.toString());
			}
    	} else {
    		// Passing empty JSON object to JS
    		callbackContext.error("{}");
    	}
    }
    
    public void setConnectionInfo(JSONArray args, CallbackContext callbackContext)
    {    	
    		// Keeps the whole argument array as is, so getConnectionInfo can later read its first
    		// object.
    		connectionInformation = args;
    		callbackContext.success();
    }    
    
    
    
    public void getScreenSize(CallbackContext callbackcontext)
    {
    	 DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
    	 // Width and height in inches; for example 1080 px at 432 dpi is 2.5 and 1920 px at 432
    	 // dpi is about 4.44.
    	 float xval = metrics.widthPixels/metrics.xdpi;
    	 float yval = metrics.heightPixels/metrics.ydpi;
    	 double diagonalval = Math.sqrt(Math.pow(xval, 2)+Math.pow(yval, 2));
    	 
    	 // The diagonal is rounded up to whole inches before conversion, so the example gives
    	 // sqrt(6.25 + 19.75) ≈ 5.10, sent as "6.0".
    	 callbackcontext.success(Double.toString(Math.ceil(diagonalval)));
    }
    
    public static boolean compareUrls(String url1, String url2) 
    {
    	String regexpression = "^([a-zA-Z])+://(.+)";  
    	
        if(!url1.matches(regexpression)){
        	url1 =  "http://"+url1;
        }
         if(!url2.matches(regexpression)){
        	 url2 =  "http://"+url2;
         }

        Uri uri1 = Uri.parse(url1);
        Uri uri2 = Uri.parse(url2);
        String host1 = (uri1 != null) ? uri1.getHost() : null;
        String host2 = (uri2 != null) ? uri2.getHost() : null;  
        if(uri1 == null || uri2 == null || (host1 == null || host2 == null) ) {
        	return true;
        }
        boolean resultvalue = false;
        if(host1.compareToIgnoreCase(host2)==0)
        {
        	resultvalue = true;
        }
        else
        	resultvalue = false;
        
        return resultvalue;
    }
    
    


    @Override
	public Object onMessage(String id, Object data)
	{
    	  if (id.equals("smp-reset-data"))
    	  {
    		// A reset forgets whitelist entries and the wildcard but keeps the Fiori URL, so
    		// checks still compare against it afterwards.
    		synchronized (lockWhitelistUris)
    		{
    			if(whiteListUris!=null)
    				whiteListUris.clear();
    			isAllUrlAllowed = false;
    		}
    	  } 
    	  else if (id.equals("onPageFinished"))
		{
    		String currentUrl = webView.getUrl();
			boolean urlAllowed;
			synchronized (lockWhitelistUris)
			{
				// isUrlAllowed reads the whitelist without locking, so it is called only inside
				// this lock.
				urlAllowed = isUrlAllowed(currentUrl, "");
			}
			// Tells other plugins through the web view's message channel whether the current page
			// passed the check.
			webView.postMessage("updateNoBridge", urlAllowed);
			
			if (urlAllowed == false && isFioriClient == true) {
				sharedPrefs = PreferenceManager.getDefaultSharedPreferences(cordova.getActivity());				 
				// The counter is kept in default shared preferences, so the toast appears at most
				// MAX_TOAST_TIMES times across app launches, not per page.
				int toast_times = sharedPrefs.getInt("toastTimes", 0);
				if ( toast_times < MAX_TOAST_TIMES) {
					Toast toast = Toast.makeText(getActivity(), cordova.getActivity().getString(R.string.toastMsg), Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.BOTTOM, 0, 100);					
					toast.show();
					toast_times++;
					 SharedPreferences.Editor editor = sharedPrefs.edit();
					 editor.putInt("toastTimes", toast_times);
					 editor.apply();					
				}				
			}
		}    	
    	  return super.onMessage(id, data);
	}     
    
    public void setWhiteList(JSONArray args, CallbackContext callbackcontext)
    {
		synchronized (lockWhitelistUris)
		{
			String url = null;
			try 
			{
				url = args.getString(0);
			} 
			catch (JSONException e) 
			{
				callbackcontext.error("White list enforcment failed with exception");
				return;
			}

			if(whiteListUris==null)
			{	
				whiteListUris = new ArrayList<String>();
			}
			// Success is reported once the argument is read, before the entry is stored; each call
			// adds one entry, and repeated URLs are kept as duplicates.
			callbackcontext.success();
			
			if(url != null)
			{
			    if (url.equalsIgnoreCase("*") == true) 
			    {
			    	isAllUrlAllowed = true;
			    }
			    else 
			    {
					whiteListUris.add(url);
			    }
			}
		}
    }
    
	public void setFioriURL(JSONArray args, CallbackContext callbackContext)
	{
		try 
		{	
			String url = args.getString(0);
			m_FioriURL = url;
			
			Uri fioriUri = Uri.parse(url);
			
			m_fioriURLScheme = (fioriUri != null) ? fioriUri.getScheme() : null;
			m_fioriURLHost = (fioriUri != null) ? fioriUri.getHost() : null;
			// Uri.getPort returns -1 when the URL names no port.
			int fioriUriPort = (fioriUri != null) ? fioriUri.getPort() : -1;
			
			if ( (fioriUriPort == -1) && (m_fioriURLScheme != null))
			{
				if (m_fioriURLScheme.compareToIgnoreCase("http") == 0)
				{
					m_fioriURLPort = 80;
				}
				else
				{
					if (m_fioriURLScheme.compareToIgnoreCase("https") == 0)
					{
						m_fioriURLPort = 443;
					}
				}
			}
			else 
			{
				m_fioriURLPort = fioriUriPort;
			}
			callbackContext.success();
		} 
		catch (JSONException e) 
		{
			// A missing argument is only logged, and no callback is invoked.
			clientLogger.logDebug("Invalid paramenter in seFioriURL");
		}
	}
	
	
	   
	public static String getFioriURL()
	{
		return m_FioriURL;
	}    
	
	public static String getFiroriURLScheme()
	{
		return m_fioriURLScheme;
	}
	
	public static String getFioriURLHost()
	{
		return m_fioriURLHost;
	}
	public static int getFioriURLPort()
	{
		return m_fioriURLPort;
	}
	
	public static CordovaActivity getActivity()
	{
		return cordovaActivity;
	}

	public static CordovaWebView getWebView()
	{
		return cordovaWebView;
	}
	
	
	/**
	 * Built lazily on first call; these plugin names bypass both the URL check and the module list
	 * in isFeatureEnabled.
	 */
	public static HashMap getMandatoryPlugin()
	{
		if (mandatoryPlugins == null)
		{
			mandatoryPlugins = new HashMap();
			mandatoryPlugins.put("Logging", "Logging");
			mandatoryPlugins.put("toolbar", "toolbar");
			mandatoryPlugins.put("CoreAndroid", "CoreAndroid");
			mandatoryPlugins.put("Whitelist", "Whitelist");
			mandatoryPlugins.put("Device", "Device");
			mandatoryPlugins.put("File", "File");
		}
		return mandatoryPlugins;
	}
	
	/**
	 * Turns a whitelist entry into a case-insensitive pattern matched against the whole host of
	 * url; "*.example.com" becomes "([^\.]*\.)?example\.com", which matches "a.example.com" and
	 * "example.com" but not "a.b.example.com".
	 */
	public static boolean compareUrlWithRegEx(String url, String regEx) 
    {
        Uri urlForm = Uri.parse(url);
        // Escape dots and turn a leading "*." wildcard into an optional subdomain group
        String dotsEscaped = regEx.replaceAll("\\.", "\\\\.");
        String hostPattern = dotsEscaped.replaceAll("\\*\\\\.", "([^\\\\.]*\\\\.)?");
       
        String hostName = (urlForm != null) ? urlForm.getHost() : null;
        int l=(hostName != null) ? hostName.length() : 0;
        if(l>0)
        {
        	 Pattern p;
        	 try
        	 {
        		 p = Pattern.compile(hostPattern, Pattern.CASE_INSENSITIVE);
        	 }
        	 catch (PatternSyntaxException e)
        	 {
        		 // an entry that is no pattern, such as "*bad", matches no host
        		 return false;
        	 }
             Matcher m = p.matcher(hostName);
             return m.matches();
     	}
        else
        {
        	return false;
        }
        
    }
	
	/**
	 * Checks each entry in turn: an exact URL match ignoring case, then a host match via
	 * compareUrls, then a host pattern match. The first hit wins. Callers must hold
	 * lockWhitelistUris.
	 */
	private static boolean checkForWhitelist(String currentUrl)
	{		
		if(isAllUrlAllowed == true)
		{
			return true;
		}
		
		if(whiteListUris!=null)
		{	
			int len= whiteListUris.size();
			for(int i=0;i<len;i++)
			{
				if(whiteListUris.get(i).equalsIgnoreCase(currentUrl))
				{		 
					return true;
				}
				
				if(compareUrls(currentUrl, whiteListUris.get(i))||compareUrlWithRegEx(currentUrl, whiteListUris.get(i)))
				{
					return true;
				}
			}
		}
		
		return false;
	}
	
    private static boolean isUrlAllowed(String currentUrl, String featureName)
    {
    	boolean isUrlAllowed = false;
    	if (currentUrl != null)
    	{
    		Uri localUri = Uri.parse(currentUrl);
    		String localUriScheme = (localUri != null) ? localUri.getScheme() : null;
    		// Null or scheme-less URLs, file URLs, and any URL checked before setFioriURL has been
    		// called are all allowed.
    		if ( (localUri == null) || (localUriScheme == null) || (localUriScheme.compareToIgnoreCase("file") == 0) || (getFioriURL() == null))
    		{
    			// Always allow the following urls
    			// 1. url with any of the malformed scheme
    			// 2. url with this scheme file://
    			// 3. SetFioriURL is not used by admin
    			isUrlAllowed = true;
    		}
    		else if (compareUrls(currentUrl, getFioriURL()) == false)
    		{
    			//SetFioriURL has been used
    			//check if admin has placed the current URL in the white list    			
				if(featureName.equals("") == false)
				{
        			clientLogger.logError("plugin " + featureName + " is disabled by fioriURL security policy");
				} 	
        		isUrlAllowed = checkForWhitelist(currentUrl);
    		}
    		else
    		{
    			// Allow current Url because it matches the fiori URL
    			isUrlAllowed = true;
    		}
    	}
    	else
    	{
    		//Allow all
    		isUrlAllowed = true;
    	}
    	
		return isUrlAllowed;
    }
    
    
	
	public static boolean isFeatureEnabled(String featureName, String currentUrl)
	{	
		boolean isurlAllowed = false;
		synchronized(lockWhitelistUris)
		{
			// The mandatory plugin map is read under the same lock as the whitelist, so a
			// concurrent setWhiteList can't change entries mid-check.
			if (getMandatoryPlugin().containsKey(featureName) == false)
			{
				isurlAllowed = isUrlAllowed(currentUrl, featureName);
			}
			else
			{
				isurlAllowed = true;
			}
			
			
			boolean isFeatureAllowed = false;
		
			try 
			{
				if (getMandatoryPlugin().containsKey(featureName))
				{
					isFeatureAllowed = true;
				}
				else if (moduleList == null)
				{
					isFeatureAllowed = true;
				}
				else if (moduleList.get(featureName) != null)
				{
					isFeatureAllowed = false;
				}
				else
				{
					isFeatureAllowed = true;
				}
				
			} 
			catch (JSONException e) 
			{
				isFeatureAllowed = true;
			}
			
			
		    if (isFeatureAllowed) {
		    	clientLogger.logDebug("For plugin [" + featureName + "]" + " The feature is enabled" );
		    } else {
		    	clientLogger.logDebug("For plugin [" + featureName + "]" + " The feature is disabled" );
		    }
			
			if(isurlAllowed) {
				clientLogger.logDebug("For plugin [" + featureName + "]" + " The Url is enabled" );
			} else {
				clientLogger.logDebug("For plugin [" + featureName + "]" + " The Url is disabled" );				
			}
			
			// A feature runs only when it is not listed in moduleList and the URL check passed;
			// mandatory plugins pass both.
			return isFeatureAllowed && isurlAllowed;
		}
	}
	
	public void invalidateModuleList(JSONArray args, CallbackContext callbackContext)
	{
		try 
		{
			String jsonString = args.getString(0);
			
			// Replaces the previous list entirely; invalid JSON leaves moduleList unchanged and is
			// reported through the catch below.
			moduleList = new JSONObject(jsonString);
			
			JSONArray obj;
			if(moduleList != null)
			{
				Iterator <?> keys = moduleList.keys();
				
				while(keys.hasNext()) 
				{
					 String key = (String)keys.next();
					 // Each value must be an array of strings, each holding comma-separated
					 // JavaScript names.
					 obj = moduleList.getJSONArray(key);
					 int size = obj.length();
					 
					 String undefineString = "";
					 
					 for(int i = 0; i < size; i++)
					 {
						String name = (String) obj.get(i); 
						String[] nameList = name.split(",");
						int namelen = nameList.length;
						
						for(int j = 0; j < namelen; j++)
						{	
						    // Each name is prepended, so ["a,b"] builds "a=null;" and then
						    // "b=null;a=null;", setting those globals to null in the page.
						    undefineString = nameList[j] + "=null;" + undefineString;
						}
					}
					
					// One script is sent per key, and features already nulled stay so until the
					// page reloads.
					webView.sendJavascript(undefineString);
				}	
			}
			
			callbackContext.success("Feature vector enforcement completed");
		}
		catch (JSONException e) 
		{
			callbackContext.error("Feature vector enforcment failed with exception");
		}
	}
}
