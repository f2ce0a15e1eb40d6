// Stub: part of a small working replacement for the vendor HTTP conversation library (not the vendor's code).
package com.sap.smp.client.httpc.events;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Map;

public interface IReceiveEvent {
    /** The response headers, names matched without regard to case; the status line is not among them. */
    Map<String, List<String>> getResponseHeaders();

    URL getResponseURL();

    int getResponseStatusCode();

    /** The response body, or the error body for an error status. */
    InputStream getStream() throws IOException;
}
