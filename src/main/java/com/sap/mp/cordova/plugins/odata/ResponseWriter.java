package com.sap.mp.cordova.plugins.odata;

import com.sap.smp.client.odata.ODataError;
import com.sap.smp.client.odata.ODataPayload;
import com.sap.smp.client.odata.ODataRawValue;
import com.sap.smp.client.odata.exception.ODataException;
import com.sap.smp.client.odata.metadata.ODataMetaEntityContainer;
import com.sap.smp.client.odata.metadata.ODataMetadata;
import com.sap.smp.client.odata.store.ODataRequestBatchItem;
import com.sap.smp.client.odata.store.ODataRequestChangeSet;
import com.sap.smp.client.odata.store.ODataRequestExecution;
import com.sap.smp.client.odata.store.ODataRequestParam;
import com.sap.smp.client.odata.store.ODataRequestParamBatch;
import com.sap.smp.client.odata.store.ODataRequestParamSingle;
import com.sap.smp.client.odata.store.ODataResponse;
import com.sap.smp.client.odata.store.ODataResponseBatch;
import com.sap.smp.client.odata.store.ODataResponseBatchItem;
import com.sap.smp.client.odata.store.ODataResponseChangeSet;
import com.sap.smp.client.odata.store.ODataResponseSingle;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serializes an OData response from the Kapsel Java API into a String to be
 * written by Cordova.
 */
class ResponseWriter {

	/**
	 * Both boundaries are fixed strings, so the multipart header and every delimiter in the body
	 * must use these same constants. The change set boundary differs from the batch boundary so
	 * that a nested change set delimiter is never read as the end of an outer batch part.
	 */
	private static final String KAPSEL_BATCH_BOUNDARY = "+++++batchresponse_com.sap.kapsel.odata";
	private static final String KAPSEL_CHANGESET_BOUNDARY = "+++++changesetresponse_com.sap.kapsel.odata";

	/**
	 * Build an ODataRequestResult indicating that there was a problem
	 * processing the request.
	 * 
	 * @param message Message to return as plain text
	 * 
	 * @return An ODataRequestResult indicating status code 500 (Internal Server Error) and with plain text response data
	 */
	public static ODataRequestResult writeErrorResponse(String message) {
		JSONObject headers = new JSONObject();
		try {
			// org.json only rejects null or non-finite values. Putting a literal string pair
			// cannot throw here, so the exception is ignored.
			headers.put("Content-Type", "text/plain");
		} catch (JSONException e) {
			// Can't happen
		}
		// Errors are always reported as 500 with a plain text body, whatever the underlying cause.
		return new ODataRequestResult(500, "Internal Server Error", headers, message);
	}
	
	/**
	 * Builds a response result translating the provided context, request and response from the Kapsel API.
	 * 
	 * The result holds:
	 *  - status: the HTTP status
	 *  - statusText: the HTTP status text
	 *  - headers: the HTTP headers
	 *  - data: the response body
	 * 
	 * @param storeContext The ODataStoreContext from Kapsel
	 * @param execution An ODataRequestExecution object, returned from Kapsel
	 * 
	 * @return An ODataRequestResult with the response data
	 */
	public static ODataRequestResult writeResponse(ODataStoreContext storeContext, ODataRequestExecution execution) {
		// This only unpacks the execution. All handling, including the null result for unhandled
		// types, happens in the overload below.
		return ResponseWriter.writeResponse(storeContext, execution.getRequest(), execution.getResponse());
	}
	
	/**
	 * Builds a response result translating the provided context, request and response from the Kapsel API.
	 * 
	 * The result holds:
	 *  - status: the HTTP status
	 *  - statusText: the HTTP status text
	 *  - headers: the HTTP headers
	 *  - data: the response body
	 * 
	 * @param storeContext The ODataStoreContext used for the request. This will be used to do any necessary JSON serialization of the payload.
	 * @param request The ODataRequestParam from the request
	 * @param response The ODataResponse from the response
	 * 
	 * @return An ODataRequestResult with the response data, or null if the response type is not handled.
	 */
	public static ODataRequestResult writeResponse(ODataStoreContext storeContext, ODataRequestParam request, ODataResponse response) {
		// This stays null when the response is neither single nor batch, so callers must handle a
		// null result.
		ODataRequestResult result = null;
		if (response instanceof ODataResponseSingle) {
			try {
		    	// The casts assume the request kind matches the response kind. A
		    	// ClassCastException here is not caught by the handlers below.
		    	result = writeResponseSingle(storeContext, (ODataRequestParamSingle)request, (ODataResponseSingle)response);
		    } catch (JSONException e) {
		    	// JSON and OData failures are turned into a 500 result rather than propagated, so
		    	// the caller always gets a result object for handled response types.
		    	result = writeErrorResponse(e.getMessage());
		    } catch (ODataException e) {
		    	result = writeErrorResponse(e.getMessage());
		    }
		} else if (response instanceof ODataResponseBatch) {
			try {
		    	result = writeResponseBatch(storeContext, (ODataRequestParamBatch)request, (ODataResponseBatch)response);
		    } catch (JSONException e) {
		    	result = writeErrorResponse(e.getMessage());
		    } catch (ODataException e) {
		    	result = writeErrorResponse(e.getMessage());
			}
		}
		return result;
	}

	/**
	 * Serialize an ODataResponseSingle
	 * 
	 * @param storeContext ODataStoreContext used to create the request
	 * @param request The ODataRequestParamSingle for this response
	 * @param response The ODataResponseSingle to serialize
	 * 
	 * @return An ODataRequestResult representing this response
	 * @throws JSONException For JSON errors
	 * @throws ODataException For OData errors
	 */
	private static ODataRequestResult writeResponseSingle(ODataStoreContext storeContext, ODataRequestParamSingle request, ODataResponseSingle response) throws JSONException, ODataException {
		
		ODataPayload payload = response.getPayload();
		
		// Status code
		
		int statusCode = Integer.parseInt(response.getHeaders().get(ODataResponse.Headers.Code));
		JSONObject headers = new JSONObject();
		String body = null;
		
		if (response.getHeaders().containsKey(ODataResponse.Headers.ETag)) {
			headers.put("etag", response.getHeaders().get(ODataResponse.Headers.ETag));
		}
		
		// With no payload, the result carries only the status and an optional etag. It has no
		// Content-Type and a null body.
		if (payload != null) {
			if (payload instanceof ODataRawValue) {
				headers.put("Content-Type", "text/plain");
				// A raw value is passed through as plain text, with no JSON wrapping.
				body = ((ODataRawValue)payload).getValue();
			} else if (payload instanceof ODataMetadata) {
				ODataMetadata md = (ODataMetadata)payload;
				// Only the service root "/" lists entity sets. Any other metadata path returns the
				// raw XML.
				if (request.getResourcePath().equals("/")) {
					// This is the only non-standard case - we can't return a full service metadata
					// in JSON, so instead we construct a JSON object that contains an array called
					// "EntitySets" listing all entities. This doesn't map to anything in the service
					// metadata document, but it's an easy way to expose this information.
					headers.put("Content-Type", "application/json");
					JSONArray entities = new JSONArray();
					for (String containerName : md.getMetaEntityContainerNames()) {
						ODataMetaEntityContainer container = md.getMetaEntityContainer(containerName);
						for (String entitySetName : container.getEntitySetNames()) {
							entities.put(entitySetName);
						}
					}
					// For example, one container holding sets X and Y gives
					// {"d":{"EntitySets":["X","Y"]}}. The names follow the container order, then
					// the entity set order within each container.
					body = new JSONObject().put("d", new JSONObject().put("EntitySets", entities)).toString();
				} else {
					headers.put("Content-Type", "application/xml");
					body = md.getXml();
				}
			} else if (payload instanceof ODataError) {
				headers.put("Content-Type", "text/plain");
				body = ((ODataError)payload).getMessage();
			} else {
				headers.put("Content-Type", "application/json");
				
				JSONPayloadParser parser = new JSONPayloadParser(storeContext);
				// The resource path is given to the parser alongside the payload when building the
				// JSON body.
				body = parser.serialize(payload, request.getResourcePath());
			}
		}
		// Single responses leave the status text null and carry only the numeric code.
		return new ODataRequestResult(statusCode, null, headers, body);
	}
	
	/**
	 * Serialize an ODataResponseBatch
	 * 
	 * @param storeContext ODataStoreContext used to create the request
	 * @param request The ODataRequestParamBatch for this response
	 * @param response The ODataResponseBatch to serialize
	 * 
	 * @return An ODataRequestResult representing this batch response
	 * @throws JSONException For JSON errors
	 * @throws ODataException For OData errors
	 */
	private static ODataRequestResult writeResponseBatch(ODataStoreContext storeContext, ODataRequestParamBatch request, ODataResponseBatch response) throws JSONException, ODataException {
		List<ODataResponseBatchItem> batchResponses = response.getResponses();
		StringBuilder message = new StringBuilder();
		JSONObject headers = new JSONObject();
		headers.put("Content-Type", String.format("multipart/mixed; boundary=%s", KAPSEL_BATCH_BOUNDARY));

		// The loop is driven by the number of responses. Request items are paired with responses
		// by position, so the request batch must hold at least as many items as there are
		// responses.
		for (int i = 0; i < batchResponses.size(); i++) {
			ODataRequestBatchItem requestBatchItem = request.get(i); 
			ODataResponseBatchItem responseBatchItem = batchResponses.get(i);
			
			// Every batch item, including a change set, opens with the batch delimiter.
			message.append(String.format("--%s\r\n", KAPSEL_BATCH_BOUNDARY));
			
			if (requestBatchItem instanceof ODataRequestChangeSet && responseBatchItem instanceof ODataResponseChangeSet) {
				// A change set is written as a nested multipart part with its own boundary,
				// followed by the blank line that ends its part headers.
				message.append(String.format("Content-Type: multipart/mixed; boundary=%s\r\n", KAPSEL_CHANGESET_BOUNDARY));
				message.append("\r\n");
				
				ODataRequestChangeSet changesetRequest = (ODataRequestChangeSet)requestBatchItem;
				List<ODataResponseSingle> singleResponses = ((ODataResponseChangeSet)responseBatchItem).getResponses();
				
				// The loop is driven by the request change set's size and reads the response list
				// at the same index. The response change set must hold at least that many entries,
				// in request order.
				for (int j = 0; j < changesetRequest.size(); j++) {
					message.append(String.format("--%s\r\n", KAPSEL_CHANGESET_BOUNDARY));
					message.append("Content-Type: application/http\r\n");
					message.append("Content-Transfer-Encoding: binary\r\n");
					message.append("\r\n");
					ODataRequestResult changesetResult = writeResponseSingle(storeContext, changesetRequest.get(j), singleResponses.get(j));
					message.append(changesetResult.toString());
				}
				
				// The change set must be closed before the next batch delimiter or the final batch
				// close.
				message.append(String.format("--%s--\r\n", KAPSEL_CHANGESET_BOUNDARY));
				message.append("\r\n");
			} else if (requestBatchItem instanceof ODataRequestChangeSet && responseBatchItem instanceof ODataResponseSingle) {
				// A single response returned in place of a change set response
				message.append("Content-Type: application/http\r\n");
				message.append("Content-Transfer-Encoding: binary\r\n");
				message.append("\r\n");
				// A single response standing in for a whole change set has no single request to
				// pair with, so null is passed as the request.
				ODataRequestResult batchItemResult = writeResponseSingle(storeContext, null, (ODataResponseSingle)responseBatchItem);
				message.append(batchItemResult.toString());
			} else if (requestBatchItem instanceof ODataRequestParamSingle && responseBatchItem instanceof ODataResponseSingle) {
				message.append("Content-Type: application/http\r\n");
				message.append("Content-Transfer-Encoding: binary\r\n");
				message.append("\r\n");
				ODataRequestResult batchItemResult = writeResponseSingle(storeContext, (ODataRequestParamSingle)requestBatchItem, (ODataResponseSingle)responseBatchItem);
				message.append(batchItemResult.toString());
			} else {
				// Indicates a mismatched request/response
				message.append("Content-Type: application/http\r\n");
				message.append("Content-Transfer-Encoding: binary\r\n");
				message.append("\r\n");
				// A mismatched pair becomes a 500 part inside the batch, so the other items are
				// still written and the overall status stays 202.
				ODataRequestResult badResponseResult = writeErrorResponse("Unknown response item type " + responseBatchItem.getClass().toString());
				message.append(badResponseResult.toString());
			}
		}
		
		// The trailing "--" closes the whole multipart body. It is written even when there are no
		// responses, which leaves a body with only the close delimiter.
		message.append(String.format("--%s--\r\n", KAPSEL_BATCH_BOUNDARY));
		// Batch response is always 202 Accepted
		return new ODataRequestResult(202, "Accepted", headers, message.toString());
	}
}
