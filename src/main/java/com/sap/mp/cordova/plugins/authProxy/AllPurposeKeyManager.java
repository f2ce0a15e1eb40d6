/*
 * Serves TLS client-certificate requests by passing every X509KeyManager call to one of two key
 * managers: the Logon key manager that AuthProxy returns, or a SystemKeyManager built in the
 * constructor with a SYSTEM certificate source. chooseClientAlias decides which one is used and
 * records the choice in a shared flag. All other methods read that flag, so they follow whichever
 * manager answered the last alias choice. Until chooseClientAlias has run, the flag is false and
 * calls go to the system manager.
 */
package com.sap.mp.cordova.plugins.authProxy;

import android.app.Activity;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509KeyManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class is mainly responsible to return KeyManager based on Logon manager is active
 * or not
 */
public class AllPurposeKeyManager implements X509KeyManager {

	/**
	 * Field initializers run during construction, so both AuthProxy values are read once per
	 * instance and later changes in AuthProxy are not seen here.
	 */
	String _appID = AuthProxy.getAppID();
	X509KeyManager _systemKeyManager;
	X509KeyManager _logonKeyManager = AuthProxy.getLogonKeyManager();
	/**
	 * Written only by chooseClientAlias and false by default, so calls made before any alias
	 * choice go to the system manager.
	 */
	boolean _logonKeyManagerActive;
	
	public AllPurposeKeyManager(Activity containingWebView, RequestInfo requestInfo) {
		JSONObject jso = new JSONObject();
		try {
			jso.put(CertSource.CERT_SOURCE, CertSource.CERT_FROM_SYSTEM);
			// If building the certificate source or the system manager throws, the error is only
			// logged and _systemKeyManager stays null.
			_systemKeyManager = new SystemKeyManager(containingWebView, CertSource.create(jso), requestInfo);
		} catch (JSONException e) {
			AuthProxy.clientLogger.logError("JSONException creating SystemKeyManager: " + e.getLocalizedMessage());
			AuthProxy.logStackTrace(AuthProxy.clientLogger, e);
		} catch (AuthProxyException e) {
			AuthProxy.clientLogger.logError("AuthProxyException creating SystemKeyManager: " + e.getLocalizedMessage());
			AuthProxy.logStackTrace(AuthProxy.clientLogger, e);
		}
	}

	/* The Logon key manager is tried first; if it is not available a NullPointerException is thrown
	and the system key manager is used instead. The choice made here is used by the other methods.
	 */
	@Override
	public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
		String rv = null;
		try {
			// A null _logonKeyManager makes this call throw NullPointerException, which moves
			// control to the catch block; on success the flag sends the following calls to the
			// same manager.
			rv = _logonKeyManager.chooseClientAlias(keyType, issuers, socket);
			_logonKeyManagerActive = true;
		} catch( NullPointerException npe) {
			// Logon key manager is not active; use system key manager instead
			_logonKeyManagerActive = false;
			
			rv = _systemKeyManager.chooseClientAlias(keyType, issuers, socket);
		}
		return rv;
	}

	@Override
	public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
		String rv;
		if ( _logonKeyManagerActive ) {
			rv = _logonKeyManager.chooseServerAlias(keyType, issuers, socket);
		} else {
			rv = _systemKeyManager.chooseServerAlias(keyType, issuers, socket);
		}
		return rv;
	}

	@Override
	public X509Certificate[] getCertificateChain(String alias) {
		X509Certificate[] rv;
		// Keeps chain and key lookups on the manager that chose the alias, since an alias comes
		// from that manager's own set.
		if ( _logonKeyManagerActive ) {
			rv =  _logonKeyManager.getCertificateChain(alias);
		} else {
			rv = _systemKeyManager.getCertificateChain(alias);
		}
		return rv;
	}

	@Override
	public String[] getClientAliases(String keyType, Principal[] issuers) {
		String[] rv;
		if ( _logonKeyManagerActive ) {
			rv =  _logonKeyManager.getClientAliases(keyType, issuers);
		} else {
			rv = _systemKeyManager.getClientAliases(keyType, issuers);
		}
		return rv;
	}

	@Override
	public String[] getServerAliases(String keyType, Principal[] issuers) {
		String[] rv;
		if ( _logonKeyManagerActive ) {
			rv =  _logonKeyManager.getServerAliases(keyType, issuers);
		} else {
			rv = _systemKeyManager.getServerAliases(keyType, issuers);
		}
		return rv;
	}

	@Override
	public PrivateKey getPrivateKey(String alias) {
		PrivateKey rv;
		if ( _logonKeyManagerActive ) {
			rv =  _logonKeyManager.getPrivateKey(alias);
		} else {
			rv = _systemKeyManager.getPrivateKey(alias);
		}
		return rv;
	}
}
