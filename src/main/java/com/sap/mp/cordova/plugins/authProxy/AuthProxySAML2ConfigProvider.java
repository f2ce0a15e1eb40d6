/*
 * Answers a SAML2 challenge with settings fetched by reflection from the Logon Cordova plugin. It
 * calls the plugin's static getInstance, then getSAMLSettings on that instance, and reads three
 * string keys from the returned JSON. A SAML2Config is built only when both the endpoint and the
 * redirect parameter were read. Any lookup failure is logged and yields null, so the caller gets
 * no config.
 */
package com.sap.mp.cordova.plugins.authProxy;

import com.sap.mp.cordova.plugins.core.SMPBasePlugin;
import com.sap.smp.client.httpc.authflows.SAML2Config;
import com.sap.smp.client.httpc.authflows.SAML2ConfigProvider;
import com.sap.smp.client.httpc.events.IReceiveEvent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

// This class is to support SAML 2 authentication flow in AuthProxy for Logon API.
public class AuthProxySAML2ConfigProvider implements SAML2ConfigProvider {

	@Override
	public SAML2Config onSAML2Challenge(IReceiveEvent receiveEvent) {
		SAML2Config samlConfig;
		String authChallengeHeader = null;
		String endpoint = null;
		String redirectParam = null;
		
		// get SAML settings information from Logon manager.
		try {
			Class<?> mafLogonCoreCDVPluginClass = Class.forName("com.sap.maf.html5.android.MAFLogonCoreCDVPlugin");
			Method getInstanceMethod = mafLogonCoreCDVPluginClass.getMethod("getInstance", new Class[]{});
			Method samlSettingsMethod = mafLogonCoreCDVPluginClass.getMethod("getSAMLSettings", new Class[]{});
			Object mafLogonCoreCDVPluginInstance = getInstanceMethod.invoke(null, new Object[]{});

			// A missing plugin instance ends the method with null before getSAMLSettings is
			// invoked.
			if (mafLogonCoreCDVPluginInstance == null) {
				return null;
			}
			JSONObject samlSettings = (JSONObject) samlSettingsMethod.invoke(mafLogonCoreCDVPluginInstance, new Object[]{});

			if (samlSettings != null) {
				// getString throws JSONException when a key is missing, which skips the remaining
				// reads; for example, with no header key all three values stay null and the method
				// returns null.
				authChallengeHeader = samlSettings.getString("saml2.web.post.authchallengeheader.name");
				AuthProxy.clientLogger.logDebug("AuthProxySAML2ConfigProvider authChallengeHeader: " + authChallengeHeader);
				
				endpoint = samlSettings.getString("saml2.web.post.finish.endpoint.uri");
				AuthProxy.clientLogger.logDebug("AuthProxySAML2ConfigProvider endpoint: " + endpoint);
				
				redirectParam = samlSettings.getString("saml2.web.post.finish.endpoint.redirectparam");
				AuthProxy.clientLogger.logDebug("AuthProxySAML2ConfigProvider redirectParam: " + redirectParam);
			} else {
				AuthProxy.clientLogger.logDebug("AuthProxySAML2ConfigProvider could not retrieve SAML settings from the Logon plugin.");
			}
			
		} catch (ClassNotFoundException e) {
			// A missing plugin class is logged at debug level only and without a stack trace,
			// unlike the other failures below.
			AuthProxy.clientLogger.logDebug("ClassNotFoundException while trying to get SAML settings from Logon's datavault.");
		} catch ( IllegalArgumentException e) {
			AuthProxy.clientLogger.logWarning("IllegalArgumentException while trying to get SAML settings from Logon's datavault: " + e.getLocalizedMessage());
			SMPBasePlugin.logStackTrace(AuthProxy.clientLogger, e);
		} catch (IllegalAccessException e) {
			AuthProxy.clientLogger.logWarning("IllegalAccessException while trying to get SAML settings from Logon's datavault: " + e.getLocalizedMessage());
			SMPBasePlugin.logStackTrace(AuthProxy.clientLogger, e);
		} catch (InvocationTargetException e) {
			AuthProxy.clientLogger.logWarning("InvocationTargetException while trying to get SAML settings from Logon's datavault: " + e.getLocalizedMessage());
			SMPBasePlugin.logStackTrace(AuthProxy.clientLogger, e);
		}
		catch(NoSuchMethodException e){
			AuthProxy.clientLogger.logWarning("NoSuchMethodException while trying to get SAML settings from Logon's datavault: " + e.getLocalizedMessage());
			SMPBasePlugin.logStackTrace(AuthProxy.clientLogger, e);

		} catch (JSONException e) {
			AuthProxy.clientLogger.logWarning("JSONException while trying to get SAML settings from Logon's datavault: " + e.getLocalizedMessage());
			SMPBasePlugin.logStackTrace(AuthProxy.clientLogger, e);
		}
		
		// The keys are read in order, so a non-null endpoint means the header was read too, and a
		// built config never has a null header.
		if (endpoint != null && redirectParam != null) {
			samlConfig = new SAML2Config(authChallengeHeader, endpoint, redirectParam);
		}else{
			samlConfig = null;
		}
		
		return samlConfig;
	}

}
