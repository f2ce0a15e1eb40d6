// Stub: part of a small working replacement for the vendor offline OData store (not the vendor's code).
package com.sap.smp.client.odata.store;

import java.util.ArrayList;

/** Items are added with add(item). */
public class ODataRequestParamBatchImpl extends ArrayList<ODataRequestBatchItem> implements ODataRequestParamBatch {
}
