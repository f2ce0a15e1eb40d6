// Stub: part of a small working replacement for the vendor offline OData store (not the vendor's code).
package com.sap.smp.client.odata.store;

import com.sap.smp.client.odata.exception.ODataException;

public interface ODataStoreAsync {
    void scheduleRequest(ODataRequestParam request, ODataRequestListener listener) throws ODataException;
}
