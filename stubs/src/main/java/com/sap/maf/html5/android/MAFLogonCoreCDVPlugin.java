// Stub: a plain stand-in for the vendor's logon component (a sign-in service, not rebuilt; not the
// vendor's code). It is always there, with an empty secure store: no registration, no user, no
// connection id, no client certificate and no SAML settings.
package com.sap.maf.html5.android;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.X509KeyManager;

import org.json.JSONObject;

public class MAFLogonCoreCDVPlugin {
    private static final MAFLogonCoreCDVPlugin instance = new MAFLogonCoreCDVPlugin();
    private final Map<String, String> secureStore = new ConcurrentHashMap<String, String>();

    public static MAFLogonCoreCDVPlugin getInstance() {
        return instance;
    }

    /** The application id of the registration: none. */
    public static String getAppID() {
        return null;
    }

    /** A value of the secure store (VK_CONNECTION_ID, VK_ENDPOINT_USER, ...), or null. */
    public String getSecureStoreObject(String key) {
        return secureStore.get(key);
    }

    public boolean isPasscodeManager() {
        return false;
    }

    /** [host, port, user, password] of a registration in progress, or null. */
    public String[] getRegistrationDetails() {
        return null;
    }

    public X509KeyManager getLogonCertificate(String appId) {
        return null;
    }

    public JSONObject getSAMLSettings() {
        return null;
    }
}
