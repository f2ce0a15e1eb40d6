// Stub: part of a small working replacement for the vendor offline OData store (not the vendor's code).
package com.sap.smp.client.odata;

/** A plain value, such as a property's $value or a $count. */
public interface ODataRawValue extends ODataPayload {
    String getValue();
}
