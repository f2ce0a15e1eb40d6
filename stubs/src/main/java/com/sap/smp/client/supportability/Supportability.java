// Stub: a small working replacement for the vendor supportability SDK's entry point (not the vendor's code).
package com.sap.smp.client.supportability;

import android.content.Context;

public class Supportability {
    private static final Supportability INSTANCE = new Supportability();
    private ClientLogManager logManager;
    private final E2ETraceManager e2eTraceManager = new E2ETraceManager();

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

    /** One trace manager for the whole process. */
    public E2ETraceManager getE2ETraceManager(Context context) {
        return e2eTraceManager;
    }
}
