// Stub: part of a small working replacement for the vendor HTTP conversation library (not the vendor's code).
package com.sap.smp.client.httpc.authflows.webstrategies;

import android.content.Context;

/** Runs a one-time-password web login and reports its end to the callback. */
public interface OTPWebStrategy {
    void startOTPAuthentication(Context context, String finishEndpoint, String endpointParam, String handler,
            OTPAuthenticationCompleteCallback callback);
}
