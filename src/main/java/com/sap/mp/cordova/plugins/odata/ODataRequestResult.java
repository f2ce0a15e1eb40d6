package com.sap.mp.cordova.plugins.odata;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class encapsulates the result of an OData request.
 */
class ODataRequestResult {

	/* http status code */
	public int statusCode = 0;

	/* HTTP status text */
	public String statusText = null;

	/* response headers */
	public JSONObject headers = null;

	/* response body */
	public String body = null;

	/**
	 * Defining constructor.
	 * 
	 * @param statusCode
	 *            Status code.
	 * @param statusText
	 *            Status text.
	 * @param headers
	 *            Headers object.
	 * @param body
	 *            Response body.
	 */
	public ODataRequestResult(int statusCode, String statusText, JSONObject headers, String body) {
		this.statusCode = statusCode;
		this.statusText = statusText;
		this.headers = headers;
		this.body = body;
	}

	/**
	 * Defining constructor.
	 * 
	 * @param statusCode
	 *            Status code.
	 * @param headers
	 *            Headers object.
	 * @param body
	 *            Response body.
	 */
	public ODataRequestResult(int statusCode, JSONObject headers, String body) {
		this.statusCode = statusCode;
		this.headers = headers;
		this.body = body;
	}

	/**
	 * Status-only constructor.
	 * 
	 * @param statusCode
	 *            Status code.
	 */
	public ODataRequestResult(int statusCode) {
		this.statusCode = statusCode;
	}

	/**
	 * Generate the string value of this object.
	 * 
	 * @return Returns the string value of this object.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// A missing status text leaves a trailing space, e.g. "HTTP/1.1 200 \r\n".
		sb.append(String.format("HTTP/1.1 %d %s\r\n", this.statusCode, this.statusText != null ? this.statusText : ""));

		if (this.headers != null) {
			Iterator<?> keysItr = this.headers.keys();
			while (keysItr.hasNext()) {
				String key = (String) keysItr.next();
				// JSON null header values are written as empty strings rather than as "null".
				sb.append(String.format("%s: %s\r\n", key, this.headers.isNull(key) ? "" : this.headers.optString(key)));
			}
		}

		// A blank line ends the headers; with no body, a second CRLF is added, so the output
		// always ends in an empty line.
		sb.append("\r\n");
		if (this.body != null) {
			sb.append(String.format("%s\r\n", this.body));
		} else {
			sb.append("\r\n");
		}

		return sb.toString();
	}

	/**
	 * Build a JSON object representing the data from this instance.
	 * 
	 * @return Returns a JSON object.
	 */
	public JSONObject toJSONObject() {
		try {
			// A null statusText, headers or body removes that key from the JSON instead of storing
			// null.
			return new JSONObject().put("statusCode", this.statusCode).put("statusText", this.statusText)
					.put("headers", this.headers).put("body", this.body);
		} catch (JSONException e) {
			// Put fails only on non-finite numbers, which these fields cannot hold, so null is not
			// expected here.
			return null;
		}
	}
}
