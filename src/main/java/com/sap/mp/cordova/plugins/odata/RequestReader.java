package com.sap.mp.cordova.plugins.odata;

import android.net.Uri;

import com.sap.smp.client.odata.exception.ODataException;
import com.sap.smp.client.odata.exception.ODataParserException;
import com.sap.smp.client.odata.store.ODataRequestChangeSetImpl;
import com.sap.smp.client.odata.store.ODataRequestParam;
import com.sap.smp.client.odata.store.ODataRequestParamBatchImpl;
import com.sap.smp.client.odata.store.ODataRequestParamSingle;
import com.sap.smp.client.odata.store.ODataRequestParamSingle.Mode;
import com.sap.smp.client.odata.store.ODataRequestParamSingleImpl;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a request {requestUri, method, headers, body}, from JavaScript or the local server, as a
 * request to the store: a single request, or a $batch of single requests and change sets.
 */
class RequestReader {

	static ODataRequestParam createRequestParam(ODataStoreContext storeContext, JSONObject request)
			throws ODataException, JSONException {
		String resourcePath = resourcePath(storeContext, request.getString("requestUri"));
		Map<String, String> headers = headers(request);
		String body = JSONPayloadParser.optString(request, "body");

		// Only a path of exactly "/$batch" is a batch. "/$batch?x" is read as a single request.
		if (!resourcePath.equals("/$batch")) {
			return createSingle(storeContext, request.optString("method", "GET"), resourcePath, headers, body);
		}
		// BatchRequestReader finds the boundary under the lower-case name
		Map<String, String> batchHeaders = new HashMap<String, String>();
		for (Map.Entry<String, String> header : headers.entrySet()) {
			batchHeaders.put(header.getKey().toLowerCase(Locale.ROOT), header.getValue());
		}
		JSONArray items = new BatchRequestReader(body, batchHeaders).readBatch().getJSONArray("__batchRequests");
		ODataRequestParamBatchImpl batch = new ODataRequestParamBatchImpl();
		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.getJSONObject(i);
			// An item with "__changeRequests" is a change set. Each of its entries becomes one
			// single request in it, in the same order.
			JSONArray changes = item.optJSONArray("__changeRequests");
			if (changes == null) {
				batch.add(createPart(storeContext, item));
			} else {
				ODataRequestChangeSetImpl changeSet = new ODataRequestChangeSetImpl();
				for (int j = 0; j < changes.length(); j++) {
					changeSet.add(createPart(storeContext, changes.getJSONObject(j)));
				}
				batch.add(changeSet);
			}
		}
		return batch;
	}

	private static ODataRequestParamSingle createPart(ODataStoreContext storeContext, JSONObject part)
			throws ODataException, JSONException {
		// Unlike the top-level request, a part has no default method. A missing "method" or
		// "requestUri" throws JSONException.
		return createSingle(storeContext, part.getString("method"), resourcePath(storeContext, part.getString("requestUri")),
				headers(part), JSONPayloadParser.optString(part, "body"));
	}

	/**
	 * A method overridden by X-HTTP-Method gives the mode; If-Match gives the etag, the other headers
	 * go with the request, and a body is read as JSON.
	 */
	private static ODataRequestParamSingle createSingle(ODataStoreContext storeContext, String method,
			String resourcePath, Map<String, String> headers, String body) throws ODataException {
		// A case-insensitive copy, so "x-http-method" and "if-match" are removed whatever their
		// case, and the caller's map stays unchanged.
		Map<String, String> customHeaders = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		customHeaders.putAll(headers);
		String override = customHeaders.remove("X-HTTP-Method");
		String etag = customHeaders.remove("If-Match");
		Mode mode;
		// X-HTTP-Method takes precedence over the request method. For example, POST with
		// X-HTTP-Method: MERGE becomes Mode.Patch.
		switch ((override != null ? override : method).toUpperCase(Locale.ROOT)) {
		case "GET":
			mode = Mode.Read;
			break;
		case "POST":
			mode = Mode.Create;
			break;
		case "PUT":
			mode = Mode.Update;
			break;
		case "MERGE":
		case "PATCH":
			mode = Mode.Patch;
			break;
		case "DELETE":
			mode = Mode.Delete;
			break;
		default:
			throw new ODataException("Unsupported method " + method);
		}
		// A null, empty or blank body sends no payload.
		boolean hasBody = body != null && !body.trim().isEmpty();
		return new ODataRequestParamSingleImpl(mode, resourcePath,
				hasBody ? new JSONPayloadParser(storeContext).parse(body) : null, customHeaders, etag);
	}

	/** The request's headers, their names matched without regard to case. */
	private static Map<String, String> headers(JSONObject request) throws JSONException {
		Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		JSONObject json = request.optJSONObject("headers");
		if (json != null) {
			for (Iterator<String> names = json.keys(); names.hasNext();) {
				String name = names.next();
				headers.put(name, json.getString(name));
			}
		}
		return headers;
	}

	/**
	 * The path below the store's service root, decoded, with the query: "/" for the service root
	 * itself, e.g. "/Customers?$top=2" below it. A relative URI, as in a batch part, is taken as
	 * relative to the service root.
	 */
	private static String resourcePath(ODataStoreContext storeContext, String requestUri) throws ODataException {
		String serviceUri = storeContext.getServiceUri();
		try {
			URL root = new URL(serviceUri.endsWith("/") ? serviceUri : serviceUri + "/");
			URL url = new URL(root, requestUri);
			// the store was found by a case-insensitive prefix of the service root's path
			String path = url.getPath().length() > root.getPath().length() ? url.getPath().substring(root.getPath().length()) : "";
			// For root path "/svc/" and URL path "/svc/My%20Set", this gives "/My Set". The query
			// is kept as received, without decoding.
			return "/" + Uri.decode(path) + (url.getQuery() != null ? "?" + url.getQuery() : "");
		} catch (MalformedURLException e) {
			throw new ODataParserException(ODataParserException.ErrorCode.DataDeserializationError,
					"Invalid request URI " + requestUri);
		}
	}
}
