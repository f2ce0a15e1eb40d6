// Stub: part of a small working replacement for the vendor offline OData store (not the vendor's code).
package com.sap.smp.client.odata;

import java.util.Map;

/**
 * An entity: its path below the service root (e.g. "Customers('1')"), its qualified type, its etag
 * and its properties as JSON values. Path and type are null in an entity sent to be created.
 */
public class ODataEntity implements ODataPayload {
    private final String resourcePath;
    private final String entityType;
    private final String etag;
    private final Map<String, Object> properties;

    public ODataEntity(String resourcePath, String entityType, String etag, Map<String, Object> properties) {
        this.resourcePath = resourcePath;
        this.entityType = entityType;
        this.etag = etag;
        this.properties = properties;
    }

    public String getResourcePath() {
        return resourcePath;
    }

    public String getEntityType() {
        return entityType;
    }

    public String getEtag() {
        return etag;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }
}
