// Stub: part of a small working replacement for the vendor offline OData store (not the vendor's code).
package com.sap.smp.client.odata.offline;

import com.sap.smp.client.odata.exception.ODataException;

/** Told on the store's own thread: started, then succeeded or failed, then finished. */
public interface ODataOfflineStoreFlushListener {
    void offlineStoreFlushStarted(ODataOfflineStore store);

    void offlineStoreFlushFinished(ODataOfflineStore store);

    void offlineStoreFlushFailed(ODataOfflineStore store, ODataException exception);

    void offlineStoreFlushSucceeded(ODataOfflineStore store);
}
