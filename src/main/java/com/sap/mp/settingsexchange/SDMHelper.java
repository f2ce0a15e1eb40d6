/*
 * Holds a class name string as a shared constant for settings exchange code.
 */
package com.sap.mp.settingsexchange;

public class SDMHelper
{
	public static final String channel = "com.sap.mobile.lib.request.SocketConnectionHandler";
}
