package com.sap.mp.cordova.plugins.odata;

import com.sap.smp.client.odata.exception.ODataParserException;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class to convert a batch request to a JSONObject.
 */
class BatchRequestReader {

	/**
	 * The request string to parse
	 */
	private String requestData;
	/**
	 * The current position while parsing the string
	 */
	private int position = 0;

	/**
	 * Header of the batch
	 */
	private Map<String,String> requestHeaders;

	/**
	 * Create a new request parser
	 * @param request the request to parse
	 * @param headers the request headers
	 */
	public BatchRequestReader(String request, Map<String,String> headers) {
		super();
		this.requestData = request;
		this.requestHeaders = headers;
	}

	/**
	 * Parse a batch request and return a JSONObject
	 * @return JSONObject representing the batch request
	 * @throws JSONException 
	 * @throws ODataParserException 
	 */
	public JSONObject readBatch() throws JSONException, ODataParserException {
		return new JSONObject().put("__batchRequests", this.readRequests(requestHeaders));
	}

	// ------------------------------------------------------------------------
	// private methods

	/**
	 * Read all requests until the end of this data string is reached
	 * @return JSONArray containing the request(s)
	 * @throws JSONException
	 * @throws ODataParserException 
	 */
	private JSONArray readRequests(Map<String,String> headers) throws JSONException, ODataParserException {
		JSONArray arr = new JSONArray();
		// The boundary line in the body carries two leading dashes, so they are added here; a
		// missing boundary parameter yields "--null".
		String boundary = "--" + getBoundary(headers);
		
		// Reach the boundary
		this.readTo(boundary);
		this.readLine();

		// Start parsing the batch
		while (this.position < this.requestData.length()) {
			// Parse headers
			Map<String,String> requestHeaders = this.readHeaders();
			String contentType = getContentType(requestHeaders);

			if (contentType != null && contentType.equals("multipart/mixed")) {
				// Changeset
				JSONArray changeSetRequests = this.readRequests(requestHeaders);
				arr.put(new JSONObject().put("__changeRequests", changeSetRequests));
				// Skips past the closing "--boundary--" line of the nested changeset so parsing
				// resumes at this level's next delimiter.
				this.readTo(boundary);
			} else if (contentType != null && contentType.equals("application/http")) {
				// Parse request
				JSONObject req = this.readRequest(boundary);
				
				if (req == null) {
					throw new ODataParserException(ODataParserException.ErrorCode.DataDeserializationError, "Invalid batch request");
				}					
				arr.put(req);
			} else {
				throw new ODataParserException(ODataParserException.ErrorCode.DataDeserializationError, "Invalid content-type  " + contentType);
			}

			// Reach the end of this part
			if (this.isPartEnd()) {
				break;
			}
			this.readLine();
		}

		return arr;
	}
	
	private static String getContentType(Map<String,String> headers) {
		// Header names are stored lower-cased by readHeaders, so the lookup key must be
		// lower-case; a part without a content-type gives null.
		String contentTypeHeader = headers.get("content-type");
		String[] params = contentTypeHeader == null ? null : contentTypeHeader.split(";");

		if (params != null) {
			return params[0];
		}
		
		return null;
	}
	
	private static String getBoundary(Map<String,String> headers) {
		String contentTypeHeader = headers.get("content-type");
		String[] params = contentTypeHeader.split(";");

		if (params != null) {
			for (int i = 1; i < params.length; i++) {
				String[] param = params[i].split("=", 2);
				if (param != null) {
					if (param[0].trim().equals("boundary")) {
						return param[1].trim();
					}
				}
			}
		}
		
		return null;
	}

	/**
	 * Check if we reached the end of this part of the batch
	 * @return true if we reached the end
	 */
	private boolean isPartEnd() {
		// Needs at least two characters left; near the end of the data this returns false instead
		// of throwing.
		int dashIdx = this.position + 2;
		if (dashIdx <= this.requestData.length()) {
			return this.requestData.substring(this.position, dashIdx).equals("--");
		}
		return false;
	}

	/**
	 * Read a request and all its data
	 * @return JSONObject containing the request data
	 * @throws JSONException 
	 */
	private JSONObject readRequest(String boundary) throws JSONException {
		String firstLine = this.readLine();

		if (firstLine == null || firstLine.length() <= 0) {
			return null;
		}

		// The request line must split into exactly three fields, for example "GET Customers
		// HTTP/1.1"; the third is read but not stored.
		String[] params = firstLine.split(" ", 3);
		if (params.length == 3) {
			JSONObject req = new JSONObject();
			req.put("method", params[0]);
			req.put("requestUri", params[1]);
			req.put("headers", this.readJSONHeaders());
			// The body ends at the CRLF that precedes the next boundary, so that CRLF is consumed
			// and left out of the body.
			req.put("body", this.readTo("\r\n" + boundary));
			return req;
		}
		return null;

	}

	private JSONObject readJSONHeaders() throws JSONException {
		Map<String,String> headers = this.readHeaders();			
		JSONObject json = new JSONObject();

		for (Map.Entry<String, String> entry : headers.entrySet()) {
			json.put(entry.getKey(), entry.getValue());
		}

		return json;
	}
	
	/**
	 * Read all headers of the request
	 * @return Map containing name-value pairs of headers
	 */
	private Map<String,String> readHeaders() {
		Map<String,String> ret = new HashMap<String,String>();

		while (true) {
			String header = this.readLine();
			// An empty line ends the header block, as does running out of CRLFs.
			if (header == null || header.length() == 0) {
				break;
			}

			// Only lines with a colon followed by a space count as headers; other non-empty lines
			// are skipped, and a repeated name keeps its last value.
			String[] pair = header.split(": ", 2);
			if (pair.length == 2) {
				ret.put(pair[0].toLowerCase(Locale.ROOT), pair[1]);
			}
		}

		return ret;
	}

	/**
	 * Read a line
	 * @return the read line, null if no new line can be found
	 */
	private String readLine() {
		return this.readTo("\r\n");
	}

	/**
	 * Read till the given delimiter
	 * @param delimiter the delimiter to look for, null to end at the end of the string
	 * @return the read string, null if the delimiter cannot be found
	 */
	private String readTo(String delimiter) {
		int end;
		int cur = this.position;

		if (delimiter != null) {
			// On a miss the position is left unchanged and null is returned, so callers can see
			// failure without losing their place.
			end = this.requestData.indexOf(delimiter, cur);
			if (end != -1) {
				this.position = end + delimiter.length();
			} else {
				return null;
			}
		} else {
			end = this.requestData.length();
			this.position = end;
		}

		return this.requestData.substring(cur, end);
	}

}
