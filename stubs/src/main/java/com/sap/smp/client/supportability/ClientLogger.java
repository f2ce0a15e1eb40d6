// Stub: a small working replacement for the vendor SDK's logger: drops entries below the manager's
// level and sends the rest to its destinations.
package com.sap.smp.client.supportability;

import android.util.Log;

import java.util.EnumSet;

public class ClientLogger {
    private final ClientLogManager manager;
    private final String loggerId;
    volatile EnumSet<ClientLogDestination> destinations;

    ClientLogger(ClientLogManager manager, String loggerId, EnumSet<ClientLogDestination> destinations) {
        this.manager = manager;
        this.loggerId = loggerId;
        this.destinations = destinations;
    }

    /** The manager's level, shared by every logger. */
    public ClientLogLevel getLogLevel() {
        return manager.getLevel();
    }

    public void logDebug(String message) {
        log(ClientLogLevel.DEBUG, message, null);
    }

    public void logDebug(String message, Throwable t) {
        log(ClientLogLevel.DEBUG, message, t);
    }

    public void logInfo(String message) {
        log(ClientLogLevel.INFO, message, null);
    }

    public void logWarning(String message) {
        log(ClientLogLevel.WARNING, message, null);
    }

    public void logFatal(String message, Throwable t) {
        log(ClientLogLevel.FATAL, message, t);
    }

    public void logError(String message) {
        log(ClientLogLevel.ERROR, message, null);
    }

    public void logError(String message, Throwable t) {
        log(ClientLogLevel.ERROR, message, t);
    }

    private void log(ClientLogLevel level, String message, Throwable t) {
        if (level.grade > manager.getLevel().grade) {
            return;
        }
        if (t != null) {
            message = message + "\n" + Log.getStackTraceString(t);
        }
        EnumSet<ClientLogDestination> to = destinations;
        if (to.contains(ClientLogDestination.CONSOLE)) {
            Log.println(level.priority, loggerId, message);
        }
        if (to.contains(ClientLogDestination.FILESYSTEM)) {
            manager.store(new ClientLogEntry(System.currentTimeMillis(), loggerId, level, message));
        }
    }
}
