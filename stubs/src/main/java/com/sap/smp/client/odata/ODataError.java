// Stub: part of a small working replacement for the vendor offline OData store (not the vendor's code).
package com.sap.smp.client.odata;

/** The body of a failed request. */
public interface ODataError extends ODataPayload {
    String getMessage();
}
