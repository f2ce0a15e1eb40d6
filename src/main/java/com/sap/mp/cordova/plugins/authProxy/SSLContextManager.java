/*
 * Builds TLS socket factories that pair an HttpsTrustManager with an optional client-certificate
 * key manager from HttpsKeyManager, and caches them in a static two-level map.
 * getSSLContextFactory first looks in the cache; on a miss it builds a fresh SSLContext. If
 * getting the context, the trust manager or running init fails, it passes the error to
 * HttpsConnection.suppressException and returns null. init() runs HttpsKeyManager.init() at most
 * once, guarded by a flag under the class lock, and clearSocketFactories empties the cache.
 */
package com.sap.mp.cordova.plugins.authProxy;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

/*
 * This class caches SSLSocketFactories per cert source and host.
 */
class SSLContextManager
{
    private static HashMap<Object, HashMap<String, SSLSocketFactory>> _socketFactories = new HashMap<Object, HashMap<String, SSLSocketFactory>>();

    private static boolean _staticInited = false;
    
    static synchronized void init() {
        if (!_staticInited) {
            HttpsKeyManager.init();
            _staticInited = true;
        }
    }
    
    static SSLSocketFactory getSSLContextFactory(CertSource certSource, RequestInfo req)
    {
        HashMap<String, SSLSocketFactory> factoriesForCertSource = _socketFactories.get(certSource);
        if (factoriesForCertSource != null) 
        {
            try {
                URL url = new URL(req.getUrl());
                SSLSocketFactory socketFactory = factoriesForCertSource.get(url.getHost());
                if (socketFactory != null) {
                    return socketFactory;
                }
            }
            catch (MalformedURLException mfe) {
                AuthProxy.clientLogger.logDebug("MalformedURLException while getting SSLContextFactory.  URL: " + req.getUrl());
            }
        }
        
        SSLSocketFactory sslSocketFactory = null;
        SSLContext sslContext = null;
        
        try
        {
            sslContext = SSLContext.getInstance("TLS");
        }
        catch (NoSuchAlgorithmException nsae)
        {
            HttpsConnection.suppressException(new AuthProxyException(Consts.ERR_UNKNOWN, String.format("Unknown Error. Details : %s.", nsae.getLocalizedMessage()), nsae));
            return null;
        }

        X509TrustManager tm = null;
        try 
        {
            tm = new HttpsTrustManager();
        }
        catch (AuthProxyException hpe) 
        {
            HttpsConnection.suppressException(hpe);
            return null;
        }
        
        X509TrustManager[] trustManagers = null;
        
        if (tm != null) {            
            trustManagers = new X509TrustManager[] {tm};
        }
        
        X509KeyManager proxyKM = null;

        // With no cert source, proxyKeyManagers stays null, and SSLContext.init then falls back to
        // the installed provider's default key managers.
        if (certSource != null)
        {
            try 
            {
                proxyKM = HttpsKeyManager.getKeyManager(certSource, req);
            }
            catch (AuthProxyException hpe)
            {
                // Unlike a trust-manager failure, which aborts with null, a key-manager failure is
                // swallowed and the context is still built without that key manager.
                HttpsConnection.suppressException(hpe);
            }
        }
        
        X509KeyManager[] proxyKeyManagers = null;
        if (proxyKM != null) {
            proxyKeyManagers = new X509KeyManager[] {proxyKM};
        }
        
        try
        {
            sslContext.init(proxyKeyManagers, trustManagers, new SecureRandom());
        }
        catch (KeyManagementException kme)
        {
            HttpsConnection.suppressException(new AuthProxyException(Consts.ERR_UNKNOWN, String.format("Unknown Error. Details : %s.", kme.getLocalizedMessage()), kme));
            return null;
        }

        sslSocketFactory = sslContext.getSocketFactory();

        URL url = null;
        try {
            url = new URL(req.getUrl());
        }
        catch (MalformedURLException mfe) {
            AuthProxy.clientLogger.logDebug("MalformedURLException while getting SSLContextFactory.  URL: " + req.getUrl());
        }
        
        // Caching happens only when the URL parses; otherwise every call for that URL builds a new
        // context.
        if (url != null) {
            // The map is fetched again because the earlier lookup may have returned null, and this
            // branch must then create the inner map and register it.
            factoriesForCertSource = _socketFactories.get(certSource);
            
            if (factoriesForCertSource != null) {
                factoriesForCertSource.put(url.getHost(), sslSocketFactory);
            }
            else {
                factoriesForCertSource = new HashMap<String, SSLSocketFactory>();
                factoriesForCertSource.put(url.getHost(), sslSocketFactory);
                _socketFactories.put(certSource, factoriesForCertSource);
            }
        }
        
        return sslSocketFactory;
    }

    static void clearSocketFactories()
    {
        /*
         * Drops all cached factories, so the next call to getSSLContextFactory() builds a new SSLContext.
         */
        _socketFactories = new HashMap<Object, HashMap<String, SSLSocketFactory>>();
    }
}
