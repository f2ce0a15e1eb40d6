// Stand-in for the logon component's exception: thrown by the logon stand-in's secure store.
package com.sap.maf.tools.logon.core;

public class LogonCoreException extends Exception {
    public LogonCoreException(String message) {
        super(message);
    }
}
