// Stub: part of a small working replacement for the vendor offline OData store (not the vendor's code).
package com.sap.smp.client.odata.exception;

/** A payload or document could not be read. */
public class ODataParserException extends ODataException {
    public enum ErrorCode {
        DataDeserializationError
    }

    public ODataParserException(ErrorCode errorCode, String message) {
        super(message);
    }
}
