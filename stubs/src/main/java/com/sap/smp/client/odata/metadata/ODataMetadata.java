// Stub: part of a small working replacement for the vendor offline OData store (not the vendor's code).
package com.sap.smp.client.odata.metadata;

import com.sap.smp.client.odata.ODataPayload;

/** A service's $metadata document. */
public interface ODataMetadata extends ODataPayload {
    /** In document order. */
    Iterable<String> getMetaEntityContainerNames();

    ODataMetaEntityContainer getMetaEntityContainer(String name);

    /** The document as the service sent it. */
    String getXml();
}
