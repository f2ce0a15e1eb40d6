package com.sap.mp.cordova.plugins.core;

import android.util.Log;

import com.sap.mobile.lib.supportability.Logger;

/**
 * Singleton for Logger
 */
public class LoggerSingleton {

    private LoggerSingleton() {
    }

    /**
     * Holder idiom: the Logger is built on the first getInstance call, and JVM class
     * initialisation makes that thread-safe.
     */
    private static class SingletonHolder {
        private static final Logger INSTANCE;
        static {
            INSTANCE = new Logger();
            INSTANCE.setLogLevel(Log.ERROR);
            INSTANCE.logToAndroid(true);
        }
    }

    /**
     * get logger instance
     * @return the logger instance that is being used
     */
    public static Logger getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * log stacktrace of exception e to LoggerSingleton
     * @param e exception to log
     */
    public static void logStackTrace(String TAG, Exception e) {
        StackTraceElement[] stack = e.getStackTrace();

        // Only the frames are logged, one error entry each; the exception message and cause are
        // not.
        for (int i = 0; i < stack.length; i++) {
            LoggerSingleton.getInstance().e(TAG, stack[i].toString());
        }
    }


}
