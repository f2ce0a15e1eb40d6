// Stub: part of a small working replacement for the vendor HTTP conversation library (not the vendor's code).
package com.sap.smp.client.httpc.authflows.webstrategies;

public interface SAML2AuthenticationCompleteCallback {
    void onComplete(boolean success);
}
