/*
 * Pairs a SocketChannel with a byte array; both are public, mutable fields stored by reference.
 */
package com.sap.mp.cordova.plugins.authProxy;

import java.nio.channels.SocketChannel;

public class RequestDataEvent {
    
    public SocketChannel socket;
    public byte[] data;
    
    public RequestDataEvent(SocketChannel socket, byte[] data) {
        this.socket = socket;
        this.data = data;
    }
}
