// Stub: part of a small working replacement for the vendor HTTP conversation library (not the vendor's code).
package com.sap.smp.client.httpc.events;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.Map;

public interface ISendEvent {
    /** The live header map: changes made by request filters are sent. */
    Map<String, String> getRequestHeaders();

    URL getRequestURL();

    /** The request body; only for request listeners, after the headers are final. */
    OutputStream getStream() throws IOException;
}
