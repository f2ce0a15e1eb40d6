// Stub: part of a small working replacement for the vendor HTTP conversation library (not the vendor's code).
package com.sap.smp.client.httpc.authflows.webstrategies;

public interface OTPWebStrategyResolver {
    /** Null when it has no strategy for the endpoint. */
    OTPWebStrategy resolve(String finishEndpoint, String endpointParam, String handler);
}
