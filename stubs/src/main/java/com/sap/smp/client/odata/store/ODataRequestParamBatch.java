// Stub: part of a small working replacement for the vendor offline OData store (not the vendor's code).
package com.sap.smp.client.odata.store;

/** A $batch: single requests and change sets, answered in this order. */
public interface ODataRequestParamBatch extends ODataRequestParam {
    ODataRequestBatchItem get(int index);

    int size();
}
