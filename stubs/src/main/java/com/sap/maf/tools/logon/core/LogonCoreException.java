// Stub: a plain stand-in for the vendor's logon core exception (not the vendor's code).
package com.sap.maf.tools.logon.core;

public class LogonCoreException extends Exception {
    public LogonCoreException(String message) {
        super(message);
    }
}
