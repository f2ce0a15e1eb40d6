// Stub: part of a small working replacement for the vendor HTTP conversation library (not the vendor's code).
package com.sap.smp.client.httpc.filters;

import com.sap.smp.client.httpc.events.ISendEvent;

/** Sees each request before it is sent; returns what the chain returns. */
public interface IRequestFilter {
    Object filter(ISendEvent event, IRequestFilterChain chain);

    Object getDescriptor();
}
