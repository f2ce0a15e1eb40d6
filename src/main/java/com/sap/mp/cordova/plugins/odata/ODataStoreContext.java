package com.sap.mp.cordova.plugins.odata;

import com.sap.smp.client.odata.exception.ODataNetworkException;
import com.sap.smp.client.odata.exception.ODataParserException;
import com.sap.smp.client.odata.offline.ODataOfflineStore;

import org.apache.cordova.CallbackContext;

/**
 * An open offline store with its name, the service URI it was opened for and the callback of the
 * open request, which receives the store's later events.
 */
class ODataStoreContext {

	private final ODataOfflineStore store;
	private final String storeName;
	private final String serviceUri;
	/** Replaced on the plugin's thread when the store is opened again, read on the store's threads. */
	private volatile CallbackContext callbackContext;

	/**
	 * Throws ODataParserException when the store has no metadata, so every context that gets built
	 * had metadata when it was created.
	 */
	ODataStoreContext(ODataOfflineStore store, String storeName, String serviceUri, CallbackContext callbackContext)
			throws ODataNetworkException, ODataParserException {
		this.store = store;
		this.storeName = storeName;
		this.serviceUri = serviceUri;
		this.callbackContext = callbackContext;
		// The store answers requests from the metadata it read when it opened; a store without it is not open.
		if (store.getMetadata() == null) {
			throw new ODataParserException(ODataParserException.ErrorCode.DataDeserializationError,
					"Store " + storeName + " has no metadata");
		}
	}

	ODataOfflineStore getStore() {
		return store;
	}

	String getStoreName() {
		return storeName;
	}

	String getServiceUri() {
		return serviceUri;
	}

	/**
	 * The callback can be replaced at any time. Read it at each use rather than keeping the
	 * returned value.
	 */
	CallbackContext getCallbackContext() {
		return callbackContext;
	}

	void setCallbackContext(CallbackContext callbackContext) {
		this.callbackContext = callbackContext;
	}
}
