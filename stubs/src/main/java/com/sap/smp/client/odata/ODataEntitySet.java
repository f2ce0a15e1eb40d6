// Stub: part of a small working replacement for the vendor offline OData store (not the vendor's code).
package com.sap.smp.client.odata;

import java.util.List;

/** The entities a read of an entity set found, in store order. */
public class ODataEntitySet implements ODataPayload {
    private final List<ODataEntity> entities;

    public ODataEntitySet(List<ODataEntity> entities) {
        this.entities = entities;
    }

    public List<ODataEntity> getEntities() {
        return entities;
    }
}
