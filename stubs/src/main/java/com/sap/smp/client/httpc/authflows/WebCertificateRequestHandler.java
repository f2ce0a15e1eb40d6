// Stub: part of a small working replacement for the vendor HTTP conversation library (not the vendor's code).
package com.sap.smp.client.httpc.authflows;

/** Answers a client-certificate request of a web login page. */
public interface WebCertificateRequestHandler {
}
