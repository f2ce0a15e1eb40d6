/*
 * Runs the OData plugin's offline store against a local JDK HttpServer that serves fixed metadata
 * and a customer list, and checks opening, reads, batches, queued writes, refresh, stream
 * requests, closing and the local server. answer counts each request by method and path in hits
 * and logs every non-GET in writes, replying to those with writeStatus, so a test can see which
 * calls reached the service. open must come first: it sends openOfflineStore with a store name
 * unique to the test instance and returns the offline service root, and its callback stays alive
 * for later store events.
 */
package com.sap.mp.cordova.plugins.odata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sap.mp.security.TestActivity;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.cordova.PluginResult;
import org.apache.cordova.Whitelist;
import org.apache.cordova.whitelist.WhitelistPlugin;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ODataTest {
    static final int OK = PluginResult.Status.OK.ordinal();
    static final int ERROR = PluginResult.Status.ERROR.ordinal();
    /**
     * Declares the Customers and Orders sets but only the Customer type; the service root listing
     * still returns both set names.
     */
    static final String METADATA = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
            + "<edmx:Edmx Version=\"1.0\" xmlns:edmx=\"http://schemas.microsoft.com/ado/2007/06/edmx\"><edmx:DataServices>"
            + "<Schema Namespace=\"Shop\" xmlns=\"http://schemas.microsoft.com/ado/2008/09/edm\">"
            + "<EntityType Name=\"Customer\"><Key><PropertyRef Name=\"ID\"/></Key><Property Name=\"ID\" Type=\"Edm.String\"/>"
            + "<Property Name=\"Name\" Type=\"Edm.String\"/></EntityType>"
            + "<EntityContainer Name=\"ShopService\"><EntitySet Name=\"Customers\" EntityType=\"Shop.Customer\"/>"
            + "<EntitySet Name=\"Orders\" EntityType=\"Shop.Order\"/></EntityContainer></Schema></edmx:DataServices></edmx:Edmx>";

    TestActivity app;
    HttpServer server;
    String serviceUri;
    /**
     * A nanoTime suffix gives each test instance its own store name, so no store saved by an
     * earlier test is reused.
     */
    String storeName = "s" + System.nanoTime();
    String openId;
    final Map<String, AtomicInteger> hits = new ConcurrentHashMap<String, AtomicInteger>();
    /** The writes the service received: method, path and body. */
    final List<String> writes = new CopyOnWriteArrayList<String>();
    /**
     * Volatile because server threads read it; the refresh test swaps in a new list that the
     * service then returns.
     */
    volatile String customers = "[{\"ID\":\"1\",\"Name\":\"Ann\"},{\"ID\":\"2\",\"Name\":\"Bob\"}]";
    volatile int writeStatus = 201;

    @Before
    public void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::answer);
        server.start();
        serviceUri = "http://127.0.0.1:" + server.getAddress().getPort() + "/svc/";
        app = Robolectric.buildActivity(TestActivity.class).setup().get();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        hits.computeIfAbsent(method + " " + path, k -> new AtomicInteger()).incrementAndGet();
        // Metadata paths get METADATA; every other GET gets the customer list inside the d/results
        // wrapper.
        String body = path.endsWith("$metadata") ? METADATA : "{\"d\":{\"results\":" + customers + "}}";
        int status = 200;
        // Writes are logged with their body and answered with writeStatus; an error status carries
        // the body refused, which later appears in requesterror messages.
        if (!method.equals("GET")) {
            writes.add(method + " " + path + " " + read(exchange.getRequestBody()));
            status = writeStatus;
            body = status >= 400 ? "refused" : "";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // -1 means no response body, as for an empty 201 answer.
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString("UTF-8");
    }

    private int hits(String request) {
        // A request never seen counts as zero instead of failing.
        return hits.getOrDefault(request, new AtomicInteger()).get();
    }

    private String open() throws Exception {
        // Sent rather than executed so the callback id is kept; definingRequests names Customers
        // as cust, the name that refresh can use later.
        openId = app.send("OData", "openOfflineStore", "[{\"serviceUri\":\"" + serviceUri + "\",\"serviceRoot\":\"svc\","
                + "\"host\":\"127.0.0.1\",\"port\":" + server.getAddress().getPort() + ",\"name\":\"" + storeName
                + "\",\"definingRequests\":{\"cust\":\"Customers\"}},{}]");
        // The first result on the callback is the open answer, and the callback must be kept for
        // the events that follow.
        PluginResult opened = app.result(openId, 0);
        assertEquals(opened.getMessage(), OK, opened.getStatus());
        assertTrue(opened.getKeepCallback());
        return new JSONObject(opened.getMessage()).getString("offlineServiceRoot");
    }

    private PluginResult exec(String action, String args) {
        return app.exec("OData", action, args);
    }

    private PluginResult request(String method, String resource, String headers, String body) throws Exception {
        // putOpt leaves the body field out when body is null, so GETs and bodiless DELETEs send
        // none.
        return exec("request", new JSONArray().put(new JSONObject().put("requestUri", serviceUri + resource).put("method", method)
                .put("headers", new JSONObject(headers)).putOpt("body", body)).toString());
    }

    private JSONObject answerOf(PluginResult result) throws Exception {
        assertEquals(result.getMessage(), OK, result.getStatus());
        return new JSONObject(result.getMessage());
    }

    @Test
    public void openOfflineStoreDownloadsTheServiceAndAnswersItsOfflineServiceRoot() throws Exception {
        // the host that the store syncs with is checked against the allow-list, not only the service URI
        Whitelist allowed = new Whitelist();
        allowed.addWhiteListEntry("http://127.0.0.1/*", false);
        ((WhitelistPlugin) app.plugin("Whitelist")).setAllowedNavigations(new Whitelist());
        ((WhitelistPlugin) app.plugin("Whitelist")).setAllowedRequests(allowed);
        PluginResult refused = exec("openOfflineStore", "[{\"serviceUri\":\"" + serviceUri + "\",\"serviceRoot\":\"svc\","
                + "\"host\":\"localhost\",\"port\":" + server.getAddress().getPort() + ",\"definingRequests\":{}},{}]");
        assertEquals(refused.getMessage(), "OData service root restricted by whitelist.", refused.getStrMessage());

        String root = open();
        // The offline root is the local server's base URL followed by the store name and a slash.
        assertEquals(OfflineODataURL.BASE_URL + "/" + storeName + "/", root);
        // Opening fetched metadata once and ran the single defining request once.
        assertEquals(1, hits("GET /svc/$metadata"));
        assertEquals(1, hits("GET /svc/Customers"));

        // A service URI with a non-HTTP scheme is refused with the same message.
        refused = exec("openOfflineStore", "[{\"serviceUri\":\"ftp://127.0.0.1/svc/\",\"serviceRoot\":\"svc\","
                + "\"host\":\"127.0.0.1\",\"port\":21,\"definingRequests\":{}},{}]");
        assertEquals(ERROR, refused.getStatus());
        assertEquals("OData service root restricted by whitelist.", refused.getStrMessage());

        // a native page load re-creates the plugin, and the store opens again with its data
        app.getWebView().loadUrl("file:///android_asset/www/index.html");
        open();
        // The second open loads the saved store, so metadata is still fetched only once.
        assertEquals(1, hits("GET /svc/$metadata"));
    }

    @Test
    public void requestAnswersReadsFromTheStoreWithoutTheService() throws Exception {
        open();
        // The read is answered from the store: the service's Customers count is still one
        // afterwards.
        JSONObject customers = answerOf(request("GET", "Customers", "{\"Accept\":\"application/json\"}", null));
        assertEquals(200, customers.getInt("statusCode"));
        assertEquals("application/json", customers.getJSONObject("headers").getString("Content-Type"));
        JSONObject ann = new JSONObject(customers.getString("body")).getJSONObject("d").getJSONArray("results").getJSONObject(0);
        assertEquals("Ann", ann.getString("Name"));
        // Each entity gets __metadata with a URI built from the service URI and its key, plus the
        // schema type.
        assertEquals(serviceUri + "Customers('1')", ann.getJSONObject("__metadata").getString("uri"));
        assertEquals("Shop.Customer", ann.getJSONObject("__metadata").getString("type"));
        assertEquals(1, hits("GET /svc/Customers"));

        // An empty resource lists the entity sets, and $metadata returns the stored document as
        // XML.
        assertEquals("{\"d\":{\"EntitySets\":[\"Customers\",\"Orders\"]}}", answerOf(request("GET", "", "{}", null)).getString("body"));
        JSONObject metadata = answerOf(request("GET", "$metadata", "{}", null));
        assertEquals("application/xml", metadata.getJSONObject("headers").getString("Content-Type"));
        assertEquals(METADATA, metadata.getString("body"));
        // A property path returns just that property; a missing key is a normal 404 answer, not a
        // plugin error.
        assertEquals("{\"d\":{\"Name\":\"Bob\"}}", answerOf(request("GET", "Customers('2')/Name", "{}", null)).getString("body"));
        assertEquals(404, answerOf(request("GET", "Customers('3')", "{}", null)).getInt("statusCode"));

        // A URI under no open store's service fails the call itself with ERROR.
        PluginResult none = exec("request", "[{\"requestUri\":\"http://elsewhere.invalid/svc/Customers\"}]");
        assertEquals(ERROR, none.getStatus());
        assertEquals("No store available for this request", none.getStrMessage());
    }

    private static String part(String method, String uri, String body) {
        // Builds one batch part: part headers, a blank line, the request line with its JSON
        // content type, a blank line, then the body.
        return "Content-Type: application/http\r\nContent-Transfer-Encoding: binary\r\n\r\n" + method + " " + uri
                + " HTTP/1.1\r\nContent-Type: application/json\r\n\r\n" + body + "\r\n";
    }

    /**
     * Puts a GET of the first customer as the batch's first part and all given changes in one
     * changeset as its second.
     */
    private JSONObject batch(String... changes) throws Exception {
        String changeSet = "";
        for (String change : changes) {
            changeSet += "--changeset_1\r\n" + change;
        }
        String body = "--batch_1\r\n" + part("GET", "Customers?$top=1", "") + "--batch_1\r\n"
                + "Content-Type: multipart/mixed; boundary=changeset_1\r\n\r\n" + changeSet + "--changeset_1--\r\n\r\n--batch_1--\r\n";
        return answerOf(request("POST", "$batch", "{\"Content-Type\":\"multipart/mixed; boundary=batch_1\"}", body));
    }

    @Test
    public void aBatchAnswersItsPartsInOrderAndAFailedChangeSetChangesNothing() throws Exception {
        open();
        JSONObject result = batch(part("POST", "Customers", "{\"ID\":\"9\",\"Name\":\"Eve\"}"), part("DELETE", "Customers('1')", ""));
        // A batch answers 202 with a multipart body; the checks below locate the parts by their
        // status lines to test their order.
        assertEquals(202, result.getInt("statusCode"));
        assertEquals("multipart/mixed; boundary=+++++batchresponse_com.sap.kapsel.odata",
                result.getJSONObject("headers").getString("Content-Type"));
        String body = result.getString("body");
        int get = body.indexOf("HTTP/1.1 200 ");
        int post = body.indexOf("HTTP/1.1 201 ");
        int delete = body.indexOf("HTTP/1.1 204 ");
        // Expected order: GET 200 with Ann, then POST 201, then DELETE 204; Bob is absent because
        // the GET asks for $top=1, and Eve follows the POST status as its created entity.
        assertTrue(body, get > 0 && get < body.indexOf("\"Ann\"") && body.indexOf("\"Ann\"") < post && post < delete);
        assertTrue(body, !body.contains("\"Bob\"") && body.indexOf("\"Eve\"") > post);

        // Customers('1') was deleted by the first batch, so this DELETE fails with 404 and the
        // whole changeset is undone: no 201, and Customers('10') does not exist.
        body = batch(part("POST", "Customers", "{\"ID\":\"10\"}"), part("DELETE", "Customers('1')", "")).getString("body");
        assertTrue(body, body.contains("HTTP/1.1 404 ") && !body.contains("HTTP/1.1 201 "));
        assertEquals(404, answerOf(request("GET", "Customers('10')", "{}", null)).getInt("statusCode"));
    }

    @Test
    public void aPostIsQueuedUntilAFlushSendsItAndARefusedOneReachesTheLatestOpenCallback() throws Exception {
        open();
        String uri = "[\"" + serviceUri + "\"]";
        // The POST is answered 201 from the store straight away while the service has not seen it
        // yet.
        assertEquals(201, answerOf(request("POST", "Customers", "{}", "{\"ID\":\"7\",\"Name\":\"Gil\"}")).getInt("statusCode"));
        // isEmpty is false because the write waits in the request queue.
        assertEquals(false, answerOf(exec("getRequestQueueStatus", uri)).getBoolean("isEmpty"));
        // flush sends the queued POST, which is the only write the service records, and leaves the
        // queue empty.
        assertEquals(OK, exec("flush", uri).getStatus());
        assertEquals(List.of("POST /svc/Customers {\"ID\":\"7\",\"Name\":\"Gil\"}"), writes);
        assertEquals(true, answerOf(exec("getRequestQueueStatus", uri)).getBoolean("isEmpty"));

        // With the service refusing writes, flush still succeeds; the failure arrives as a
        // requesterror event, the second result on the open callback, giving method, resource,
        // status and body.
        writeStatus = 500;
        request("DELETE", "Customers('7')", "{}", null);
        assertEquals(OK, exec("flush", uri).getStatus());
        JSONObject event = answerOf(app.result(openId, 1));
        assertEquals("requesterror", event.getString("event"));
        assertEquals("DELETE Customers('7') failed with HTTP 500: refused", event.getString("message"));

        // opened again, the store sends its request errors to the new open's callback
        String firstId = openId;
        open();
        // Opening again sends the earlier callback a third result, an unknown event; later errors
        // go only to the new callback, so the first keeps exactly three results.
        assertEquals("unknown", answerOf(app.result(firstId, 2)).getString("event"));
        request("DELETE", "Customers('2')", "{}", null);
        assertEquals(OK, exec("flush", uri).getStatus());
        assertEquals("requesterror", answerOf(app.result(openId, 1)).getString("event"));
        assertEquals(3, app.results(firstId).size());
    }

    @Test
    public void refreshDownloadsAllOrTheNamedDefiningRequestsAgain() throws Exception {
        open();
        // After the service data changes, a refresh replaces the stored data: Ann is renamed and
        // Bob is gone.
        customers = "[{\"ID\":\"1\",\"Name\":\"Ann Lee\"}]";
        assertEquals(OK, exec("refresh", "[\"" + serviceUri + "\"]").getStatus());
        assertEquals("{\"d\":{\"Name\":\"Ann Lee\"}}", answerOf(request("GET", "Customers('1')/Name", "{}", null)).getString("body"));
        assertEquals(404, answerOf(request("GET", "Customers('2')", "{}", null)).getInt("statusCode"));

        customers = "[{\"ID\":\"3\",\"Name\":\"Cy\"}]";
        // Refreshing only cust reloads Customers; the /$value path returns the raw property text,
        // without JSON.
        PluginResult named = exec("refresh", "[\"" + serviceUri + "\",[\"cust\"]]");
        assertEquals(named.getMessage(), OK, named.getStatus());
        assertEquals("Cy", answerOf(request("GET", "Customers('3')/Name/$value", "{}", null)).getString("body"));
        // Three downloads of Customers: the open and the two refreshes.
        assertEquals(3, hits("GET /svc/Customers"));
    }

    @Test
    public void streamRequestsRegisterCloseEndsTheStoreAndClearDeletesIt() throws Exception {
        open();
        String uri = "\"" + serviceUri + "\"";
        assertEquals(OK, exec("registerStreamRequest", "[" + uri + ",\"photos\",\"Customers\"]").getStatus());
        // Registering the same stream name twice is an error.
        assertEquals(ERROR, exec("registerStreamRequest", "[" + uri + ",\"photos\",\"Customers\"]").getStatus());
        assertEquals(OK, exec("unregisterStreamRequest", "[" + uri + ",\"photos\"]").getStatus());

        // After close the store answers no requests and flush reports it is not open.
        assertEquals(OK, exec("close", "[" + uri + "]").getStatus());
        assertEquals("No store available for this request", request("GET", "Customers", "{}", null).getStrMessage());
        assertEquals("Store not open", exec("flush", "[" + uri + "]").getStrMessage());

        open();
        // Reopening a closed store reuses its saved data, so metadata is still fetched once.
        assertEquals(1, hits("GET /svc/$metadata"));
        assertEquals(OK, exec("close", "[" + uri + "]").getStatus());
        // clear by store name deletes the saved store, so the next open downloads metadata again.
        assertEquals(OK, exec("clear", "[\"" + storeName + "\"]").getStatus());
        open();
        assertEquals(2, hits("GET /svc/$metadata"));
    }

    @Test
    public void theLocalServerAnswersFromTheStoreOfItsName() throws Exception {
        String root = open();
        // The offline root is a real local URL; a GET on it gives the same body as the request
        // action.
        HttpURLConnection connection = (HttpURLConnection) new URL(root + "Customers").openConnection();
        assertEquals(200, connection.getResponseCode());
        assertEquals("application/json", connection.getContentType());
        assertEquals(answerOf(request("GET", "Customers", "{}", null)).getString("body"), read(connection.getInputStream()));

        // A store name with no open store gives 404.
        connection = (HttpURLConnection) new URL(OfflineODataURL.BASE_URL + "/unknown/Customers").openConnection();
        assertEquals(404, connection.getResponseCode());
    }
}
