// Stub: part of a small working replacement for the vendor offline OData store (not the vendor's code).
package com.sap.smp.client.odata.store;

import com.sap.smp.client.odata.ODataPayload;

import java.util.Map;

/** One request: what it does to which resource, with its body, headers and If-Match etag. */
public interface ODataRequestParamSingle extends ODataRequestParam, ODataRequestBatchItem {
    enum Mode {
        Read, Create, Update, Patch, Delete
    }

    /** The path below the service root with its query, starting with "/"; the service root is "/". */
    String getResourcePath();

    Mode getMode();

    /** The body of a Create, Update or Patch, else null. */
    ODataPayload getPayload();

    Map<String, String> getCustomHeaders();

    String getEtag();
}
