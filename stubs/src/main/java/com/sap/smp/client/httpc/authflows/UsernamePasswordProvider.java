// Stub: part of a small working replacement for the vendor HTTP conversation library (not the vendor's code).
package com.sap.smp.client.httpc.authflows;

import com.sap.smp.client.httpc.events.IReceiveEvent;
import com.sap.smp.client.httpc.events.ISendEvent;

/** Gives Basic credentials as a UsernamePasswordToken, or null for none. */
public interface UsernamePasswordProvider {
    Object onCredentialsNeededForChallenge(IReceiveEvent receiveEvent);

    Object onCredentialsNeededUpfront(ISendEvent sendEvent);
}
