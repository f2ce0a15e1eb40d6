// Stub: part of a small working replacement for the vendor offline OData store (not the vendor's code).
package com.sap.smp.client.odata.exception;

/** The OData service could not be reached or answered with an error. */
public class ODataNetworkException extends ODataException {
    public ODataNetworkException(String message, Throwable cause) {
        super(message, cause);
    }
}
