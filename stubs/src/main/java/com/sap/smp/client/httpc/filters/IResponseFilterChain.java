// Stub: part of a small working replacement for the vendor HTTP conversation library (not the vendor's code).
package com.sap.smp.client.httpc.filters;

import java.io.IOException;

/** Runs the rest of the response filters. */
public interface IResponseFilterChain {
    Object filter() throws IOException;
}
