// Stub: part of a small working replacement for the vendor offline OData store (not the vendor's code).
package com.sap.smp.client.odata.exception;

public class ODataException extends Exception {
    public ODataException(String message) {
        super(message);
    }

    public ODataException(String message, Throwable cause) {
        super(message, cause);
    }
}
