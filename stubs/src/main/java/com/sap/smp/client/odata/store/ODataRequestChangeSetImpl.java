// Stub: part of a small working replacement for the vendor offline OData store (not the vendor's code).
package com.sap.smp.client.odata.store;

import java.util.ArrayList;

/** Changes are added with add(change). */
public class ODataRequestChangeSetImpl extends ArrayList<ODataRequestParamSingle> implements ODataRequestChangeSet {
}
