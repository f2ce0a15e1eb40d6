// Stub: part of a small working replacement for the vendor offline OData store (not the vendor's code).
package com.sap.smp.client.odata.store;

import java.util.List;

public interface ODataResponseChangeSet extends ODataResponseBatchItem {
    /** In the order of the change set's changes. */
    List<ODataResponseSingle> getResponses();
}
