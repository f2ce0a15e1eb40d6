/*
 * Connects OTP web authentication to a Cordova JavaScript callback. While a callback context is
 * enabled, resolve offers this strategy, and startOTPAuthentication sends an "otp" message
 * carrying the finish URL. It then keeps the completion callback until authenticationComplete
 * reports the result. Starting again fails any pending authentication first, and disable clears
 * the shared context and fails the pending one.
 */
package com.sap.mp.cordova.plugins.authProxy;

import android.content.Context;

import com.sap.smp.client.httpc.authflows.webstrategies.OTPAuthenticationCompleteCallback;
import com.sap.smp.client.httpc.authflows.webstrategies.OTPWebStrategy;
import com.sap.smp.client.httpc.authflows.webstrategies.OTPWebStrategyResolver;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthProxyOTPWebStrategy  implements OTPWebStrategy, OTPWebStrategyResolver {
	/**
	 * This is static, so enabling one instance makes resolve and startOTPAuthentication active in
	 * every instance, and disabling one turns them off in every instance.
	 */
	private static CallbackContext mCallbackContext;    
	/**
	 * Completion callback of the one pending authentication, held per instance rather than
	 * statically; null when none is pending.
	 */
	OTPAuthenticationCompleteCallback mAuthenticationCompleteCallback;
	
	AuthProxyOTPWebStrategy() {
    }
	
	public void enable(CallbackContext callbackContext) {
		mCallbackContext = callbackContext;
	}

	public void disable() {
		mCallbackContext = null;
		// A pending authentication ends as failed.
		authenticationComplete(false);
	}
	
	/**
	 * Calls back at most once per start, because clearing the field makes repeated calls do
	 * nothing.
	 */
	public void authenticationComplete(boolean success) {
		if (mAuthenticationCompleteCallback != null) {
			mAuthenticationCompleteCallback.onComplete(success);
			mAuthenticationCompleteCallback = null;
		}
	}
	
	@Override
    public OTPWebStrategy resolve(String finishEndpoint, String endpointParam, String handler){
		if (mCallbackContext != null) {
			return this;
		}
		return null;
    }
	
	@Override
	public void startOTPAuthentication(Context context, String finishEndpoint, String endpointParam, String handler, OTPAuthenticationCompleteCallback callback) {
		if (mCallbackContext != null) {
			// Only one authentication can be pending, so an earlier one ends as failed before it
			// is replaced.
			if (mAuthenticationCompleteCallback != null) {
				mAuthenticationCompleteCallback.onComplete(false);
            }
            
	        final JSONObject message = new JSONObject();
	        try {
		        message.put("type", "otp");
		        message.put("url", finishEndpoint);
            } catch (JSONException e) {
				callback.onComplete(false);
				return;
			}
	        
	        mAuthenticationCompleteCallback = callback;
            PluginResult result = new PluginResult(PluginResult.Status.OK, message);
            // Keeps the JavaScript callback open so later OTP messages reach it too.
            result.setKeepCallback(true);
            mCallbackContext.sendPluginResult(result);
		}
		else {				
			callback.onComplete(false);
		}
	 }
}
