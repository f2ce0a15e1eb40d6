// Stub: a small working replacement for the vendor request library's route registry (not the
// vendor's code): one in-memory route per scheme://host:port for the whole process.
package com.sap.mobile.lib.request;

import java.net.URI;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RouteManager {
    private static final Map<String, SUPRoute> routes = new ConcurrentHashMap<String, SUPRoute>();

    /** Never null: a URL or a scheme://host:port gives the route of its scheme, host and port, made on first use. */
    public static SUPRoute getRoute(String urlOrRoute) {
        return routes.computeIfAbsent(key(urlOrRoute), k -> new SUPRoute());
    }

    private static String key(String urlOrRoute) {
        try {
            URI uri = URI.create(urlOrRoute.trim());
            String scheme = uri.getScheme().toLowerCase(Locale.ROOT);
            int port = uri.getPort() != -1 ? uri.getPort() : "https".equals(scheme) ? 443 : 80;
            return scheme + "://" + uri.getHost().toLowerCase(Locale.ROOT) + ":" + port;
        } catch (RuntimeException e) {
            return urlOrRoute;
        }
    }
}
