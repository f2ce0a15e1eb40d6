// Stub: part of a small working replacement for the vendor offline OData store (not the vendor's code).
package com.sap.smp.client.odata.offline;

/** A notice from an open store; this store sends none. */
public class ODataOfflineStoreNotification {
}
