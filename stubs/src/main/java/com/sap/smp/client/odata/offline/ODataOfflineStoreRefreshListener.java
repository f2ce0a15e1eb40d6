// Stub: part of a small working replacement for the vendor offline OData store (not the vendor's code).
package com.sap.smp.client.odata.offline;

import com.sap.smp.client.odata.exception.ODataException;

/** Told on the store's own thread: started, then succeeded or failed, then finished. */
public interface ODataOfflineStoreRefreshListener {
    void offlineStoreRefreshStarted(ODataOfflineStore store);

    void offlineStoreRefreshFinished(ODataOfflineStore store);

    void offlineStoreRefreshFailed(ODataOfflineStore store, ODataException exception);

    void offlineStoreRefreshSucceeded(ODataOfflineStore store);
}
