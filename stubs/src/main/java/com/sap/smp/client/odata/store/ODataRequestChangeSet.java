// Stub: part of a small working replacement for the vendor offline OData store (not the vendor's code).
package com.sap.smp.client.odata.store;

/** Changes of a $batch that succeed or fail together. */
public interface ODataRequestChangeSet extends ODataRequestBatchItem {
    int size();

    ODataRequestParamSingle get(int index);
}
