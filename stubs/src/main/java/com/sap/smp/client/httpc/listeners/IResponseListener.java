// Stub: part of a small working replacement for the vendor HTTP conversation library (not the vendor's code).
package com.sap.smp.client.httpc.listeners;

import com.sap.smp.client.httpc.events.IReceiveEvent;

import java.io.IOException;

public interface IResponseListener {
    void onResponseReceived(IReceiveEvent event) throws IOException;
}
