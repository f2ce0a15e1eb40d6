// Stub: part of a small working replacement for the vendor supportability SDK (not the vendor's code).
package com.sap.smp.client.supportability;

/** A failed upload: the HTTP status (0 when no response came) and the response body or the error text. */
public interface UploadResult {
    int getResponseStatusCode();

    String getHint();
}
