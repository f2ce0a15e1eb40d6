// Stub: part of a small working replacement for the vendor HTTP conversation library (not the vendor's code).
package com.sap.smp.client.httpc;

/** Sets up a conversation manager (key managers, authentication flows) and returns it. */
public interface IManagerConfigurator {
    HttpConversationManager configure(HttpConversationManager manager);
}
