// Stub: part of a small working replacement for the vendor HTTP conversation library (not the vendor's code).
package com.sap.smp.client.httpc;

import com.sap.smp.client.httpc.listeners.IRequestListener;
import com.sap.smp.client.httpc.listeners.IResponseListener;

import java.io.IOException;

/** One HTTP request to one URL, with its response handed to the response listener. */
public interface IHttpConversation {
    void setMethod(HttpMethod method);

    /** A null value adds nothing. */
    void addHeader(String name, String value);

    /** Called each time the request is about to be sent; it may write the body through ISendEvent.getStream(). */
    void setRequestListener(IRequestListener listener);

    void setResponseListener(IResponseListener listener);

    /**
     * Runs the conversation on the manager's executor. An I/O failure is thrown here when the
     * executor ran it on the calling thread, and logged otherwise.
     */
    void start() throws IOException;
}
