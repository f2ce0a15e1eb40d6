// Stub: part of a small working replacement for the vendor HTTP conversation library (not the vendor's code).
package com.sap.smp.client.httpc.authflows.webstrategies;

import android.content.Context;

import com.sap.smp.client.httpc.authflows.WebCertificateRequestHandler;

/** Runs a SAML2 web login and reports its end to the callback. */
public interface SAML2WebStrategy {
    void startSaml2Authentication(Context context, String finishEndpoint, String finishEndpointParam,
            WebCertificateRequestHandler handler, SAML2AuthenticationCompleteCallback callback);
}
