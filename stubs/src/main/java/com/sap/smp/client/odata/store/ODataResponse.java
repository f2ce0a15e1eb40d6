// Stub: part of a small working replacement for the vendor offline OData store (not the vendor's code).
package com.sap.smp.client.odata.store;

import java.util.Map;

public interface ODataResponse {
    enum Headers {
        /** The HTTP status, in decimal; always present. */
        Code,
        ETag
    }

    Map<Headers, String> getHeaders();
}
