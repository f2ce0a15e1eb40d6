package com.sap.mp.cordova.plugins.odata;

import android.net.Uri;

/**
 * A URL of the local OData server: the server's base URL, the store name, then a path below the
 * store's service root.
 */
class OfflineODataURL {

	/** The running local server's base URL, e.g. "http://127.0.0.1:41234"; null until it starts. */
	static String BASE_URL = null;

	private final String storeName;
	private final String path;

	OfflineODataURL(String storeName, String path) {
		this.storeName = storeName;
		this.path = path;
	}

	@Override
	public String toString() {
		// The store name is encoded as one path segment, and ODataServer.answer decodes it. For
		// example, "my store" with path "/Customers" gives ".../my%20store/Customers". While
		// BASE_URL is null the text starts with "null".
		return BASE_URL + "/" + Uri.encode(storeName) + path;
	}
}
