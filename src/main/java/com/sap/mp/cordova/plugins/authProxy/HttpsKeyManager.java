/*
 * Chooses the X509KeyManager that supplies a request's client certificate, based on the CertSource
 * type string: FILE, SYSTEM, LOGON or ALL_PURPOSE, with null for a null or unrecognised type. FILE
 * keystores are loaded once per CertSource and cached in a static Hashtable. Each call still wraps
 * the cached manager in a new FileKeyManager, which rechecks the alias. SYSTEM and ALL_PURPOSE
 * managers are built per call from the Cordova activity and the RequestInfo, and LOGON obtains one
 * by reflection from a separate logon plugin class.
 */
package com.sap.mp.cordova.plugins.authProxy;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Hashtable;

import javax.net.ssl.X509KeyManager;

class HttpsKeyManager {
    
    /* Private members */
    private static Hashtable<CertSource, Object> _staticLoadedKeyManagers = new Hashtable<CertSource, Object>();

    /**
     * Forwards to SystemKeyManager.init; nothing in this class is cached or reset here.
     */
    static void init() {
        SystemKeyManager.init();

    }

    /* Returns the key manager for the cert source type: a FileKeyManager,
     * a SystemKeyManager, the Logon Manager's key manager, an
     * AllPurposeKeyManager (if certSource = "ALL_PURPOSE"), or null.
     */
    static X509KeyManager getKeyManager(CertSource certSource, RequestInfo requestInfo) throws AuthProxyException {
                
        String sourceType = CertSource.getCertSourceType(certSource);
        if (sourceType == null) {
            return null;
        }
                
        // Runs for every type but loads and caches only FILE sources, so for other types it
        // returns null, and its value is used only in the FILE branch.
        Object km = findKeyManagerForCertSource(certSource);
                
        if (sourceType.equals("FILE")) {
            return new FileKeyManager((X509KeyManager)km, certSource);
        } 
        else if (sourceType.equals("SYSTEM")) {
            return new SystemKeyManager(AuthProxy.getCordovaActivity(), certSource, requestInfo);
        } 
        else if (sourceType.equals("LOGON")) {
                
            try {
                // The logon plugin is reached by reflection, so this class has no compile-time
                // dependency on it. An absent class gives ERR_GET_CERT_LOGON_MISSING_LIBRARY and
                // an absent method gives ERR_GET_CERT_LOGON_MISSING_METHOD.
                Class<?> logonCoreClass = Class.forName("com.sap.maf.html5.android.MAFLogonCoreCDVPlugin");
                Class<?>[] cArg = new Class[0];
                
                Method getInstance = logonCoreClass.getMethod("getInstance", cArg);
                
                cArg = new Class[1];
                cArg[0] = String.class;

                Method getLogonCertificate = logonCoreClass.getMethod("getLogonCertificate", cArg);
                
                Object[] oArg = new Object[0];
                // getInstance is static, hence the null receiver. The instance it returns then
                // receives getLogonCertificate with the CertSource's app ID, and the result is
                // cast straight to X509KeyManager.
                Object mafLogonCoreCDVPlugin = getInstance.invoke(null, oArg);
                oArg = new Object[1];
                oArg[0] = CertSource.getCertAppID(certSource);
                return (X509KeyManager) getLogonCertificate.invoke(mafLogonCoreCDVPlugin, oArg);
                
            } catch (ClassNotFoundException e) {
                AuthProxy.clientLogger
                        .logError("Attempted to retrieve certificate from logon manager, but required library is missing!");
                throw new AuthProxyException(Consts.ERR_GET_CERT_LOGON_MISSING_LIBRARY,
                        Consts.ERR_MSG_GET_CERT_LOGON_MISSING_LIBRARY, e);
            } catch (NoSuchMethodException e) {
                AuthProxy.clientLogger
                        .logError("Attempted to retrieve certificate from logon manager, but required method is missing!");
                throw new AuthProxyException(Consts.ERR_GET_CERT_LOGON_MISSING_METHOD,
                        Consts.ERR_MSG_GET_CERT_LOGON_MISSING_METHOD, e);
            } catch (IllegalArgumentException e) {
                AuthProxy.clientLogger
                        .logError("Getting certificate from Logon Manager failed due to exception: "
                                + e.toString());
                throw new AuthProxyException(Consts.ERR_UNKNOWN,
                        String.format(Consts.ERR_MSG_UNKNOWN,
                                e.getLocalizedMessage()), e);
            } catch (IllegalAccessException e) {
                AuthProxy.clientLogger
                        .logError("Getting certificate from Logon Manager failed due to exception: "
                                + e.toString());
                throw new AuthProxyException(Consts.ERR_UNKNOWN,
                        String.format(Consts.ERR_MSG_UNKNOWN,
                                e.getLocalizedMessage()), e);
            } catch (InvocationTargetException e) {
                AuthProxy.clientLogger
                        .logError("Getting certificate from Logon Manager failed due to exception: "
                                + e.toString());
                throw new AuthProxyException(Consts.ERR_GET_CERT_FAILED,
                        String.format(Consts.ERR_MSG_GET_CERT_LOGON_EXCEPTION,
                                e.getLocalizedMessage()), e);
            }         

        } 
        else if (sourceType.equals("ALL_PURPOSE")) {
                return new AllPurposeKeyManager(AuthProxy.getCordovaActivity(), requestInfo);
        }
                
        return null;                    
    }
    
    /*
     * Returns the cached key manager for the given CertSource. For FILE sources
     * that are not cached yet, the certificate is loaded and the result cached.
     * Returns null if no key manager is available for the given CertSource.
     */
    private synchronized static Object findKeyManagerForCertSource(CertSource certSource) throws AuthProxyException {
        String sourceType = CertSource.getCertSourceType(certSource);
        if (sourceType == null) {
            return null;
        }
        if (_staticLoadedKeyManagers.containsKey(certSource)) {
            return _staticLoadedKeyManagers.get(certSource);
        }
        Object keyManager = null;
        //Load on demand.
        if (sourceType.equals("FILE")) {
            keyManager = FileKeyManager.loadCertificates(CertSource.getCertPath(certSource),
                    CertSource.getCertPassword(certSource));
        } 
        if(keyManager != null) {
        	_staticLoadedKeyManagers.put(certSource, keyManager);
        }
        
        return keyManager;
    }
}
