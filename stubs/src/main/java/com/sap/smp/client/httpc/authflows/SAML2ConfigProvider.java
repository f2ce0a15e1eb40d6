// Stub: part of a small working replacement for the vendor HTTP conversation library (not the vendor's code).
package com.sap.smp.client.httpc.authflows;

import com.sap.smp.client.httpc.events.IReceiveEvent;

public interface SAML2ConfigProvider {
    /** Null when SAML2 is not configured. */
    SAML2Config onSAML2Challenge(IReceiveEvent receiveEvent);
}
