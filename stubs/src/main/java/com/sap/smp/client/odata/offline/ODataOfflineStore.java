// Stub: a small working replacement for the vendor offline OData store (not the vendor's code). It
// downloads the service's $metadata and defining requests as OData V2 JSON through the options'
// conversation manager, keeps the entities in memory (by name, until removeStore), answers reads from
// them, applies writes to them and queues the writes, and sends the queue to the service in order.
// Reads know entity sets, entities, properties, $value, $count, $top and $skip; other query options
// are not applied. Navigation properties are answered as the service sent them.
package com.sap.smp.client.odata.offline;

import android.content.Context;

import com.sap.smp.client.httpc.HttpMethod;
import com.sap.smp.client.httpc.IHttpConversation;
import com.sap.smp.client.httpc.utils.SynchronousExecutor;
import com.sap.smp.client.odata.ODataEntity;
import com.sap.smp.client.odata.ODataEntitySet;
import com.sap.smp.client.odata.ODataError;
import com.sap.smp.client.odata.ODataPayload;
import com.sap.smp.client.odata.ODataProperty;
import com.sap.smp.client.odata.ODataRawValue;
import com.sap.smp.client.odata.exception.ODataException;
import com.sap.smp.client.odata.exception.ODataNetworkException;
import com.sap.smp.client.odata.exception.ODataParserException;
import com.sap.smp.client.odata.metadata.ODataMetadata;
import com.sap.smp.client.odata.store.ODataRequestBatchItem;
import com.sap.smp.client.odata.store.ODataRequestChangeSet;
import com.sap.smp.client.odata.store.ODataRequestExecution;
import com.sap.smp.client.odata.store.ODataRequestListener;
import com.sap.smp.client.odata.store.ODataRequestParam;
import com.sap.smp.client.odata.store.ODataRequestParamBatch;
import com.sap.smp.client.odata.store.ODataRequestParamSingle;
import com.sap.smp.client.odata.store.ODataRequestParamSingle.Mode;
import com.sap.smp.client.odata.store.ODataResponse;
import com.sap.smp.client.odata.store.ODataResponseBatch;
import com.sap.smp.client.odata.store.ODataResponseBatchItem;
import com.sap.smp.client.odata.store.ODataResponseChangeSet;
import com.sap.smp.client.odata.store.ODataResponseSingle;
import com.sap.smp.client.odata.store.ODataStoreAsync;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ODataOfflineStore implements ODataStoreAsync {
    /** The stores' data by store name: kept when a store closes, dropped by removeStore. */
    private static final Map<String, Data> stores = new HashMap<String, Data>();

    /** Runs the store's work one task at a time and tells the listeners. */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "ODataOfflineStore");
        thread.setDaemon(true);
        return thread;
    });
    private volatile ODataOfflineStoreListener listener;
    private volatile ODataOfflineStoreRequestErrorListener requestErrorListener;
    private volatile ODataOfflineStoreOptions options;
    private volatile Data data;

    public ODataOfflineStore(Context context) {
    }

    /** Nothing to set up: the stores live in memory. */
    public static void globalInit() {
    }

    /** Ends the open state of every store; their data stays. */
    public static void globalFini() {
        synchronized (stores) {
            for (Data each : stores.values()) {
                each.open = false;
            }
        }
    }

    /** Deletes the data of the store options.storeName; fails while it is open. */
    public static void removeStore(Context context, ODataOfflineStoreOptions options) throws ODataException {
        synchronized (stores) {
            Data removed = stores.get(options.storeName);
            if (removed != null && removed.open) {
                throw new ODataException("Store " + options.storeName + " is open");
            }
            stores.remove(options.storeName);
        }
    }

    public void setOfflineStoreListener(ODataOfflineStoreListener listener) {
        this.listener = listener;
    }

    public void setRequestErrorListener(ODataOfflineStoreRequestErrorListener listener) {
        this.requestErrorListener = listener;
    }

    /** Opens the store on its own thread; the first time, it downloads $metadata and the defining requests. */
    public void openStoreAsync(ODataOfflineStoreOptions options) throws ODataException {
        if (this.options != null) {
            throw new ODataException("The store was opened before");
        }
        this.options = options;
        // the store's own thread sends one request at a time
        options.conversationManager.setExecutor(SynchronousExecutor.inst);
        worker.execute(this::open);
    }

    private void open() {
        Data opened;
        synchronized (stores) {
            opened = stores.get(options.storeName);
            if (opened != null && opened.open) {
                listener.offlineStoreOpenFailed(this, new ODataException("Store " + options.storeName + " is already open"));
                return;
            }
            if (opened == null) {
                opened = new Data(options.definingRequests);
                stores.put(options.storeName, opened);
            }
            opened.open = true;
        }
        try {
            if (opened.metadata == null) {
                opened.metadata = new Metadata(fetch("$metadata"));
                // Here the device itself sends $metadata and each defining request to the service.
                // The vendor store instead lets the mobile server run the defining requests and
                // downloads the database that server builds.
                download(opened, opened.definingRequests.keySet());
            }
        } catch (ODataException e) {
            synchronized (stores) {
                stores.remove(options.storeName);
            }
            listener.offlineStoreOpenFailed(this, e);
            return;
        }
        data = opened;
        listener.offlineStoreStateChanged(this, ODataOfflineStoreState.ODataOfflineStoreOpen);
        listener.offlineStoreOpenFinished(this);
    }

    /** The metadata downloaded when the store was first opened; null while the store is not open. */
    public ODataMetadata getMetadata() throws ODataNetworkException, ODataParserException {
        Data open = data;
        return open == null ? null : open.metadata;
    }

    public void closeStore() throws ODataException {
        Data closed = openData();
        data = null;
        synchronized (stores) {
            closed.open = false;
        }
        worker.shutdown();
    }

    public boolean getRequestQueueIsEmpty() throws ODataException {
        Data open = openData();
        synchronized (open) {
            return open.queue.isEmpty();
        }
    }

    /** A stream request is downloaded by every refresh, like a defining request. */
    public void registerStreamRequest(String name, String resourcePath) throws ODataException {
        Data open = openData();
        synchronized (open) {
            if (open.url(name) != null) {
                throw new ODataException("A request named " + name + " exists");
            }
            open.streamRequests.put(name, resourcePath);
        }
    }

    /** Drops the request and the entities it downloaded. */
    public void unregisterStreamRequest(String name) throws ODataException {
        Data open = openData();
        synchronized (open) {
            if (open.streamRequests.remove(name) == null) {
                throw new ODataException("No stream request named " + name);
            }
            open.replace(name, new ArrayList<ODataEntity>());
        }
    }

    @Override
    public void scheduleRequest(final ODataRequestParam request, final ODataRequestListener requestListener)
            throws ODataException {
        final Data open = openData();
        worker.execute(() -> {
            Execution execution = new Execution(request, null);
            requestListener.requestStarted(execution);
            synchronized (open) {
                execution.response = request instanceof ODataRequestParamBatch
                        ? open.batch((ODataRequestParamBatch) request) : open.apply((ODataRequestParamSingle) request);
            }
            requestListener.requestServerResponse(execution);
            requestListener.requestFinished(execution);
        });
    }

    /** Downloads every defining and stream request again. */
    public void scheduleRefresh(ODataOfflineStoreRefreshListener refreshListener) throws ODataException {
        Data open = openData();
        List<String> names = new ArrayList<String>(open.definingRequests.keySet());
        synchronized (open) {
            names.addAll(open.streamRequests.keySet());
        }
        refresh(open, names, refreshListener);
    }

    /** Downloads the named requests again, e.g. "customers,orders". */
    public void scheduleRefresh(String definingRequestNames, ODataOfflineStoreRefreshListener refreshListener)
            throws ODataException {
        Data open = openData();
        List<String> names = new ArrayList<String>();
        for (String name : definingRequestNames.split(",")) {
            if (open.url(name.trim()) == null) {
                throw new ODataException("No defining request named " + name);
            }
            names.add(name.trim());
        }
        refresh(open, names, refreshListener);
    }

    private void refresh(final Data open, final List<String> names, final ODataOfflineStoreRefreshListener refreshListener) {
        worker.execute(() -> {
            refreshListener.offlineStoreRefreshStarted(this);
            try {
                download(open, names);
                refreshListener.offlineStoreRefreshSucceeded(this);
            } catch (ODataException e) {
                refreshListener.offlineStoreRefreshFailed(this, e);
            }
            refreshListener.offlineStoreRefreshFinished(this);
        });
    }

    /**
     * Sends the queued changes in order. One the service refuses leaves the queue and goes to the
     * request-error listener; one that cannot be sent stops the flush and stays queued.
     */
    public void scheduleFlushQueuedRequests(final ODataOfflineStoreFlushListener flushListener) throws ODataException {
        final Data open = openData();
        worker.execute(() -> {
            flushListener.offlineStoreFlushStarted(this);
            try {
                while (true) {
                    Queued queued;
                    synchronized (open) {
                        if (open.queue.isEmpty()) {
                            break;
                        }
                        queued = open.queue.get(0);
                    }
                    ODataRequestParamSingle request = queued.request;
                    // Each queued change goes from the device straight to the service, one HTTP
                    // request at a time. The vendor store uploads the queue to the mobile server,
                    // which sends the changes on.
                    Reply reply = send(queued.method, queued.path, request.getCustomHeaders(), request.getEtag(), queued.body);
                    synchronized (open) {
                        open.queue.remove(queued);
                    }
                    ODataOfflineStoreRequestErrorListener errorListener = requestErrorListener;
                    if (reply.status >= 400 && errorListener != null) {
                        errorListener.offlineStoreRequestFailed(this,
                                new Execution(request, Single.error(reply.status, reply.body)),
                                new ODataException(queued.method + " " + queued.path + " failed with HTTP " + reply.status + ": " + reply.body));
                    }
                }
                flushListener.offlineStoreFlushSucceeded(this);
            } catch (ODataException e) {
                flushListener.offlineStoreFlushFailed(this, e);
            }
            flushListener.offlineStoreFlushFinished(this);
        });
    }

    private Data openData() throws ODataException {
        Data open = data;
        if (open == null) {
            throw new ODataException("Store not open");
        }
        return open;
    }

    /** Downloads the named requests, then puts their entities in place of those they brought before. */
    private void download(Data into, Collection<String> names) throws ODataException {
        Map<String, List<ODataEntity>> downloaded = new LinkedHashMap<String, List<ODataEntity>>();
        for (String name : names) {
            downloaded.put(name, fetchEntities(into.metadata, into.url(name)));
        }
        synchronized (into) {
            for (Map.Entry<String, List<ODataEntity>> entry : downloaded.entrySet()) {
                into.replace(entry.getKey(), entry.getValue());
            }
        }
    }

    /** The entities of a URL's OData V2 JSON, following "__next" links to further pages. */
    private List<ODataEntity> fetchEntities(Metadata metadata, String url) throws ODataException {
        List<ODataEntity> entities = new ArrayList<ODataEntity>();
        String set = url.replaceFirst("^/+", "").split("[(/?]")[0];
        try {
            for (String next = url; next != null; ) {
                Object content = new JSONObject(fetch(next)).get("d");
                JSONArray results;
                next = null;
                if (content instanceof JSONArray) {
                    results = (JSONArray) content;
                } else if (((JSONObject) content).has("results")) {
                    results = ((JSONObject) content).getJSONArray("results");
                    next = ((JSONObject) content).optString("__next", null);
                } else {
                    results = new JSONArray().put(content);
                }
                for (int i = 0; i < results.length(); i++) {
                    entities.add(entity(metadata, set, results.getJSONObject(i)));
                }
            }
        } catch (JSONException | ClassCastException e) {
            throw new ODataParserException(ODataParserException.ErrorCode.DataDeserializationError,
                    "Invalid OData JSON from " + url + ": " + e.getMessage());
        }
        return entities;
    }

    /** An entity of the JSON; its set is that of its "__metadata" uri, else the given one. */
    private static ODataEntity entity(Metadata metadata, String set, JSONObject json) throws JSONException, ODataException {
        JSONObject meta = json.optJSONObject("__metadata");
        String uri = meta == null ? null : meta.optString("uri", null);
        if (uri != null) {
            set = uri.substring(uri.lastIndexOf('/') + 1).split("\\(")[0];
        }
        Map<String, Object> properties = new LinkedHashMap<String, Object>();
        for (Iterator<String> names = json.keys(); names.hasNext(); ) {
            String name = names.next();
            if (!name.equals("__metadata")) {
                properties.put(name, json.get(name));
            }
        }
        return metadata.entity(set, meta == null ? null : meta.optString("etag", null), properties);
    }

    /** GETs a path below the service root (or an absolute URL); an error status fails. */
    private String fetch(String path) throws ODataException {
        Reply reply = send("GET", path, null, null, null);
        if (reply.status >= 400) {
            throw new ODataNetworkException("HTTP " + reply.status + " for " + path + ": " + reply.body, null);
        }
        return reply.body;
    }

    /** Sends a request with the options' custom headers and cookies; MERGE goes as a POST tunnelling it. */
    private Reply send(String method, String path, Map<String, String> headers, String etag, String body)
            throws ODataNetworkException {
        ODataOfflineStoreOptions options = this.options;
        StringBuilder root = new StringBuilder(options.enableHTTPS ? "https://" : "http://")
                .append(options.host).append(':').append(options.port).append('/');
        for (String segment : new String[] { options.urlSuffix, options.serviceRoot }) {
            if (segment != null && !segment.replace("/", "").isEmpty()) {
                root.append(segment.replaceAll("^/+|/+$", "")).append('/');
            }
        }
        final Reply reply = new Reply();
        try {
            IHttpConversation conversation = options.conversationManager
                    .create(new URL(new URL(root.toString()), path.replaceFirst("^/+", "")));
            if (method.equals("MERGE")) {
                conversation.addHeader("X-HTTP-Method", "MERGE");
                method = "POST";
            }
            conversation.setMethod(HttpMethod.valueOf(method));
            conversation.addHeader("Accept", path.equals("$metadata") ? "application/xml" : "application/json");
            for (Map<String, String> extra : new Map[] { options.customHeaders, headers }) {
                if (extra != null) {
                    for (Map.Entry<String, String> header : extra.entrySet()) {
                        conversation.addHeader(header.getKey(), header.getValue());
                    }
                }
            }
            StringBuilder cookies = new StringBuilder();
            for (Map.Entry<String, String> cookie : options.customCookies.entrySet()) {
                cookies.append(cookies.length() == 0 ? "" : "; ").append(cookie.getKey()).append('=').append(cookie.getValue());
            }
            conversation.addHeader("Cookie", cookies.length() == 0 ? null : cookies.toString());
            conversation.addHeader("If-Match", etag);
            if (body != null) {
                conversation.addHeader("Content-Type", "application/json");
                conversation.setRequestListener(event -> event.getStream().write(body.getBytes(StandardCharsets.UTF_8)));
            }
            conversation.setResponseListener(event -> {
                reply.status = event.getResponseStatusCode();
                reply.body = read(event.getStream());
            });
            conversation.start();
        } catch (IOException e) {
            throw new ODataNetworkException("Cannot send " + method + " " + path + ": " + e, e);
        }
        return reply;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    /** A store's data: entities by path, the changes not yet sent, and the requests that download them. */
    private static class Data {
        final Map<String, String> definingRequests;
        final Map<String, String> streamRequests = new LinkedHashMap<String, String>();
        final Map<String, ODataEntity> entities = new LinkedHashMap<String, ODataEntity>();
        /** The paths of the entities each request downloaded last. */
        final Map<String, List<String>> pathsByRequest = new HashMap<String, List<String>>();
        final List<Queued> queue = new ArrayList<Queued>();
        volatile Metadata metadata;
        boolean open;

        Data(Map<String, String> definingRequests) {
            this.definingRequests = new LinkedHashMap<String, String>(definingRequests);
        }

        synchronized String url(String name) {
            String url = definingRequests.get(name);
            return url != null ? url : streamRequests.get(name);
        }

        /** The request's entities take the place of those it brought before. */
        void replace(String request, List<ODataEntity> downloaded) {
            List<String> old = pathsByRequest.remove(request);
            if (old != null) {
                entities.keySet().removeAll(old);
            }
            List<String> paths = new ArrayList<String>();
            for (ODataEntity entity : downloaded) {
                entities.put(entity.getResourcePath(), entity);
                paths.add(entity.getResourcePath());
            }
            pathsByRequest.put(request, paths);
        }

        ODataResponseBatch batch(ODataRequestParamBatch batch) {
            final List<ODataResponseBatchItem> responses = new ArrayList<ODataResponseBatchItem>();
            for (int i = 0; i < batch.size(); i++) {
                ODataRequestBatchItem item = batch.get(i);
                responses.add(item instanceof ODataRequestChangeSet
                        ? changeSet((ODataRequestChangeSet) item) : apply((ODataRequestParamSingle) item));
            }
            final Map<ODataResponse.Headers, String> headers = new EnumMap<ODataResponse.Headers, String>(ODataResponse.Headers.class);
            headers.put(ODataResponse.Headers.Code, "202");
            return new ODataResponseBatch() {
                @Override
                public Map<Headers, String> getHeaders() {
                    return headers;
                }

                @Override
                public List<ODataResponseBatchItem> getResponses() {
                    return responses;
                }
            };
        }

        /** All changes or none: the first one that fails undoes the others and answers for the set. */
        ODataResponseBatchItem changeSet(ODataRequestChangeSet changeSet) {
            Map<String, ODataEntity> savedEntities = new LinkedHashMap<String, ODataEntity>(entities);
            int savedQueue = queue.size();
            final List<ODataResponseSingle> responses = new ArrayList<ODataResponseSingle>();
            for (int i = 0; i < changeSet.size(); i++) {
                Single response = apply(changeSet.get(i));
                if (response.status >= 400) {
                    entities.clear();
                    entities.putAll(savedEntities);
                    queue.subList(savedQueue, queue.size()).clear();
                    return response;
                }
                responses.add(response);
            }
            return (ODataResponseChangeSet) () -> responses;
        }

        /** Answers a read from the entities, or applies and queues a change. */
        Single apply(ODataRequestParamSingle request) {
            String path = request.getResourcePath();
            String query = path.contains("?") ? path.substring(path.indexOf('?') + 1) : "";
            path = path.split("\\?")[0];
            Mode mode = request.getMode();
            if (path.equals("/") || path.equals("/$metadata")) {
                return mode == Mode.Read ? new Single(200, null, metadata) : Single.error(405, path + " is read only");
            }
            String[] segments = path.substring(1).split("/");
            String set = segments[0].split("\\(")[0];
            boolean keyed = segments[0].contains("(");
            if (!metadata.setTypes.containsKey(set)) {
                return Single.error(404, "No entity set " + set);
            }
            ODataEntity entity = entities.get(segments[0]);
            if (keyed && entity == null && mode != Mode.Create) {
                return Single.error(404, "No entity " + segments[0]);
            }
            try {
                if (mode == Mode.Read) {
                    return keyed ? readEntity(entity, segments) : readSet(set, segments, query);
                }
                if (segments.length > 1 || keyed == (mode == Mode.Create)) {
                    return Single.error(405, request.getMode() + " is not allowed on " + path);
                }
                if (mode == Mode.Delete) {
                    entities.remove(segments[0]);
                    queue.add(new Queued(request, "DELETE", segments[0], null));
                    return new Single(204, null, null);
                }
                if (!(request.getPayload() instanceof ODataEntity)) {
                    return Single.error(400, mode + " needs an entity");
                }
                Map<String, Object> changes = ((ODataEntity) request.getPayload()).getProperties();
                String body = new JSONObject(changes).toString();
                if (mode == Mode.Create) {
                    ODataEntity created = metadata.entity(set, null, new LinkedHashMap<String, Object>(changes));
                    if (entities.containsKey(created.getResourcePath())) {
                        return Single.error(409, created.getResourcePath() + " exists");
                    }
                    entities.put(created.getResourcePath(), created);
                    queue.add(new Queued(request, "POST", set, body));
                    return new Single(201, null, created);
                }
                Map<String, Object> properties = new LinkedHashMap<String, Object>();
                if (mode == Mode.Patch) {
                    properties.putAll(entity.getProperties());
                }
                properties.putAll(changes);
                entities.put(segments[0], new ODataEntity(segments[0], entity.getEntityType(), entity.getEtag(), properties));
                queue.add(new Queued(request, mode == Mode.Patch ? "MERGE" : "PUT", segments[0], body));
                return new Single(204, null, null);
            } catch (ODataException e) {
                return Single.error(400, e.getMessage());
            }
        }

        private Single readEntity(ODataEntity entity, String[] segments) {
            if (segments.length == 1) {
                return new Single(200, entity.getEtag(), entity);
            }
            Object value = entity.getProperties().get(segments[1]);
            if (!entity.getProperties().containsKey(segments[1]) || segments.length > 3
                    || (segments.length == 3 && !segments[2].equals("$value"))) {
                return Single.error(404, "No resource " + String.join("/", segments));
            }
            return new Single(200, null, segments.length == 3 ? raw(String.valueOf(value)) : new ODataProperty(segments[1], value));
        }

        private Single readSet(String set, String[] segments, String query) throws ODataException {
            List<ODataEntity> found = new ArrayList<ODataEntity>();
            for (ODataEntity entity : entities.values()) {
                if (entity.getResourcePath().startsWith(set + "(")) {
                    found.add(entity);
                }
            }
            if (segments.length == 2 && segments[1].equals("$count")) {
                return new Single(200, null, raw(String.valueOf(found.size())));
            }
            if (segments.length > 1) {
                return Single.error(404, "No resource " + String.join("/", segments));
            }
            int skip = 0;
            int top = Integer.MAX_VALUE;
            try {
                for (String option : query.split("&")) {
                    String[] pair = URLDecoder.decode(option, "UTF-8").split("=", 2);
                    if (pair[0].equals("$skip")) {
                        skip = Integer.parseInt(pair[1]);
                    } else if (pair[0].equals("$top")) {
                        top = Integer.parseInt(pair[1]);
                    }
                }
            } catch (IOException | RuntimeException e) {
                throw new ODataException("Invalid query " + query);
            }
            int from = Math.min(skip, found.size());
            return new Single(200, null, new ODataEntitySet(found.subList(from, (int) Math.min((long) from + top, found.size()))));
        }

        private static ODataRawValue raw(String value) {
            return () -> value;
        }
    }

    /** A change to send: the request as scheduled, its method, its path below the service root and its JSON body. */
    private static class Queued {
        final ODataRequestParamSingle request;
        final String method;
        final String path;
        final String body;

        Queued(ODataRequestParamSingle request, String method, String path, String body) {
            this.request = request;
            this.method = method;
            this.path = path;
            this.body = body;
        }
    }

    private static class Reply {
        int status;
        String body;
    }

    private static class Single implements ODataResponseSingle {
        final int status;
        private final Map<Headers, String> headers = new EnumMap<Headers, String>(Headers.class);
        private final ODataPayload payload;

        Single(int status, String etag, ODataPayload payload) {
            this.status = status;
            this.payload = payload;
            headers.put(Headers.Code, String.valueOf(status));
            if (etag != null) {
                headers.put(Headers.ETag, etag);
            }
        }

        static Single error(int status, String message) {
            return new Single(status, null, (ODataError) () -> message);
        }

        @Override
        public Map<Headers, String> getHeaders() {
            return headers;
        }

        @Override
        public ODataPayload getPayload() {
            return payload;
        }
    }

    private static class Execution implements ODataRequestExecution {
        private final ODataRequestParam request;
        volatile ODataResponse response;

        Execution(ODataRequestParam request, ODataResponse response) {
            this.request = request;
            this.response = response;
        }

        @Override
        public ODataRequestParam getRequest() {
            return request;
        }

        @Override
        public ODataResponse getResponse() {
            return response;
        }
    }
}
