/*
 * Adds OAuth2 bearer tokens to requests for one configured endpoint and gets a new token when a
 * response from that endpoint is a challenge. The response filter spots a challenge and sends an
 * "oauth2" message through the Cordova callback. It then blocks on a semaphore until
 * authenticationComplete supplies a token, or disable releases it with null. With a token in hand,
 * it returns RESTART_SIGNAL, and the resent request then gets the Authorization header from the
 * request filter. The access token, config and callback are shared, without locking, between the
 * filter threads and the callers of enable, disable and authenticationComplete.
 */
package com.sap.mp.cordova.plugins.authProxy;

import com.sap.smp.client.httpc.events.IReceiveEvent;
import com.sap.smp.client.httpc.events.ISendEvent;
import com.sap.smp.client.httpc.filters.IRequestFilter;
import com.sap.smp.client.httpc.filters.IRequestFilterChain;
import com.sap.smp.client.httpc.filters.IResponseFilter;
import com.sap.smp.client.httpc.filters.IResponseFilterChain;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.Semaphore;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

public class OAuth2HybridStrategy implements IRequestFilter, IResponseFilter {

	private static final String WWW_AUTH_HEADER = "WWW-Authenticate";
	private static final String SMP_AUTHENTICATION_STATUS_HEADER = "X-SMP-AUTHENTICATION-STATUS";

	/**
	 * Its protocol, host and port decide which URLs get the token and which responses can trigger
	 * authentication.
	 */
	public static class Config {

		public final URL protectedEndpointURL;

		private Config(URL protectedEndpointURL) {
			this.protectedEndpointURL = protectedEndpointURL;
		}

		/**
		 * A missing key raises JSONException, and an unparsable URL raises MalformedURLException.
		 */
		public static Config fromJSON(JSONObject jsonConfig) throws JSONException,
				MalformedURLException {
			String protectedEndpointURL = jsonConfig.getString("protectedEndpointURL");
			if(protectedEndpointURL == null) {
				return null;
			}
			return new Config(new URL(protectedEndpointURL));
		}
	}

	private Config config;
	private CallbackContext callbackContext;
	private String accessToken;
	/**
	 * It starts with no permits, so authenticate blocks until authenticationComplete or disable
	 * releases one.
	 */
	private Semaphore authenticationSemaphore = new Semaphore(0);

	public boolean enabled() {
		return callbackContext != null;
	}

	public void enable(Config config, CallbackContext callbackContext) {
		this.config = config;
		this.callbackContext = callbackContext;
	}

	/**
	 * Clearing the callback first means later challenges skip the wait. The null completion wakes
	 * any thread already waiting, so that response passes on without a restart.
	 */
	public void disable() {
		this.callbackContext = null;
		this.authenticationComplete(null);
	}

	private void authenticate() {
		// The old token is cleared first, so with no callback, or after an interrupted wait, the
		// token stays null and the caller does not restart.
		accessToken = null;
		// A completion from before this challenge does not count for it.
		authenticationSemaphore.drainPermits();
		JSONObject message = new JSONObject();
		try {
			message.put("type", "oauth2");
		} catch (JSONException e) {
		}
		if(callbackContext != null) {
			PluginResult result = new PluginResult(PluginResult.Status.OK, message);
			// Keeping the callback lets the same JavaScript callback receive later challenges.
			result.setKeepCallback(true);
			callbackContext.sendPluginResult(result);
			try {
				authenticationSemaphore.acquire();
			} catch (InterruptedException e) {
			}
		}
	}

	public void authenticationComplete(String accessToken) {
		this.accessToken = accessToken;
		// A completion that arrives before the wait leaves its permit, so the later acquire
		// returns at once.
		authenticationSemaphore.release();
	}

	@Override
	public Object filter(ISendEvent event, IRequestFilterChain chain) {
		URL url = event.getRequestURL();
		// Only URLs that match the configured endpoint's protocol, host and port receive the
		// token.
		if(accessToken != null && url != null && isProtectedEndpoint(url)) {
			event.getRequestHeaders().put("Authorization", "Bearer " + accessToken);
		}
		return chain.filter();
	}

	@Override
	public Object filter(IReceiveEvent event, IResponseFilterChain chain) throws IOException {
		URL url = event.getResponseURL();
		if(url != null && isProtectedEndpoint(url) && isChallenge(event)) {
			authenticate();
			if(accessToken != null) {
				// The restarted request passes through the request filter again, now carrying the
				// new token.
				return RESTART_SIGNAL;
			}
		}
		return chain.filter();
	}

	@Override
	public Object getDescriptor() {
		return null;
	}

	/**
	 * Only the first value of each header is checked. A 401 counts when WWW-Authenticate begins
	 * with "Bearer", and a 400 counts when the status header equals "1000".
	 */
	private boolean isChallenge(IReceiveEvent event) {
		int statusCode = event.getResponseStatusCode();
		if(statusCode == 401) {
			if(event.getResponseHeaders().containsKey(OAuth2HybridStrategy.WWW_AUTH_HEADER)) {
				String wwwAuth = event.getResponseHeaders().
						get(OAuth2HybridStrategy.WWW_AUTH_HEADER).get(0);
				if(wwwAuth != null && wwwAuth.startsWith("Bearer")) {
					return true;
				}
			}
		} else if(statusCode == 400) {
			if(event.getResponseHeaders().containsKey(OAuth2HybridStrategy.SMP_AUTHENTICATION_STATUS_HEADER)) {
				String authenticationStatus = event.getResponseHeaders().
						get(OAuth2HybridStrategy.SMP_AUTHENTICATION_STATUS_HEADER).get(0);
				if(authenticationStatus != null && authenticationStatus.equals("1000")) {
					return true;
				}
			}
		}
		return false;
	}

	private boolean isProtectedEndpoint(URL url) {
		if(config != null
				&& url.getProtocol().equals(config.protectedEndpointURL.getProtocol())
				&& url.getHost().equals(config.protectedEndpointURL.getHost())
				&& getPort(url) == getPort(config.protectedEndpointURL)) {
			return true;
		}
		return false;
	}

	private int getPort(URL url) {
		int port = url.getPort();
		// getDefaultPort gives -1 for a protocol with no default, so two such URLs compare equal.
		if(port == -1) port = url.getDefaultPort();
		return port;
	}
}
