/*
 * Builds a server connection description from a registration JSON object and turns it into a base
 * URL. The constructor copies the top-level ids and the fields of the nested "registrationContext"
 * object into public fields. getBaseURL then joins the scheme, host and port with the path from
 * getRelayPath. getRelayPath joins the resource path and the farm id with single slashes.
 */
package com.sap.mp.cordova.plugins.core;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnectionInfo {
    public String appId = null;
    public String connectionId = null;
    public String domain = null;
    public String securityConfig = null;
    public String urlSuffix = null;
    public String farm = null;
    public String serverName = null;
    public int port = 80;
    public String username=null;
    public String psswrd = null;
    public boolean useHTTPS = false;

    /**
     * A key that is absent or JSON null gets the default shown on its line. A missing
     * "registrationContext" makes getJSONObject throw a JSONException, and a value of the wrong
     * type makes its getter throw.
     */
    public ConnectionInfo(JSONObject connectionInfo) throws JSONException{
        this.appId = connectionInfo.isNull("applicationId") ? null : connectionInfo.getString("applicationId");
        this.connectionId = connectionInfo.isNull("applicationConnectionId") ? null : connectionInfo.getString("applicationConnectionId");
        JSONObject regObj = connectionInfo.getJSONObject("registrationContext");
        this.domain = regObj.isNull("domain") ? null : regObj.getString("domain");
        this.securityConfig = regObj.isNull("securityConfig") ? null : regObj.getString("securityConfig");
        this.urlSuffix = regObj.isNull("resourcePath") ? null : regObj.getString("resourcePath");
        this.farm = regObj.isNull("farmId") ? null : regObj.getString("farmId");
        this.serverName = regObj.isNull("serverHost") ? "80" : regObj.getString("serverHost");
        this.port = regObj.isNull("serverPort") ? 80 : regObj.getInt("serverPort");
        this.username = regObj.isNull("user") ? null : regObj.getString("user");
        this.psswrd = regObj.isNull("password") ? null : regObj.getString("password");
        this.useHTTPS = regObj.isNull("https") ? false : regObj.getBoolean("https");
    }
    
    public String getBaseURL() {
        StringBuilder baseURL = new StringBuilder(64);
        baseURL.append(useHTTPS ? "https:" : "http:").append("//");
        if (port >= 0) {
            baseURL.append(serverName).append(":");
            baseURL.append(port);
        }
        baseURL.append(this.getRelayPath());
        baseURL.append("/");
        return baseURL.toString();
    }

    public String getRelayPath() {
        StringBuilder relayPath = new StringBuilder(64);
        // With no resource path, a farm of "0" is cleared in the field itself, so it drops out of
        // this URL and of every later one.
        if ((urlSuffix == null || urlSuffix.length() == 0) && farm != null && farm.equals("0"))
            farm = "";
        // The literal text "null" counts as no value, for the farm too.
        if (urlSuffix != null && urlSuffix.length() > 0 && !urlSuffix.equals("null")) {
            if (!urlSuffix.startsWith("/")) {
                relayPath.append("/");
            }
            relayPath.append(urlSuffix);
        }

        if (farm != null && farm.length() > 0 && !farm.equals("null")) {
            int slashIdx = relayPath.lastIndexOf("/");
            // A slash goes in when the path is empty or doesn't already end with one, and farm
            // doesn't start with one: "/res" plus "f" gives "/res/f", no path plus "f" gives "/f".
            if ((slashIdx < 0 || slashIdx + 1 != relayPath.length()) && !farm.startsWith("/"))
                relayPath.append("/");

            relayPath.append(farm);
        }

        return relayPath.toString();
    }
}
