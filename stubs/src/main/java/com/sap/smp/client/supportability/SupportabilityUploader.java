// Stub: part of a small working replacement for the vendor supportability SDK (not the vendor's code).
package com.sap.smp.client.supportability;

/** Sends what the log and trace managers upload; com.sap.smp.client.httpc.SupportabilityUploaderImpl POSTs it. */
public interface SupportabilityUploader {
    /** Sends the body on the calling thread and tells the listener the outcome. */
    void upload(byte[] body, String contentType, UploadListener listener);
}
