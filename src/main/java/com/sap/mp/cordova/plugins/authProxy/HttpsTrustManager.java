/*
 * Validates certificate chains by delegating each check to the platform's default
 * X509TrustManager. That manager is looked up again on every call from a TrustManagerFactory
 * initialized with a null KeyStore, which selects the system trust anchors. A rejected server
 * chain is wrapped in an AuthProxyException with ERR_SERVER_CERT_VALIDATION and passed to
 * HttpsConnection.suppressException. The original CertificateException is then rethrown.
 */
package com.sap.mp.cordova.plugins.authProxy;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

class HttpsTrustManager implements X509TrustManager {
	
	HttpsTrustManager() throws AuthProxyException {
	}

	@Override
	public void checkClientTrusted(X509Certificate[] aoChain, String sAuthType) throws CertificateException {
		getSystemTrustManager().checkClientTrusted(aoChain,sAuthType);
	}
	
	@Override
	public void checkServerTrusted(X509Certificate[] chain, String sAuthType) throws CertificateException {
		try {
            getSystemTrustManager().checkServerTrusted(chain, sAuthType);
        }
        catch (CertificateException x) {
        	AuthProxy.clientLogger.logDebug("Server not trusted: " + x.toString());
        	AuthProxyException ape = new AuthProxyException(Consts.ERR_SERVER_CERT_VALIDATION,
        			String.format(Consts.ERR_MSG_SERVER_CERT_VALIDATION, x.getLocalizedMessage()), x);
        	HttpsConnection.suppressException(ape);
            // Rethrow so the handshake fails.
        	throw x;
        }
	}
	
	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return getSystemTrustManager().getAcceptedIssuers();
	}
	
	private X509TrustManager getSystemTrustManager() {
		
		TrustManagerFactory oTMF = null;
		try {
			oTMF = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			oTMF.init((KeyStore)null);
		}
		catch (GeneralSecurityException gse) {
			// A factory failure is handed to suppressException instead of being thrown; the caller
			// then gets an IllegalStateException rather than a CertificateException.
			HttpsConnection.suppressException(new AuthProxyException(Consts.ERR_UNKNOWN, String.format(Consts.ERR_MSG_UNKNOWN, gse.getLocalizedMessage()), gse));
		}
		
		if (oTMF != null) {
			for (TrustManager oTM : oTMF.getTrustManagers()) {
				if (oTM instanceof X509TrustManager) {
					return (X509TrustManager)oTM;
					
				}
			}
		}
		
		throw new IllegalStateException(Consts.EXCEPTION_MESSAGE_TRUST_MANAGER);
	}		
}
