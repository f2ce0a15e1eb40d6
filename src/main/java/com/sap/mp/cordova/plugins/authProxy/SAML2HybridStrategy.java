/*
 * Bridges SAML2 challenges from the HTTP client to a Cordova web page. enable stores the config
 * and callback context, and this one object serves as config provider, resolver and web strategy:
 * a challenge gets the stored config, and resolve returns this instance. startSaml2Authentication
 * keeps the client's completion callback and signals the page through a kept plugin result.
 * authenticationComplete later reports the outcome at most once.
 */
package com.sap.mp.cordova.plugins.authProxy;

import android.content.Context;

import com.sap.smp.client.httpc.authflows.SAML2Config;
import com.sap.smp.client.httpc.authflows.SAML2ConfigProvider;
import com.sap.smp.client.httpc.authflows.WebCertificateRequestHandler;
import com.sap.smp.client.httpc.authflows.webstrategies.SAML2AuthenticationCompleteCallback;
import com.sap.smp.client.httpc.authflows.webstrategies.SAML2WebStrategy;
import com.sap.smp.client.httpc.authflows.webstrategies.SAML2WebStrategyResolver;
import com.sap.smp.client.httpc.events.IReceiveEvent;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

public class SAML2HybridStrategy implements SAML2ConfigProvider, SAML2WebStrategyResolver, SAML2WebStrategy {
	private CallbackContext callbackContext;
	private SAML2Config config;
	/**
	 * Pending completion callback for the flow in progress; it is set at the start of
	 * authentication and cleared once the outcome is reported.
	 */
	private SAML2AuthenticationCompleteCallback authenticationCompleteCallback;

	public void enable(SAML2Config config, CallbackContext callbackContext) {
		this.config = config;
		this.callbackContext = callbackContext;
	}

	public void disable() {
		config = null;
		callbackContext = null;
		// Fails any pending flow so the client is not left waiting once the strategy is turned
		// off.
		this.authenticationComplete(false);
	}

	public void authenticationComplete(boolean success) {
		if (authenticationCompleteCallback != null) {
			authenticationCompleteCallback.onComplete(success);

			// Clearing it after firing makes a repeated call a no-op, so each flow completes at
			// most once.
			authenticationCompleteCallback = null;
		}
	}

	@Override
	public SAML2Config onSAML2Challenge(IReceiveEvent receiveEvent) {
		// Returns null before enable or after disable.
		return config;
	}

	@Override
	public SAML2WebStrategy resolve(String finishEndpoint, String finishEndpointParam) {
		return this;
	}

	@Override
	public void startSaml2Authentication(Context ctx, String finishEndpoint, String finishEndpointParam,
			WebCertificateRequestHandler handler, SAML2AuthenticationCompleteCallback complete) {
		// Notify the web application through the kept callback; it completes the flow later

		if (callbackContext != null) {
			// A new start replaces an unfinished flow, which is failed first.
			if (authenticationCompleteCallback != null) {
				authenticationCompleteCallback.onComplete(false);
			}

			JSONObject result = new JSONObject();

			try {
				result.put("type", "saml2");
			} catch (JSONException jsonEx) {
				complete.onComplete(false);
				return;
			}

			authenticationCompleteCallback = complete;

			PluginResult updateResult = new PluginResult(PluginResult.Status.OK, result);
			// Keeping the callback lets the same context receive later results.
			updateResult.setKeepCallback(true);

			callbackContext.sendPluginResult(updateResult);
		} else {
			complete.onComplete(false);
		}
	}
}
