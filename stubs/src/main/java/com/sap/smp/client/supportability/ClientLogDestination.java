// Stub: the vendor SDK's log destinations: CONSOLE is android.util.Log, FILESYSTEM the app's log file.
package com.sap.smp.client.supportability;

public enum ClientLogDestination {
    CONSOLE, FILESYSTEM
}
