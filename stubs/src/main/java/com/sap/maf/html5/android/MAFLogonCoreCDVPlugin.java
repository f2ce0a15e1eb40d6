// Stand-in for the logon component's Cordova plugin: no sign-in or registration. It keeps the
// component's secure store for real, as Base64 values in a private preference file, so the bytes
// survive app restarts. getInstance() is the plugin that Cordova started, null before that.
package com.sap.maf.html5.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.sap.maf.tools.logon.core.LogonCoreException;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;

public class MAFLogonCoreCDVPlugin extends CordovaPlugin {
    private static MAFLogonCoreCDVPlugin instance;
    private SharedPreferences secureStore;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        secureStore = cordova.getActivity().getSharedPreferences("LOGON_SECURE_STORE", Context.MODE_PRIVATE);
        instance = this;
    }

    public static MAFLogonCoreCDVPlugin getInstance() {
        return instance;
    }

    public byte[] getSecureStoreBytes(String key) throws LogonCoreException {
        String value = secureStore.getString(key, null);
        return value == null ? null : Base64.decode(value, Base64.NO_WRAP);
    }

    /** Stores the bytes under the key; null removes the entry. */
    public void setSecureStoreBytes(String key, byte[] value) throws LogonCoreException {
        SharedPreferences.Editor editor = secureStore.edit();
        if (value == null) {
            editor.remove(key);
        } else {
            editor.putString(key, Base64.encodeToString(value, Base64.NO_WRAP));
        }
        if (!editor.commit()) {
            throw new LogonCoreException("secure store not written: " + key);
        }
    }
}
