// Stub: a small working replacement for the vendor's older logger: entries at or above the level
// go to android.util.Log when logToAndroid is on.
package com.sap.mobile.lib.supportability;

import android.util.Log;

public class Logger {
    private volatile int logLevel = Log.VERBOSE;
    private volatile boolean toAndroid;

    public void setLogLevel(int androidLogPriority) {
        logLevel = androidLogPriority;
    }

    public void logToAndroid(boolean on) {
        toAndroid = on;
    }

    public void d(String tag, String message) {
        log(Log.DEBUG, tag, message);
    }

    public void e(String tag, String message) {
        log(Log.ERROR, tag, message);
    }

    private void log(int priority, String tag, String message) {
        if (toAndroid && priority >= logLevel) {
            Log.println(priority, tag, message);
        }
    }
}
