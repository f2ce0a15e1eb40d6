package com.sap.mp.cordova.plugins.odata;

import com.sap.smp.client.odata.ODataEntity;
import com.sap.smp.client.odata.ODataEntitySet;
import com.sap.smp.client.odata.ODataPayload;
import com.sap.smp.client.odata.ODataProperty;
import com.sap.smp.client.odata.exception.ODataException;
import com.sap.smp.client.odata.exception.ODataParserException;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converts between store payloads and OData V2 JSON: entity sets as {"d":{"results":[...]}},
 * entities as {"d":{"__metadata":{"uri":...,"type":...},...}}, properties as {"d":{"Name":value}}.
 */
class JSONPayloadParser {

	/** The store's service URI ending with "/": entity URIs lead back to the same store. */
	private final String serviceRoot;

	JSONPayloadParser(ODataStoreContext storeContext) {
		String serviceUri = storeContext.getServiceUri();
		this.serviceRoot = serviceUri.endsWith("/") ? serviceUri : serviceUri + "/";
	}

	/**
	 * The value of the key as a string, or null when the key is missing or JSON null.
	 */
	static String optString(JSONObject json, String key) {
		// Without the isNull check, a missing key would come back from optString as an empty
		// string rather than null.
		return json.isNull(key) ? null : json.optString(key);
	}

	/**
	 * Writes an entity set, entity or property read from the resource path.
	 */
	String serialize(ODataPayload payload, String resourcePath) throws JSONException, ODataException {
		Object content;
		if (payload instanceof ODataEntitySet) {
			JSONArray results = new JSONArray();
			for (ODataEntity entity : ((ODataEntitySet) payload).getEntities()) {
				results.put(write(entity));
			}
			content = new JSONObject().put("results", results);
		} else if (payload instanceof ODataEntity) {
			content = write((ODataEntity) payload);
		} else if (payload instanceof ODataProperty) {
			ODataProperty property = (ODataProperty) payload;
			// With org.json, putting a null value removes the key, so a property whose value is
			// null is written as {"d":{}}.
			content = new JSONObject().put(property.getName(), property.getValue());
		} else {
			throw new ODataException("No JSON form for the payload of " + resourcePath);
		}
		return new JSONObject().put("d", content).toString();
	}

	/**
	 * Reads a JSON request body as the entity to create or the properties to change.
	 */
	ODataEntity parse(String body) throws ODataParserException {
		try {
			// An empty body, malformed JSON or a top-level array all fail here and are reported as
			// a DataDeserializationError.
			JSONObject json = new JSONObject(body);
			Map<String, Object> properties = new LinkedHashMap<String, Object>();
			for (Iterator<String> keys = json.keys(); keys.hasNext();) {
				String key = keys.next();
				if (!key.equals("__metadata")) {
					// Client-sent metadata is dropped; other values keep their parsed JSON types,
					// including nested objects and JSON null.
					properties.put(key, json.get(key));
				}
			}
			return new ODataEntity(null, null, null, properties);
		} catch (JSONException e) {
			throw new ODataParserException(ODataParserException.ErrorCode.DataDeserializationError,
					"Invalid JSON body: " + e.getMessage());
		}
	}

	private JSONObject write(ODataEntity entity) throws JSONException {
		JSONObject metadata = new JSONObject().put("uri", serviceRoot + entity.getResourcePath())
				.put("type", entity.getEntityType()).putOpt("etag", entity.getEtag());
		JSONObject json = new JSONObject().put("__metadata", metadata);
		for (Map.Entry<String, Object> property : entity.getProperties().entrySet()) {
			// Properties are put after "__metadata", so a property with that name would replace
			// the metadata object.
			json.put(property.getKey(), property.getValue());
		}
		return json;
	}
}
