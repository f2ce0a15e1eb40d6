// Stub: part of a small working replacement for the vendor offline OData store (not the vendor's code).
package com.sap.smp.client.odata.offline;

import com.sap.smp.client.odata.exception.ODataException;

/** Told on the store's own thread: on success the state Open once, then open finished; else open failed. */
public interface ODataOfflineStoreListener {
    void offlineStoreOpenFinished(ODataOfflineStore store);

    void offlineStoreNotification(ODataOfflineStore store, ODataOfflineStoreNotification notification);

    void offlineStoreOpenFailed(ODataOfflineStore store, ODataException exception);

    void offlineStoreStateChanged(ODataOfflineStore store, ODataOfflineStoreState state);
}
