/*
 * Holds security settings that JavaScript sends to this Cordova plugin, and answers from them
 * whether a named feature may run for a page URL. execute routes each action to a handler, and the
 * handlers keep what they receive in static fields: a Fiori URL split into scheme, host and port,
 * whitelist entries or an allow-all flag, and a module list. isFeatureEnabled allows a feature
 * only if two checks pass: the page's host matches the Fiori host or is whitelisted, and the
 * feature is mandatory or is not a key of the module list. Because the state is static, every
 * plugin instance shares it. The whitelist is read and written only under lockWhitelistUris.
 * initialize must run first, since it sets the logger and activity that later calls use.
 */
package com.sap.mp.settingsexchange;

import android.net.Uri;
import android.util.DisplayMetrics;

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
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsExchange extends SMPBasePlugin {

	/**
	 * Keys are the feature names to deny, and each value is an array of comma-separated JavaScript
	 * names. While this is null, no feature is denied on this check.
	 */
	private static JSONObject moduleList = null;

	static String LOGGER_TAG = "SMP_SETTINGS";
	public static ClientLogger clientLogger = null;
	
	private static String m_FioriURL = null;
	private static String m_fioriURLScheme = null;
	private static String m_fioriURLHost = null;
	/**
	 * Stays at its last value (0 at first) when a URL with no explicit port has a scheme other
	 * than http or https.
	 */
	private static int m_fioriURLPort;
	
	private static CordovaActivity cordovaActivity = null;
	
	private static HashMap mandatoryPlugins = null;
	
	private static ArrayList<String>  whiteListUris = null;
	
	/**
	 * Set by a "*" entry and never cleared afterwards. While true, every URL passes the whitelist
	 * check.
	 */
	private static boolean isAllUrlAllowed = false;
	
	/**
	 * Guards whiteListUris and isAllUrlAllowed, so setWhiteList cannot add entries while
	 * isFeatureEnabled is reading them.
	 */
	private static final Object lockWhitelistUris = new Object();

	/**
	 * Initializes the plugin, its logger and the hosting activity.
	 *
	 * @param cordova
	 * @param webView
	 */
	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
		clientLogger = super.getLogger(LOGGER_TAG);
	    cordovaActivity =  (CordovaActivity) cordova.getActivity();
	}
	
	/**
	 * Developer defined JavaScript API Mapping
	 * 
	 * @param action
	 * @param json
	 * @param callbackContext
	 */
	 @Override
	 public boolean execute(String action, JSONArray json, CallbackContext callbackContext) throws JSONException {
	 	// This action returns true at once. The next three actions run their handler and then
	 	// still go to super.execute, whose result is returned.
	 	if (action.equalsIgnoreCase("invalidateModuleList")) {
            invalidateModuleList(json, callbackContext);
            return true;
        } if(action.equalsIgnoreCase("setFioriURL")){
        	setFioriURL(json,callbackContext);
        } else if(action.equalsIgnoreCase("setWhiteList")){
        	setWhiteList(json,callbackContext); 
        } else if(action.equalsIgnoreCase("getScreenSize")){
        	getScreenSize(callbackContext);
    	}
        return super.execute(action, json, callbackContext);
    }
	 
	 public void getScreenSize(CallbackContext callbackcontext){
		 
		 DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics(); 
		 // Pixels divided by dots per inch gives inches on each axis. For example, 1080/420 ≈ 2.57
		 // and 1920/420 ≈ 4.57, so the diagonal is about 5.24 and the success value is "6.0".
		 float xval = metrics.widthPixels / metrics.xdpi; 
		 float yval = metrics.heightPixels / metrics.ydpi; 
		 double diagonalval = Math.sqrt(Math.pow(xval, 2) + Math.pow(yval, 2)); 
		 callbackcontext.success(Double.toString(Math.ceil(diagonalval)));
	 }
	 
    public static boolean compareUrls(String url1, String url2)
    {
    	Uri uri1 = Uri.parse(url1);
    	Uri uri2 = Uri.parse(url2);
 
    	String host1 = uri1 != null ? uri1.getHost() : null;
    	String host2 = uri2 != null ? uri2.getHost() : null;
    	
    	if(uri1 == null || uri2 == null || host1 == null || host2 == null){
    		return false;//hosts cannot be compared, so the urls are not treated as the same domain.
    	}
    	
    	if(host1.compareToIgnoreCase(host2) == 0){
    		return true;
    	} else{
    		return false;
    	}
    }

    
    public void setWhiteList(JSONArray params,CallbackContext callbackContext){
    	
    	 synchronized (lockWhitelistUris){
    		 
	    	String url = null;
	    				
			try {
				// Only the first array element is read. A missing first element reports an error
				// and leaves the whitelist unchanged.
				url = params.getString(0);
			} catch (JSONException e) {
				callbackContext.error("White list enforcment failed with exception");
				return;
			}
			
			if(whiteListUris == null){
				whiteListUris = new ArrayList<String>();
			}
			// Success is reported before the entry is stored. The lock is still held, so no check
			// can run until the store finishes.
			callbackContext.success();
			
			if(url!=null){
				if(url.equalsIgnoreCase("*")){
					isAllUrlAllowed = true; 
				} else{
					whiteListUris.add(url);
				}
			} 	
    	 }
	}//end of setWhiteList
    
    public void setFioriURL(JSONArray params,CallbackContext callbackContext){
    	try {
			String url = params.getString(0);
			m_FioriURL =  url;
			
	    	// Everything below recomputes the shared scheme, host and port from the new URL, for
	    	// use by isFeatureEnabled and the getters.
	    	Uri fioriUri = Uri.parse(m_FioriURL);
	    	m_fioriURLScheme = fioriUri != null ? fioriUri.getScheme() : null;
	    	m_fioriURLHost = fioriUri != null ? fioriUri.getHost() : null;
			int fioriUriPort = fioriUri != null ? fioriUri.getPort() : -1;
			
			
			// With no explicit port, http becomes 80 and https becomes 443. With no scheme at all,
			// the else branch stores -1.
			if(fioriUriPort == -1 && m_fioriURLScheme != null){
				if(m_fioriURLScheme.compareToIgnoreCase("http") == 0){
					m_fioriURLPort = 80;
				} else if(m_fioriURLScheme.compareToIgnoreCase("https") == 0){
					m_fioriURLPort = 443;
				}
				
			} else {
				m_fioriURLPort = fioriUriPort;
			}
		} catch (JSONException e) {
			// A bad parameter keeps the previous URL settings and sends no callback.
			clientLogger.logDebug("Invalid paramenter in seFioriURL");
		}	
    }
    
    public static String getFioriURL() {
    	return m_FioriURL;
    }
    
           
    public static String getFiroriURLScheme() {
    	return m_fioriURLScheme;
    }

    
    public static String getFioriURLHost() {
    	return m_fioriURLHost;
    }
    
    
    public static int getFioriURLPort() {
    	return m_fioriURLPort;
    }

    public static  CordovaActivity getActivity(){
    	return cordovaActivity;
    }
    
    /**
     * Built on first use. These names pass the feature check even if they appear in the module
     * list.
     */
    public static  HashMap getMandatoryPlugin(){
    	
    	if(mandatoryPlugins == null){
	    	mandatoryPlugins = new HashMap();
	    	mandatoryPlugins.put("Logging", "Logging");
	    	mandatoryPlugins.put("toolbar", "toolbar");
	    	mandatoryPlugins.put("CoreAndroid", "CoreAndroid");
	    	mandatoryPlugins.put("Whitelist", "Whitelist");
	    	mandatoryPlugins.put("Device", "Device");
    	}
    	
    	return mandatoryPlugins;
    }
    
    public static boolean compareUrlWithRegEx(String url,String regEx){
		
    	Uri urlForm = Uri.parse(url);
    	String mutableString = regEx;
        // turn the whitelist entry into a host pattern; a leading "*." matches any optional subdomain
        mutableString = mutableString.replaceAll("\\.", "\\\\.");
        mutableString = mutableString.replaceAll("\\*\\\\.", "([^\\\\.]*\\\\.)?");
        String hostName = urlForm != null ? urlForm.getHost() : null;
        
        int l = hostName != null ? hostName.length() : 0;
        if (l <= 0) {return false;}
        Pattern p;
        try {
            p = Pattern.compile(mutableString,Pattern.CASE_INSENSITIVE);
        } catch (PatternSyntaxException e) {
            // an entry that is no pattern, such as "*bad", matches no host
            return false;
        }
        Matcher m = p.matcher(hostName);
        return m.matches();
	}

   
    /**
     * Callers must already hold lockWhitelistUris. Each entry is tried first as a case-insensitive
     * exact string, then as a host pattern.
     */
    private static boolean checkForWhitelist(String currentUrl){
	 if(isAllUrlAllowed  == false){
			if(whiteListUris != null){
				int len = whiteListUris.size();	

                for(int i=0;i<len;i++){
                	if(whiteListUris.get(i).equalsIgnoreCase(currentUrl)){
                		//matched
                		return true;
                	}else if (compareUrlWithRegEx(currentUrl,whiteListUris.get(i))){
                		//matched
                		return true;
                	}
                }
                return false;
			} else{
				return false;
			}
		} else{
			return true;
		}
	}
    
    
    public static boolean isFeatureEnabled(String featureName,String currentUrl){
        synchronized (lockWhitelistUris){
			boolean isurlAllowed = false;
			boolean isFeatureAllowed = false;

	    	if(currentUrl != null){
	    		Uri  localUri = Uri.parse(currentUrl);
	    		String localUriScheme = localUri != null ? localUri.getScheme() : null;
	    		
	        	//for non-file urls, check the host against the fiori url when one is set
	        	if(localUri != null && localUriScheme != null && localUriScheme.compareToIgnoreCase("file")!= 0 && getFioriURL() != null){
	        		if(compareUrls(currentUrl,getFioriURL()) == false){
	        			clientLogger.logError("plugin "+featureName+" is disabled by foriURL security policy");
	        			isurlAllowed = checkForWhitelist(currentUrl);
	        		} //is different domain, so it must be whitelisted
	        		else {//is same domain
	                	isurlAllowed = true;
	                }
	        	}else{//file url or no fiori security policy is specified. So make isurlAllowed to be true
	        		isurlAllowed = true;
	        	}
	        } else { // if currentUrl is NULL  then set isurlAllowed to be true
	        	isurlAllowed = true;
	        }

			try {
				// JSONObject.get throws JSONException when the key is absent, so the catch below
				// is the usual allow path. A feature is denied only when its name is a key of
				// moduleList and not a mandatory name.
				if (getMandatoryPlugin().containsKey(featureName)== true){
					isFeatureAllowed = true;
				} else if(moduleList == null){
					isFeatureAllowed = true;
				} else if(moduleList.get(featureName) == null){
					isFeatureAllowed= true;
				}else{
					isFeatureAllowed = false;
				}
			} catch (JSONException e) {
				isFeatureAllowed = true;
			}

	    	if( isFeatureAllowed == true  && isurlAllowed == true){
		    	return true;
		    } else{
		    	return false;
		    }
        } //Sync Block ends
    }
    
    public void invalidateModuleList(JSONArray params, CallbackContext callbackContext) {
        
        try {
            String jsonString = params.getString(0);
            // A parse failure throws before this assignment, so the old list stays. A later
            // failure inside the loop leaves the new list stored even though an error is reported.
            moduleList = new JSONObject(jsonString);
            if (moduleList != null) {
                Iterator<?> keys = moduleList.keys();
                while( keys.hasNext() ) {
                    String plugin = (String)keys.next();
                    JSONArray obj =  moduleList.getJSONArray(plugin);
                    
                    int size = obj.length();
                    String undefineString = "";
                    for(int k=0;k<size;k++){
                    	String name = (String)obj.get(k);
                    	// Each comma-separated name gets an assignment, prepended in turn. For
                    	// example, ["a,b","c"] yields "c=null;b=null;a=null;".
                    	String[] nameList = name.split(",");
                    	int namelen = nameList.length;
                    	for(int j =0;j<namelen;j++){
                    		undefineString = nameList[j]+"=null;" + undefineString;
                    	}
                    }//end of for
                    // Sends one script per module key, clearing those JavaScript names in the web
                    // view.
                    webView.sendJavascript(undefineString);
                }
            }//end of if moduleList != null.
            callbackContext.success("Feature vector enforcement completed");
        } catch (JSONException e) {
        	callbackContext.error("Feature vector enforcment failed with exception");
        }
    }//end of invalidateModuleList
} //end of class
