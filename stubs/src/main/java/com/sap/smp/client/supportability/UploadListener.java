// Stub: part of a small working replacement for the vendor supportability SDK (not the vendor's code).
package com.sap.smp.client.supportability;

/** Told the outcome of an upload, on the thread that uploaded. */
public interface UploadListener {
    void onUploadSuccess();

    void onUploadFailure(UploadResult result);
}
