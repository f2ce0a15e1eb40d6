// Stub: part of a small working replacement for the vendor offline OData store (not the vendor's code).
package com.sap.smp.client.odata.offline;

import com.sap.smp.client.odata.exception.ODataException;
import com.sap.smp.client.odata.store.ODataRequestExecution;

/** Told when the service refuses a queued request during a flush. */
public interface ODataOfflineStoreRequestErrorListener {
    void offlineStoreRequestFailed(ODataOfflineStore store, ODataRequestExecution execution, ODataException exception);
}
