/*
 * Bridges Cordova JavaScript calls to native offline OData stores: execute dispatches each action
 * name to a handler, which looks up an open store by its service URI in openStores and answers
 * through the Cordova callback. Opening builds store options from the JSON properties and checks
 * the service URI and the derived store address against the plugin manager's allow-list. A new
 * store is added to openStores only when it reports the open state. The same map is handed to the
 * local OData server started in initialize, so stores opened later are visible to it too. The open
 * callback is kept alive to carry request-error events until another open for the same URI takes
 * it over, while the other handlers answer through single results.
 */
package com.sap.mp.cordova.plugins.odata;

import com.sap.mp.cordova.plugins.authProxy.AuthProxyManagerConfigurator;
import com.sap.mp.cordova.plugins.core.SMPBasePlugin;
import com.sap.smp.client.httpc.HttpConversationManager;
import com.sap.smp.client.odata.exception.ODataException;
import com.sap.smp.client.odata.exception.ODataNetworkException;
import com.sap.smp.client.odata.exception.ODataParserException;
import com.sap.smp.client.odata.offline.ODataOfflineStore;
import com.sap.smp.client.odata.offline.ODataOfflineStoreFlushListener;
import com.sap.smp.client.odata.offline.ODataOfflineStoreListener;
import com.sap.smp.client.odata.offline.ODataOfflineStoreNotification;
import com.sap.smp.client.odata.offline.ODataOfflineStoreOptions;
import com.sap.smp.client.odata.offline.ODataOfflineStoreRefreshListener;
import com.sap.smp.client.odata.offline.ODataOfflineStoreRequestErrorListener;
import com.sap.smp.client.odata.offline.ODataOfflineStoreState;
import com.sap.smp.client.odata.store.ODataRequestExecution;
import com.sap.smp.client.odata.store.ODataRequestListener;
import com.sap.smp.client.odata.store.ODataRequestParam;
import com.sap.smp.client.supportability.ClientLogger;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class provides the native implementation for OData features.
 *
 */
public class OData extends SMPBasePlugin {

	/**
	 * Tag for the logger fetched in initialize; entries from this plugin are grouped under it.
	 */
	private static final String LOGGER_TAG = "SMP_ODATA";

	/**
	 * Open stores keyed by the serviceUri given at open; request routing parses these keys as
	 * URLs. The map is concurrent because entries are added from store listener callbacks and
	 * removed from thread-pool tasks, and the same instance is shared with the local server.
	 */
	private Map<String, ODataStoreContext> openStores = new ConcurrentHashMap<String, ODataStoreContext>();

	/**
	 * Local server created in initialize over the shared store map; its base URL feeds
	 * OfflineODataURL.
	 */
	private ODataServer odataServer;

	/**
	 * Null until initialize runs, so every handler relies on initialize having been called first.
	 */
	private ClientLogger clientLogger = null;

	/**
	 * Global store initialization runs before any store is created. The server gets the store map
	 * before it starts, and BASE_URL is set only after a successful start, so offline service
	 * roots built later in openOfflineStore use its address. If the start fails, the error is
	 * logged as fatal and BASE_URL keeps whatever value it had.
	 */
	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
		ODataOfflineStore.globalInit();
		clientLogger = super.getLogger(LOGGER_TAG);
		odataServer = new ODataServer(openStores);
		try {
			// start local OData server
			odataServer.start();
			
			// update URL global with base URL
			OfflineODataURL.BASE_URL = odataServer.getBaseURL();
		} catch (IOException ex) {
			clientLogger.logFatal("Local OData server failed to start", ex);
		}
	}

	/**
	 * Tears down in reverse order: global store finalization, then server shutdown, then the base
	 * class. Stores still in openStores are not closed here.
	 */
	@Override
	public void onDestroy() {
		ODataOfflineStore.globalFini();
		odataServer.shutdown();
		super.onDestroy();
	}

	/**
	 * Each known action hands the raw argument array to its handler, which sends its own result;
	 * returning true only means the action was recognised. Unknown actions return false, which
	 * Cordova reports as an invalid action. JSONExceptions from reading arguments propagate out of
	 * this method.
	 */
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		if ("openOfflineStore".equals(action)) {
			this.openOfflineStore(args, callbackContext);
		} else if ("refresh".equals(action)) {
			this.refreshOfflineStore(args, callbackContext);
		} else if ("close".equals(action)) {
			this.closeStore(args, callbackContext);
		} else if ("clear".equals(action)) {
			this.clearStore(args, callbackContext);
		} else if ("request".equals(action)) {
			this.request(args, callbackContext);
		} else if ("flush".equals(action)) {
			this.flushStore(args, callbackContext);
		} else if ("getRequestQueueStatus".equals(action)) {
			this.getRequestQueueStatus(args, callbackContext);
		} else if ("registerStreamRequest".equals(action)) {
			this.registerStreamRequest(args, callbackContext);
		} else if ("unregisterStreamRequest".equals(action)) {
			this.unregisterStreamRequest(args, callbackContext);
		} else {
			return false;
		}
		return true;
	}

	// --------------------------------------------------------------------------
	// LOCAL METHODS
	// --------------------------------------------------------------------------

	/**
	 * Create the store and sync with the given defining requests.
	 * 
	 * @param args			Store properties and store options.
	 * @param callbackContext	Callback context.
	 * @throws JSONException 
	 */
	private void openOfflineStore(JSONArray args, final CallbackContext callbackContext) throws JSONException {
		// Argument 0 holds the store properties and argument 1 the store options. A missing
		// argument or a missing serviceUri throws JSONException out to execute before any result
		// is sent.
		JSONObject storeProperties = args.getJSONObject(0);
		JSONObject storeOptions = args.getJSONObject(1);
		ODataOfflineStoreOptions options;
		// serviceUri keys openStores and is checked against the allow-list; it is separate from
		// serviceRoot, which forms the sync address.
		final String serviceUri = storeProperties.getString("serviceUri");

		try {
			// Only ODataException is answered here; a JSONException from a missing required
			// property such as serviceRoot, host or port leaves the method uncaught.
			options = createOfflineStoreOptions(storeProperties, storeOptions);
		} catch (ODataException ex) {
			clientLogger.logError("Error reading store properties", ex);
			PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, "Error reading store properties. "
					+ ex.getMessage());
			callbackContext.sendPluginResult(pluginResult);
			return;
		}

		// The allow-list check runs after option parsing, so malformed properties are reported
		// before a restricted URI is. The store syncs with the address made of https, host, port,
		// urlSuffix and serviceRoot, so that address is checked as well as the service URI.
		String storeRoot = (options.enableHTTPS ? "https://" : "http://") + options.host + ":" + options.port + ("/"
				+ (options.urlSuffix == null ? "" : options.urlSuffix) + "/" + options.serviceRoot + "/").replaceAll("/+", "/");
		if (!this.webView.getPluginManager().shouldAllowRequest(serviceUri)
				|| !this.webView.getPluginManager().shouldAllowRequest(storeRoot)) {
			PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR,
					"OData service root restricted by whitelist.");
			callbackContext.sendPluginResult(pluginResult);
			return;
		}

		// Build result message to return
		JSONObject openMessage = new JSONObject();
		try {
			// The offline root is built from the store name and "/" on the local server's base
			// URL. If it cannot be set, the open still proceeds and the message just lacks that
			// field.
			openMessage.putOpt("offlineServiceRoot", new OfflineODataURL(options.storeName, "/").toString());
		} catch (JSONException e) {
			clientLogger.logError("Unable to set offline service root", e);
		}

		// A second open for a serviceUri already in the map neither reopens the store nor uses the
		// new options; it only moves event delivery to the new callback.
		if (this.openStores.containsKey(serviceUri)) {
			ODataStoreContext storeContext = this.openStores.get(serviceUri);

			// Fire an "unknown" event for the previous Open Offline Store request.
			PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, new JSONObject().put("event",
					"unknown"));
			// keepCallback false ends the earlier open call's callback on the JavaScript side
			// after this final "unknown" event.
			pluginResult.setKeepCallback(false);
			storeContext.getCallbackContext().sendPluginResult(pluginResult);

			// Update the callback context.
			storeContext.setCallbackContext(callbackContext);

			// Resend the success result for the new Open Offline Store request in the same
			// way as if it had been opening the store for the first time.
			pluginResult = new PluginResult(PluginResult.Status.OK, openMessage);
			// Kept open so later request-error events can be delivered on this callback.
			pluginResult.setKeepCallback(true);
			callbackContext.sendPluginResult(pluginResult);
		} else {
			// Create HttpConversationManager
			HttpConversationManager conversationManager = new HttpConversationManager(cordova.getActivity());
			AuthProxyManagerConfigurator configurator = new AuthProxyManagerConfigurator(cordova.getActivity()
					.getApplicationContext());
			configurator.configure(conversationManager);
			options.conversationManager = conversationManager;

			// The store is bound to the activity; its options reach it only when openStoreAsync is
			// called below.
			ODataOfflineStore store = new ODataOfflineStore(this.cordova.getActivity());
			// The listener drives the rest of the open: the success result is sent from the state
			// change, not when openStoreAsync returns. The open-finished and notification
			// callbacks do nothing.
			store.setOfflineStoreListener(new ODataOfflineStoreListener() {

				@Override
				public void offlineStoreOpenFinished(ODataOfflineStore openedStore) {
				}

				@Override
				public void offlineStoreNotification(ODataOfflineStore store, ODataOfflineStoreNotification notification) {

				}

				@Override
				public void offlineStoreOpenFailed(ODataOfflineStore failedStore, ODataException exception) {
					// The failure goes to the open callback as an error result, which ends that
					// callback.
					clientLogger.logError("Failed to open store", exception);
					sendError(exception, callbackContext);
				}

				@Override
				public void offlineStoreStateChanged(final ODataOfflineStore store, ODataOfflineStoreState state) {
					// Only the open state is handled. The store is registered here, so until then
					// refresh, flush, request and the other handlers for this serviceUri find no
					// open store.
					if (state == ODataOfflineStoreState.ODataOfflineStoreOpen) {
						try {
							// This is the callback passed to the first open; a later reopen
							// replaces it in the context, and the request-error listener below
							// reads it from there.
							final ODataStoreContext storeContext = new ODataStoreContext(store, options.storeName,
									serviceUri, callbackContext);
							// put replaces any entry already held under the same serviceUri.
							openStores.put(serviceUri, storeContext);

							// Set request error listener to return errors in plugin result events
							store.setRequestErrorListener(new ODataOfflineStoreRequestErrorListener() {
								@Override
								public void offlineStoreRequestFailed(ODataOfflineStore store,
										ODataRequestExecution execution, ODataException exception) {
									try {
										clientLogger.logError("Request error occurred", exception);
										PluginResult pluginResult = new PluginResult(PluginResult.Status.OK,
												new JSONObject().put("event", "requesterror").put("message",
														exception.getMessage()));
										pluginResult.setKeepCallback(true);
										// The callback is read from the context on each failure,
										// so after another open for the same URI these events go
										// to the newest open callback rather than the one captured
										// in this method. The payload is {event: "requesterror",
										// message}.
										storeContext.getCallbackContext().sendPluginResult(pluginResult);
									} catch (JSONException e) {
										clientLogger.logError("Unable to construct request error object", e);
									}
								}
							});

							// The same message as in the reopen branch, so the caller sees
							// identical success results either way.
							PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, openMessage);
							pluginResult.setKeepCallback(true);
							callbackContext.sendPluginResult(pluginResult);
						} catch (ODataNetworkException e) {
							sendError(e, callbackContext);
						} catch (ODataParserException e) {
							sendError(e, callbackContext);
						}
					}
				}
			});
			try {
				// Synchronous failures to start the open are reported here; later failures arrive
				// through offlineStoreOpenFailed.
				store.openStoreAsync(options);
			} catch (ODataException exception) {
				sendError(exception, callbackContext);
			}
		}
	}

	/**
	 * Schedule a refresh with the given defining requests.
	 * 
	 * @param args			Service root and optional subset of defining requests.
	 * @param callbackContext	Callback context.
	 * @throws JSONException 
	 */
	private void refreshOfflineStore(JSONArray args, final CallbackContext callbackContext) throws JSONException {
		// Argument 1 is optional: optJSONArray yields null when it is absent or not an array, and
		// that selects a full refresh.
		String serviceUri = args.getString(0);
		JSONArray refreshSubset = args.optJSONArray(1);
		ODataStoreContext storeContext = this.openStores.get(serviceUri);
		PluginResult pluginResult;

		if (storeContext != null) {
			// Only success and failure answer the call, each with a single result that ends the
			// callback; the started and finished callbacks are ignored.
			ODataOfflineStoreRefreshListener listener = new ODataOfflineStoreRefreshListener() {

				@SuppressWarnings("unused")
				@Override
				public void offlineStoreRefreshStarted(ODataOfflineStore store) {
				}

				@SuppressWarnings("unused")
				@Override
				public void offlineStoreRefreshFinished(ODataOfflineStore store) {
				}

				@Override
				public void offlineStoreRefreshFailed(ODataOfflineStore store, ODataException exception) {
					clientLogger.logError("Failed to refresh store", exception);
					PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, exception.getMessage());
					callbackContext.sendPluginResult(pluginResult);
				}

				@Override
				public void offlineStoreRefreshSucceeded(ODataOfflineStore store) {
					PluginResult pluginResult = new PluginResult(PluginResult.Status.OK);
					callbackContext.sendPluginResult(pluginResult);
				}
			};
			try {
				if (refreshSubset != null) {
					StringBuilder joinedSubset = new StringBuilder();
					for (int i = 0; i < refreshSubset.length(); i++) {
						// Joins names with commas and no spaces, so ["A","B"] becomes "A,B"; an
						// empty array yields "" and still takes the subset overload.
						joinedSubset.append(i > 0 ? "," : "").append(refreshSubset.getString(i));
					}
					storeContext.getStore().scheduleRefresh(joinedSubset.toString(), listener);
				} else {
					storeContext.getStore().scheduleRefresh(listener);
				}
			} catch (ODataException ex) {
				// Scheduling errors are answered at once with the exception message.
				clientLogger.logError("Failed to schedule refresh", ex);
				pluginResult = new PluginResult(PluginResult.Status.ERROR, ex.getMessage());
				callbackContext.sendPluginResult(pluginResult);
			}
		} else {
			pluginResult = new PluginResult(PluginResult.Status.ERROR, "Store not open");
			callbackContext.sendPluginResult(pluginResult);
		}
	}

	/**
	 * Close an open offline store.
	 * 
	 * @param args			Service root.
	 * @param callbackContext	Callback context.
	 * @throws JSONException 
	 */
	private void closeStore(JSONArray args, final CallbackContext callbackContext) throws JSONException {
		final String serviceUri = args.getString(0);
		final ODataStoreContext storeContext = this.openStores.get(serviceUri);
		PluginResult pluginResult;

		if (storeContext != null) {
			// Closing runs on Cordova's thread pool so the blocking close stays off the thread
			// that called execute; the result is sent from that pool thread.
			cordova.getThreadPool().execute(new Runnable() {
				@Override
				public void run() {
					PluginResult pluginResult = null;
					try {
						storeContext.getStore().closeStore();
						// The entry is removed only after closeStore succeeds; on failure the
						// store stays registered and can still be used or closed again.
						openStores.remove(serviceUri);

						pluginResult = new PluginResult(PluginResult.Status.OK);
					} catch (ODataException ex) {
						clientLogger.logError("Failed to close store", ex);
						pluginResult = new PluginResult(PluginResult.Status.ERROR, ex.getMessage());
					}
					callbackContext.sendPluginResult(pluginResult);
				}
			});
		} else {
			pluginResult = new PluginResult(PluginResult.Status.ERROR, "Store not open");
			callbackContext.sendPluginResult(pluginResult);
		}
	}

	/**
	 * Delete the given store name.
	 * 
	 * @param args			Store name.
	 * @param callbackContext	Callback context.
	 * @throws JSONException 
	 */
	private void clearStore(JSONArray args, final CallbackContext callbackContext) throws JSONException {
		// Clearing works on a store name, not a service URI, and does not consult openStores.
		final String name = args.getString(0);

		cordova.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				// Only storeName is set, which is all that removeStore is given to locate the
				// store.
				ODataOfflineStoreOptions options = new ODataOfflineStoreOptions();
				options.storeName = name;
				PluginResult pluginResult = null;
				try {
					ODataOfflineStore.removeStore(cordova.getActivity(), options);
					pluginResult = new PluginResult(PluginResult.Status.OK);
				} catch (ODataException ex) {
					clientLogger.logError("Failed to remove store", ex);
					pluginResult = new PluginResult(PluginResult.Status.ERROR, ex.getMessage());
				}
				callbackContext.sendPluginResult(pluginResult);
			}
		});
	}

	/**
	 * Send the request to the appropriate store.
	 * 
	 * @param args			Request object.
	 * @param callbackContext	Callback context.
	 * @throws JSONException 
	 */
	private void request(JSONArray args, final CallbackContext callbackContext) throws JSONException {
		JSONObject request = args.getJSONObject(0);
		String requestUri = request.getString("requestUri");
		// Routing is by URL parts, not by exact key, so the request URI may be any resource path
		// under an open store's service root.
		Map.Entry<String, ODataStoreContext> entry = this.findStoreForRequest(requestUri);

		if (entry == null) {
			PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR,
					"No store available for this request");
			callbackContext.sendPluginResult(pluginResult);
			return;
		}

		final ODataStoreContext storeContext = entry.getValue();

		try {
			// RequestReader builds the store request from the JSON request object and the matched
			// context.
			ODataRequestParam param = RequestReader.createRequestParam(storeContext, request);
			ODataRequestListener listener = new ODataRequestListener() {
				// Cached responses are ignored; only the server response produces a success
				// result.
				@Override
				public void requestCacheResponse(ODataRequestExecution execution) {
				}

				@SuppressWarnings("unused")
				@Override
				public void requestStarted(ODataRequestExecution execution) {

				}

				@Override
				public void requestServerResponse(ODataRequestExecution execution) {
					// ResponseWriter turns the execution into status, headers and body, which are
					// sent as the JSON object built by ODataRequestResult.toJSONObject.
					ODataRequestResult result = ResponseWriter.writeResponse(storeContext, execution);
					PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, result.toJSONObject());
					callbackContext.sendPluginResult(pluginResult);
				}

				@SuppressWarnings("unused")
				@Override
				public void requestFinished(ODataRequestExecution execution) {

				}

				@Override
				public void requestFailed(ODataRequestExecution execution, ODataException exception) {
					clientLogger.logError("Request failed", exception);
					PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, exception.getMessage());
					callbackContext.sendPluginResult(pluginResult);
				}
			};

			storeContext.getStore().scheduleRequest(param, listener);
		} catch (ODataParserException e) {
			PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, e.getMessage());
			callbackContext.sendPluginResult(pluginResult);
		} catch (ODataNetworkException e) {
			PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, e.getMessage());
			callbackContext.sendPluginResult(pluginResult);
		} catch (ODataException e) {
			PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, e.getMessage());
			callbackContext.sendPluginResult(pluginResult);
		}
	}

	/**
	 * Flush the store queue.
	 * 
	 * @param args			Service root.
	 * @param callbackContext	Callback context.
	 * @throws JSONException 
	 */
	private void flushStore(JSONArray args, final CallbackContext callbackContext) throws JSONException {
		final String serviceUri = args.getString(0);
		final ODataStoreContext storeContext = this.openStores.get(serviceUri);
		PluginResult pluginResult;

		if (storeContext != null) {
			try {
				// The flush listener answers once, on success or on failure; the started and
				// finished callbacks are ignored.
				storeContext.getStore()
						.scheduleFlushQueuedRequests(new ODataOfflineStoreFlushListener() {
							@SuppressWarnings("unused")
							@Override
							public void offlineStoreFlushStarted(ODataOfflineStore store) {
							}

							@SuppressWarnings("unused")
							@Override
							public void offlineStoreFlushFinished(ODataOfflineStore store) {
							}

							@Override
							public void offlineStoreFlushFailed(ODataOfflineStore store, ODataException ex) {
								clientLogger.logError("Flush failed", ex);
								PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR,
										ex.getMessage());
								callbackContext.sendPluginResult(pluginResult);
							}

							@Override
							public void offlineStoreFlushSucceeded(ODataOfflineStore store) {
								PluginResult pluginResult = new PluginResult(PluginResult.Status.OK);
								callbackContext.sendPluginResult(pluginResult);
							}
						});
			} catch (ODataException ex) {
				clientLogger.logError("Failed to schedule flush", ex);
				pluginResult = new PluginResult(PluginResult.Status.ERROR, ex.getMessage());
				callbackContext.sendPluginResult(pluginResult);
			}
		} else {
			pluginResult = new PluginResult(PluginResult.Status.ERROR, "Store not open");
			callbackContext.sendPluginResult(pluginResult);
		}
	}
	
	/**
	 * Returns the request queue status of the offline store.
	 * 
	 * @param args Service root.
	 * @param callbackContext Callback context.
	 * @throws JSONException
	 */
	private void getRequestQueueStatus(JSONArray args, CallbackContext callbackContext) throws JSONException {
		String serviceUri = args.getString(0);
		ODataStoreContext storeContext = this.openStores.get(serviceUri);
		PluginResult pluginResult = null;
		
		if (storeContext != null) {
			// Queue emptiness is read synchronously and returned as {isEmpty: true|false}.
			Boolean isEmpty;
			try {
				isEmpty = storeContext.getStore().getRequestQueueIsEmpty();
				JSONObject jsonResult = new JSONObject();
				jsonResult.put("isEmpty", isEmpty);
				
				pluginResult = new PluginResult(PluginResult.Status.OK, jsonResult);
			} catch (ODataException ex) {
				clientLogger.logError("Failed to determine queue status", ex);
				pluginResult = new PluginResult(PluginResult.Status.ERROR, ex.getMessage());
			}
		} else {
			pluginResult = new PluginResult(PluginResult.Status.ERROR, "Store not open");
		}
		
		// A single send covers all three outcomes: the status object, a store error, or no open
		// store.
		callbackContext.sendPluginResult(pluginResult);
	}

	/**
	 * Register a stream request with the store.
	 * 
	 * @param args Service root, request name and resource path.
	 * @param callbackContext Callback context.
	 * @throws JSONException 
	 */
	private void registerStreamRequest(JSONArray args, CallbackContext callbackContext) throws JSONException {
		String serviceUri = args.getString(0);
		String name = args.getString(1);
		String resourcePath = args.getString(2);
		ODataStoreContext storeContext = this.openStores.get(serviceUri);
		PluginResult pluginResult;
		
		if (storeContext != null) {
			try {
				// Registration runs synchronously on the calling thread, and the name and resource
				// path are passed through unchanged.
				storeContext.getStore().registerStreamRequest(name, resourcePath);
				
				pluginResult = new PluginResult(PluginResult.Status.OK);
			} catch (ODataException ex) {
				clientLogger.logError("Failed to register stream request", ex);
				pluginResult = new PluginResult(PluginResult.Status.ERROR, ex.getMessage());
			}
		} else {
			pluginResult = new PluginResult(PluginResult.Status.ERROR, "Store not open");
		}
		
		callbackContext.sendPluginResult(pluginResult);
	}
	
	/**
	 * Unregister a stream request from the store.
	 * 
	 * @param args Service root and request name.
	 * @param callbackContext Callback context.
	 * @throws JSONException 
	 */
	private void unregisterStreamRequest(JSONArray args, CallbackContext callbackContext) throws JSONException {
		String serviceUri = args.getString(0);
		String name = args.getString(1);
		ODataStoreContext storeContext = this.openStores.get(serviceUri);
		PluginResult pluginResult;
		
		if (storeContext != null) {
			try {
				// Synchronous like registration; only the name identifies the request to remove.
				storeContext.getStore().unregisterStreamRequest(name);
				
				pluginResult = new PluginResult(PluginResult.Status.OK);
			} catch (ODataException ex) {
				clientLogger.logError("Failed to unregister stream request", ex);
				pluginResult = new PluginResult(PluginResult.Status.ERROR, ex.getMessage());
			}
		} else {
			pluginResult = new PluginResult(PluginResult.Status.ERROR, "Store not open");
		}
		
		callbackContext.sendPluginResult(pluginResult);
	}

	/**
	 * Copies each key of the JSON object into the given map, with its value read through
	 * getString, overwriting any entry already under that key, and returns the same map. A null
	 * object leaves the map unchanged. It fills the options' header and cookie maps in place.
	 */
	private Map<String, String> addJSONObjectValuesToMap(Map<String, String> map, JSONObject jsonObject)
			throws JSONException {
		if (jsonObject != null) {
			Iterator<?> keysItr = jsonObject.keys();
			while (keysItr.hasNext()) {
				String key = (String) keysItr.next();
				String value = jsonObject.getString(key);
				map.put(key, value);
			}
		}
		return map;
	}

	// Finds the open store whose service root matches the request's protocol, host, port and path prefix
	private Map.Entry<String, ODataStoreContext> findStoreForRequest(String requestUri) {
		// An unparseable URI, whether the request or a stored key, makes the lookup log an error
		// and return null, which request reports as no store available.
		try {
			URL matchURL = new URL(requestUri);
			int matchPort = getPortForURL(matchURL);

			for (Map.Entry<String, ODataStoreContext> entry : this.openStores.entrySet()) {
				URL keyURL = new URL(entry.getKey());
				int keyPort = getPortForURL(keyURL);

				// The protocol must match exactly, the host ignoring case, the ports after
				// defaulting, and the path as a case-insensitive prefix. For example, a key with
				// https, host H, no port and path /svc matches a request with https, host h, port
				// 443 and path /SVC/Items. The first match in ConcurrentHashMap iteration order
				// wins, and that order is not defined.
				if (matchURL.getProtocol().equals(keyURL.getProtocol())
						&& matchURL.getHost().equalsIgnoreCase(keyURL.getHost()) && matchPort == keyPort
						&& matchURL.getPath().toLowerCase(Locale.getDefault())
								.startsWith(keyURL.getPath().toLowerCase(Locale.getDefault()))) {
					return entry;
				}
			}
			return null;
		} catch (MalformedURLException ex) {
			clientLogger.logError("Unable to parse request URI", ex);
			return null;
		}
	}

	/**
	 * URL.getPort returns -1 when the URL names no port. http then counts as 80 and https as 443,
	 * while other protocols keep -1, so two such URLs without ports compare equal.
	 */
	private int getPortForURL(URL url) {
		int port = url.getPort();

		if (port == -1) {
			if (url.getProtocol().equals("http")) {
				port = 80;
			} else if (url.getProtocol().equals("https")) {
				port = 443;
			}
		}

		return port;
	}

	/**
	 * serviceRoot, definingRequests, host and port are required and throw JSONException when
	 * missing. The rest fall back to defaults: https false, name null, repeatable requests false
	 * and pageSize -1, while urlSuffix, streamParams and the encryption key are read through
	 * JSONPayloadParser.optString. The encryption key comes from the separate store options
	 * object.
	 */
	private ODataOfflineStoreOptions createOfflineStoreOptions(JSONObject storeProperties, JSONObject storeOptions)
			throws JSONException, ODataException {
		ODataOfflineStoreOptions options = new ODataOfflineStoreOptions();

		options.serviceRoot = storeProperties.getString("serviceRoot");

		JSONObject definingRequests = storeProperties.getJSONObject("definingRequests");
		if (definingRequests != null) {
			Iterator<?> keysItr = definingRequests.keys();
			while (keysItr.hasNext()) {
				String key = (String) keysItr.next();
				Object value = definingRequests.get(key);
				// A string value is the request URL with streams off. An object supplies url plus
				// an optional retrieveStreams flag. Values of any other type are skipped.
				if (value instanceof String) {
					options.addDefiningRequest(key, (String) value, false);
				} else if (value instanceof JSONObject) {
					JSONObject definingRequest = (JSONObject) value;
					boolean retrieveStreams = definingRequest.optBoolean("retrieveStreams", false);
					String url = definingRequest.getString("url");

					options.addDefiningRequest(key, url, retrieveStreams);
				}
			}
		}
		options.host = storeProperties.getString("host");
		// The port is read as an integer and stored as its decimal string, so 8443 becomes "8443";
		// a non-numeric port throws JSONException.
		options.port = String.valueOf(storeProperties.getInt("port"));
		options.enableHTTPS = storeProperties.optBoolean("https", false);
		options.urlSuffix = JSONPayloadParser.optString(storeProperties, "urlSuffix");
		options.extraStreamParms = JSONPayloadParser.optString(storeProperties, "streamParams");
		options.storeName = storeProperties.optString("name", null);
		// Headers and cookies are added into the maps the options object already holds.
		this.addJSONObjectValuesToMap(options.customHeaders, storeProperties.optJSONObject("customHeaders"));
		this.addJSONObjectValuesToMap(options.customCookies, storeProperties.optJSONObject("customCookies"));
		options.enableRepeatableRequests = storeProperties.optBoolean("enableRepeatableRequests", false);
		options.pageSize = storeProperties.optInt("pageSize", -1);

		options.storeEncryptionKey = JSONPayloadParser.optString(storeOptions, "storeEncryptionKey");

		return options;
	}

	/**
	 * Sends only the exception message as an error result; because the result is not kept, it also
	 * ends that callback.
	 */
	private void sendError(Exception ex, CallbackContext callbackContext) {
		PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, ex.getMessage());
		callbackContext.sendPluginResult(pluginResult);
	}
}
