// Stub: part of a small working replacement for the vendor HTTP conversation library (not the vendor's code).
package com.sap.smp.client.httpc.listeners;

import com.sap.smp.client.httpc.events.ISendEvent;

import java.io.IOException;

public interface IRequestListener {
    /** Called when the headers are final and the body may be written. */
    void onRequestReady(ISendEvent event) throws IOException;
}
