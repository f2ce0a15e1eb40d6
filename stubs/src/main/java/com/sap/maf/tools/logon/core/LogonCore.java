// Stub: a plain stand-in for the vendor's logon core (a sign-in service, not rebuilt; not the
// vendor's code): its preference file name and keys, with nothing registered.
package com.sap.maf.tools.logon.core;

public class LogonCore {
    public static final String PREFERENCE_FILE_NAME = "LogonCorePreferences";
    private static final LogonCore instance = new LogonCore();

    public enum SharedPreferenceKeys {
        PREFERENCE_ID_APPID
    }

    public static LogonCore getInstance() {
        return instance;
    }
}
