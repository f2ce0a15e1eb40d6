/*
 * Implements the network listener callbacks by writing each request outcome to both the Android
 * log and the plugin's shared client logger. On error, it reports the server status line and then,
 * from the request state, either the HTTP error response or an unreachable-server message.
 */
package com.sap.mp.push;

import android.util.Log;

import com.sap.mobile.lib.request.INetListener;
import com.sap.mobile.lib.request.IRequest;
import com.sap.mobile.lib.request.IRequestStateElement;
import com.sap.mobile.lib.request.IResponse;

import org.apache.http.HttpResponse;

/**
 * API listeners callback class
 *
 */
public class ListenerHelper implements INetListener{

	public ListenerHelper() {
		super();
		
	}
	
	@Override
	public void onError(IRequest request, IResponse response, IRequestStateElement requestState) {
		
		//If response is error from the server
		if(response!=null){
			Log.d("Error",response.getStatusLine().toString()); 
			PushPlugin.clientLogger.logDebug(response.getStatusLine().toString());
		}
		//Request state carries the HTTP error response, or none if the server is unreachable
		if(requestState!=null){
			// A null HTTP response in the request state is read as no reply having arrived, so the
			// unreachable message is logged instead.
			HttpResponse httpErrorResponse = requestState.getHttpResponse();	 
			if(httpErrorResponse != null){
				Log.d("Error",httpErrorResponse.toString());
				PushPlugin.clientLogger.logDebug(httpErrorResponse.toString());
			}else{
				Log.d("Error: ", "SMP server is unreachable");
				PushPlugin.clientLogger.logDebug("SMP server is unreachable");
			}
		}
	}

	@Override
	public void onSuccess(IRequest request, IResponse response) {
		// Only the status line is logged; the response body is not read.
		Log.d("Success",response.getStatusLine().toString()); 
		PushPlugin.clientLogger.logDebug(response.getStatusLine().toString());
	}

	
}
