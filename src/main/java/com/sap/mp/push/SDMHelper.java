/*
 * Declares one public string constant holding a fully qualified class name.
 */
package com.sap.mp.push;

public class SDMHelper 
{
	public static final String channel = "com.sap.mobile.lib.request.SocketConnectionHandler";
}
