// Stub: part of a small working replacement for the vendor HTTP conversation library (not the vendor's code).
package com.sap.smp.client.httpc.filters;

/** Runs the rest of the request filters. */
public interface IRequestFilterChain {
    Object filter();
}
