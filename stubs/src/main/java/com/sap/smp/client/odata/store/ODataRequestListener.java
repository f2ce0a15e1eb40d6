// Stub: part of a small working replacement for the vendor offline OData store (not the vendor's code).
package com.sap.smp.client.odata.store;

import com.sap.smp.client.odata.exception.ODataException;

/** Told about a scheduled request on the store's own thread: a response or a failure, never both. */
public interface ODataRequestListener {
    void requestCacheResponse(ODataRequestExecution execution);

    void requestStarted(ODataRequestExecution execution);

    void requestServerResponse(ODataRequestExecution execution);

    void requestFinished(ODataRequestExecution execution);

    void requestFailed(ODataRequestExecution execution, ODataException exception);
}
