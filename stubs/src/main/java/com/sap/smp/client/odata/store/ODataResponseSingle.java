// Stub: part of a small working replacement for the vendor offline OData store (not the vendor's code).
package com.sap.smp.client.odata.store;

import com.sap.smp.client.odata.ODataPayload;

public interface ODataResponseSingle extends ODataResponse, ODataResponseBatchItem {
    /** Null when the response has only a status. */
    ODataPayload getPayload();
}
