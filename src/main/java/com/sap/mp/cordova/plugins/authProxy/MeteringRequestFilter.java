/*
 * Adds a fixed SDK version header to each request that passes through this filter, then continues
 * the chain. The two static getters expose the same header name and value to other code.
 */
package com.sap.mp.cordova.plugins.authProxy;

import com.sap.smp.client.httpc.events.ISendEvent;
import com.sap.smp.client.httpc.filters.IRequestFilter;
import com.sap.smp.client.httpc.filters.IRequestFilterChain;

public class MeteringRequestFilter implements IRequestFilter {

	@Override
	public Object filter(ISendEvent event, IRequestFilterChain chain) {
		event.getRequestHeaders().put(MeteringRequestFilter.getMeteringHeaderName(), MeteringRequestFilter.getMeteringHeaderValue());
		// Returning the chain's result lets later filters and the send go ahead unchanged.
		return chain.filter();
	}

	@Override
	public Object getDescriptor() {
		return null;
	}
	
	public static String getMeteringHeaderName()
	{
		return "X-SMP-SDK-VERSION";
	}
	
	public static String getMeteringHeaderValue()
	{
		return "KAPSDKAND-4.1.9";
	}
}
