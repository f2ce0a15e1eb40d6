// Stub: part of a small working replacement for the vendor offline OData store (not the vendor's code).
package com.sap.smp.client.odata.store;

import java.util.List;

public interface ODataResponseBatch extends ODataResponse {
    /** In the order of the batch's items. */
    List<ODataResponseBatchItem> getResponses();
}
