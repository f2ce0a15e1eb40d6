// Stub: part of a small working replacement for the vendor offline OData store (not the vendor's code).
package com.sap.smp.client.odata.offline;

import com.sap.smp.client.httpc.HttpConversationManager;
import com.sap.smp.client.odata.exception.ODataException;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Where the OData service is (http[s]://host:port[/urlSuffix]/serviceRoot/) and what the store
 * downloads from it. The encryption key, stream parameters, repeatable requests and page size are
 * kept but not used by this store; defining requests that retrieve streams download their entities only.
 */
public class ODataOfflineStoreOptions {
    public String serviceRoot;
    public String host;
    public String port;
    public String urlSuffix;
    public String extraStreamParms;
    public String storeName;
    public String storeEncryptionKey;
    public boolean enableHTTPS;
    public boolean enableRepeatableRequests;
    public int pageSize;
    /** Sent with every request to the service. */
    public Map<String, String> customHeaders = new HashMap<String, String>();
    /** Sent as a Cookie header with every request to the service. */
    public Map<String, String> customCookies = new HashMap<String, String>();
    /** Sends the store's requests. */
    public HttpConversationManager conversationManager;

    /** Defining requests by name: URLs relative to the service root. */
    final Map<String, String> definingRequests = new LinkedHashMap<String, String>();

    public void addDefiningRequest(String name, String url, boolean retrieveStreams) throws ODataException {
        if (name == null || name.isEmpty() || url == null || url.isEmpty()) {
            throw new ODataException("A defining request needs a name and a URL");
        }
        if (definingRequests.containsKey(name)) {
            throw new ODataException("Duplicate defining request " + name);
        }
        definingRequests.put(name, url);
    }
}
