/*
 * Sets up an HTTP conversation manager for Logon-based requests. The constructor reads the
 * application ID from Logon's shared preferences by reflection and builds a flows configurator
 * that answers SAML2 and basic-auth challenges with this package's providers. configure then adds
 * the Logon key manager, when one exists, before handing the manager to that configurator.
 */
package com.sap.mp.cordova.plugins.authProxy;

import android.content.Context;
import android.content.SharedPreferences;

import com.sap.smp.client.httpc.HttpConversationManager;
import com.sap.smp.client.httpc.IManagerConfigurator;
import com.sap.smp.client.httpc.authflows.CommonAuthFlowsConfigurator;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.net.ssl.X509KeyManager;

// This class is to support Basic Auth and SAML 2 authentication flow in Logon API.
public class AuthProxyManagerConfigurator implements IManagerConfigurator {

	CommonAuthFlowsConfigurator configurator;
	String _appID;
	
	public AuthProxyManagerConfigurator(Context context) {
		_appID = getAppIDFromLogon(context);
		AuthProxyUsernamePasswordProvider authProxyUsernamePasswordProvider = new AuthProxyUsernamePasswordProvider();
		AuthProxySAML2ConfigProvider authProxySAML2ConfigProvider = new AuthProxySAML2ConfigProvider();
		
		// Each builder method returns the configurator, so one chain registers both the SAML2
		// config provider and the username/password provider.
		this.configurator = new CommonAuthFlowsConfigurator(context).
				supportSaml2AuthUsing(authProxySAML2ConfigProvider).
				supportBasicAuthUsing(authProxyUsernamePasswordProvider);
	}
	
	@Override
	public HttpConversationManager configure(
			HttpConversationManager conversationManager) {
		
		X509KeyManager logonKM = AuthProxy.getLogonKeyManager();
		// Without a Logon key manager no client key manager is added, and only the flow
		// configuration is applied.
		if(logonKM != null){
			conversationManager.addKeyManager(logonKM);	
		}
		
		return this.configurator.configure(conversationManager);
	}

	/**
	 * Returns the stored app ID, or null when the Logon classes or members cannot be found or
	 * accessed (the failure is logged) or when no ID is stored in the preferences.
	 */
	String getAppIDFromLogon(Context context) {
		try {
			// Reflection avoids a compile time dependency on the Logon libraries.
			Class<?> logonCoreClass = Class.forName("com.sap.maf.tools.logon.core.LogonCore");
			Method getInstanceMethod = logonCoreClass.getMethod("getInstance", new Class[]{});
			getInstanceMethod.invoke(null, new Object[]{});
			Field logonPrefsField = logonCoreClass.getField("PREFERENCE_FILE_NAME");
			String PREFERENCE_FILE_NAME = (String)logonPrefsField.get(null);
			SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
			logonCoreClass.getDeclaredClasses();
			// The dollar sign forms the binary name of the SharedPreferenceKeys type nested in
			// LogonCore, which is the form Class.forName requires.
			Class<?> sharedPrefKeysEnumClass = Class.forName("com.sap.maf.tools.logon.core.LogonCore$SharedPreferenceKeys");
			Field appPreferenceKeyField = sharedPrefKeysEnumClass.getField("PREFERENCE_ID_APPID");
			Object appPreferenceKeyFieldValue = appPreferenceKeyField.get(null);
			// The key is the string form of the enum constant read above; null is returned when
			// that preference is absent.
			return sharedPreferences.getString(appPreferenceKeyFieldValue.toString(), null);
		} catch (ClassNotFoundException e) {
			AuthProxy.clientLogger.logError("Attempted to get app ID from logon manager, but required library is missing!");
		} catch (IllegalArgumentException e) {
			AuthProxy.clientLogger.logError("Getting app ID from Logon Manager failed due to exception: " + e.toString());
		} catch (IllegalAccessException e) {
			AuthProxy.clientLogger.logError("Getting app ID from Logon Manager failed due to exception: " + e.toString());
		} catch (NoSuchFieldException e) {
			AuthProxy.clientLogger.logError("Getting app ID from Logon Manager failed due to exception: " + e.toString());
		} catch (NoSuchMethodException e) {
			AuthProxy.clientLogger.logError("Getting app ID from Logon Manager failed due to exception: " + e.toString());
		} catch (InvocationTargetException e) {
			AuthProxy.clientLogger.logError("Getting app ID from Logon Manager failed due to exception: " + e.toString());
		}
		
		return null;
	}
}
