// Stub: part of a small working replacement for the vendor supportability SDK's end-to-end trace (not the vendor's code).
package com.sap.smp.client.supportability;

public class E2ETraceException extends Exception {
    public E2ETraceException(String message) {
        super(message);
    }
}
