// Stub: part of a small working replacement for the vendor HTTP conversation library (not the vendor's code).
package com.sap.smp.client.httpc.filters;

import com.sap.smp.client.httpc.events.IReceiveEvent;

import java.io.IOException;

/** Sees each response before the listener; returning RESTART_SIGNAL sends the request again. */
public interface IResponseFilter {
    Object RESTART_SIGNAL = new Object();

    Object filter(IReceiveEvent event, IResponseFilterChain chain) throws IOException;

    Object getDescriptor();
}
