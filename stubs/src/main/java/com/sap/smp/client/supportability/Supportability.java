// Stub: a small working replacement for the vendor supportability SDK's entry point (not the vendor's code).
package com.sap.smp.client.supportability;

import android.content.Context;

public class Supportability {
    private static final Supportability INSTANCE = new Supportability();
    private ClientLogManager logManager;

    public static Supportability getInstance() {
        return INSTANCE;
    }

    /** One manager for the whole process; the first context that is not null gives the log file's folder. */
    public synchronized ClientLogManager getClientLogManager(Context context) {
        if (logManager == null) {
            logManager = new ClientLogManager();
        }
        if (context != null) {
            logManager.setContext(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return logManager;
    }

    public ClientLogger getClientLogger(Context context, String loggerId) {
        return getClientLogManager(context).getLogger(loggerId);
    }
}
