/*
 * Checks how ConnectionInfo builds a base URL from a registrationContext: the scheme comes from
 * https, followed by host, port, an optional resource path and farm id, each ending in a slash.
 */
package com.sap.mp.cordova.plugins.core;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;

public class ConnectionInfoTest {
    /**
     * Wraps the given JSON text under registrationContext, so tests pass only the inner object.
     */
    private static String baseUrl(String registrationContext) throws Exception {
        return new ConnectionInfo(new JSONObject("{\"registrationContext\":" + registrationContext + "}")).getBaseURL();
    }

    @Test
    public void baseUrlJoinsSchemeHostPortResourcePathAndFarm() throws Exception {
        assertEquals("http://127.0.0.1:8080/", baseUrl("{\"serverHost\":\"127.0.0.1\",\"serverPort\":8080}"));
        assertEquals("https://h:443/res/f/", baseUrl("{\"serverHost\":\"h\",\"serverPort\":443,\"https\":true,\"resourcePath\":\"res\",\"farmId\":\"f\"}"));
        // Without https or a port the URL uses http and port 80, and slashes around the resource
        // path are trimmed.
        assertEquals("http://h:80/res/f/", baseUrl("{\"serverHost\":\"h\",\"resourcePath\":\"/res/\",\"farmId\":\"f\"}"));
        assertEquals("http://h:80/f/", baseUrl("{\"serverHost\":\"h\",\"farmId\":\"f\"}"));
    }

    @Test
    public void farmZeroAndTheTextNullCountAsAbsent() throws Exception {
        assertEquals("http://h:80/", baseUrl("{\"serverHost\":\"h\",\"farmId\":\"0\"}"));
        assertEquals("http://h:80/", baseUrl("{\"serverHost\":\"h\",\"resourcePath\":\"null\",\"farmId\":\"null\"}"));
        // Farm "0" is left out only when there is no resource path; after res it is kept.
        assertEquals("http://h:80/res/0/", baseUrl("{\"serverHost\":\"h\",\"resourcePath\":\"res\",\"farmId\":\"0\"}"));
    }
}
