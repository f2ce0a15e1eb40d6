// Stub: part of a small working replacement for the vendor offline OData store (not the vendor's code).
package com.sap.smp.client.odata;

/** One property of an entity, as its JSON value. */
public class ODataProperty implements ODataPayload {
    private final String name;
    private final Object value;

    public ODataProperty(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }
}
