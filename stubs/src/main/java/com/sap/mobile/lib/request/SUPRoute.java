// Stub: a small working replacement for the vendor request library's route (not the vendor's code):
// the extra request headers and the session cookies of one scheme://host:port.
package com.sap.mobile.lib.request;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.impl.client.BasicCookieStore;

public class SUPRoute {
    /** Extra request headers of the route; "Cookie" holds a List of org.apache.http.cookie.Cookie. */
    public Map<String, Object> supRoute = new ConcurrentHashMap<String, Object>();
    /** The route's session cookies. */
    public BasicCookieStore cookieJar = new BasicCookieStore();
}
