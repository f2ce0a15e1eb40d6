// Stub: a plain stand-in for the vendor's logon component (a sign-in service, not rebuilt; not the
// vendor's code). It is always there, with no registration, no user, no connection id, no client
// certificate and no SAML settings. It keeps the component's secure store of bytes for real, as
// Base64 values in a private preference file, so they survive app restarts: Cordova starts it from
// config.xml (onload), which gives it the app's storage.
package com.sap.maf.html5.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.sap.maf.tools.logon.core.LogonCoreException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.X509KeyManager;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONObject;

public class MAFLogonCoreCDVPlugin extends CordovaPlugin {
    private static final MAFLogonCoreCDVPlugin instance = new MAFLogonCoreCDVPlugin();
    private static volatile SharedPreferences vault;
    private final Map<String, String> secureStore = new ConcurrentHashMap<String, String>();

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        vault = cordova.getActivity().getSharedPreferences("LOGON_SECURE_STORE", Context.MODE_PRIVATE);
    }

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

    public byte[] getSecureStoreBytes(String key) throws LogonCoreException {
        String value = vault.getString(key, null);
        return value == null ? null : Base64.decode(value, Base64.NO_WRAP);
    }

    /** Stores the bytes under the key; null removes the entry. */
    public void setSecureStoreBytes(String key, byte[] value) throws LogonCoreException {
        SharedPreferences.Editor editor = vault.edit();
        if (value == null) {
            editor.remove(key);
        } else {
            editor.putString(key, Base64.encodeToString(value, Base64.NO_WRAP));
        }
        if (!editor.commit()) {
            throw new LogonCoreException("secure store not written: " + key);
        }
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
