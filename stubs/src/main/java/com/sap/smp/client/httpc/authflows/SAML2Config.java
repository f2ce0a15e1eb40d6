// Stub: part of a small working replacement for the vendor HTTP conversation library (not the vendor's code).
package com.sap.smp.client.httpc.authflows;

/** Where a SAML2 web login is recognised (a response header) and where it finishes. */
public class SAML2Config {
    final String authChallengeHeaderName;
    final String finishEndpointUri;
    final String finishEndpointParam;

    public SAML2Config(String authChallengeHeaderName, String finishEndpointUri, String finishEndpointParam) {
        this.authChallengeHeaderName = authChallengeHeaderName;
        this.finishEndpointUri = finishEndpointUri;
        this.finishEndpointParam = finishEndpointParam;
    }
}
