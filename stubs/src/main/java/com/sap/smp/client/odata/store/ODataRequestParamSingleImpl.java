// Stub: part of a small working replacement for the vendor offline OData store (not the vendor's code).
package com.sap.smp.client.odata.store;

import com.sap.smp.client.odata.ODataPayload;

import java.util.Map;

/**
 * Holds one request's mode, resource path, payload, headers and etag exactly as passed to the
 * constructor, and returns each through its getter.
 */
public class ODataRequestParamSingleImpl implements ODataRequestParamSingle {
    private final Mode mode;
    private final String resourcePath;
    private final ODataPayload payload;
    private final Map<String, String> customHeaders;
    private final String etag;

    public ODataRequestParamSingleImpl(Mode mode, String resourcePath, ODataPayload payload,
            Map<String, String> customHeaders, String etag) {
        this.mode = mode;
        this.resourcePath = resourcePath;
        this.payload = payload;
        this.customHeaders = customHeaders;
        this.etag = etag;
    }

    @Override
    public String getResourcePath() {
        return resourcePath;
    }

    @Override
    public Mode getMode() {
        return mode;
    }

    @Override
    public ODataPayload getPayload() {
        return payload;
    }

    @Override
    public Map<String, String> getCustomHeaders() {
        return customHeaders;
    }

    @Override
    public String getEtag() {
        return etag;
    }
}
