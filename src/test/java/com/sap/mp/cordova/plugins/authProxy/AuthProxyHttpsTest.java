/*
 * Sends requests through the auth proxy plugin's sendRequest to a local HTTPS server that asks for
 * a client certificate but does not require one. The server answers with the peer's subject, or
 * with "anonymous" when no certificate was given. Two self-signed key pairs are made once per
 * class with the JDK's keytool. The server's file doubles as the client's trust store through the
 * javax.net.ssl properties, and the client's file is the only thing the server trusts. Plugin
 * statics are reset before and after each test, and the properties are cleared afterwards, because
 * both outlive a single test.
 */
package com.sap.mp.cordova.plugins.authProxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.sap.mp.security.TestActivity;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManagerFactory;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Against an https server that asks for a client certificate and answers with its subject, or "anonymous". */
@RunWith(RobolectricTestRunner.class)
public class AuthProxyHttpsTest {
    /**
     * Paths of the PKCS#12 files, set once in makeKeys and shared by every test.
     */
    static String serverKeys;
    static String clientKeys;

    TestActivity app;
    HttpsServer server;
    int port;

    @BeforeClass
    public static void makeKeys() throws Exception {
        File dir = Files.createTempDirectory("authproxy").toFile();
        // The IP subject alternative name lets HTTPS host name checks pass for 127.0.0.1.
        serverKeys = keytool(dir, "server", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1");
        clientKeys = keytool(dir, "client", "CN=client");
    }

    /** A PKCS#12 file with one self-signed key pair, password "secret". */
    static String keytool(File dir, String name, String... subjectAndExtensions) throws Exception {
        File file = new File(dir, name + ".p12");
        // Uses keytool from the running JDK with a two-day validity. The command ends with -dname,
        // so the first extra argument must be the subject.
        String[] command = {System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", name, "-keyalg", "RSA",
                "-validity", "2", "-storetype", "PKCS12", "-keystore", file.getPath(), "-storepass", "secret", "-keypass", "secret",
                "-dname"};
        String[] all = new String[command.length + subjectAndExtensions.length];
        System.arraycopy(command, 0, all, 0, command.length);
        System.arraycopy(subjectAndExtensions, 0, all, command.length, subjectAndExtensions.length);
        // A nonzero exit code from keytool fails the whole class at once.
        assertEquals(0, new ProcessBuilder(all).inheritIO().start().waitFor());
        return file.getPath();
    }

    static KeyStore load(String path) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(path)) {
            store.load(in, "secret".toCharArray());
        }
        return store;
    }

    @Before
    public void start() throws Exception {
        AuthProxyTest.resetStatics();
        // The server's own certificate is the client trust store, so the self-signed server is
        // accepted.
        System.setProperty("javax.net.ssl.trustStore", serverKeys);
        System.setProperty("javax.net.ssl.trustStorePassword", "secret");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(load(serverKeys), "secret".toCharArray());
        TrustManagerFactory trusted = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The server trusts only the client's certificate.
        trusted.init(load(clientKeys));
        final SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), trusted.getTrustManagers(), null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context) {
            @Override
            public void configure(HttpsParameters params) {
                SSLParameters parameters = context.getDefaultSSLParameters();
                // want rather than need: a client without a certificate still connects, and
                // getPeerPrincipal then throws, which yields anonymous.
                parameters.setWantClientAuth(true);
                params.setSSLParameters(parameters);
            }
        });
        server.createContext("/", exchange -> {
            String who;
            try {
                who = ((HttpsExchange) exchange).getSSLSession().getPeerPrincipal().getName();
            } catch (SSLPeerUnverifiedException e) {
                who = "anonymous";
            }
            byte[] reply = who.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/plain");
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        port = server.getAddress().getPort();
        app = Robolectric.buildActivity(TestActivity.class).setup().get();
    }

    @After
    public void stop() throws Exception {
        server.stop(0);
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStorePassword");
        System.clearProperty("javax.net.ssl.trustStoreType");
        AuthProxyTest.resetStatics();
    }

    JSONObject get(String url, Object certSource) throws Exception {
        PluginResult result = app.exec("AuthProxy", "sendRequest",
                new JSONArray(new Object[] {"GET", url, null, null, null, null, 5, certSource}).toString());
        // The message is used as the failure text, so an error reply is shown in full.
        assertEquals(result.getMessage(), PluginResult.Status.OK.ordinal(), result.getStatus());
        return new JSONObject(result.getMessage());
    }

    @Test
    public void httpRequestsToARegisteredHostGoAsHttps() throws Exception {
        PluginResult added = app.exec("AuthProxy", "addHttpsConversionHostUrl", "[\"http://127.0.0.1:" + port + "/\"]");
        assertEquals(PluginResult.Status.OK.ordinal(), added.getStatus());
        // Only the host name is kept from the registered URL.
        assertEquals("[\"127.0.0.1\"]", app.exec("AuthProxy", "getHttpsConversionHosts", "[]").getMessage());

        // The server speaks only TLS, so a reply to the http URL shows that the request was sent
        // as https.
        assertEquals("anonymous", get("http://127.0.0.1:" + port + "/x", null).getString("responseText"));
    }

    @Test
    public void aClientCertificateFromAFileIsShownToTheServer() throws Exception {
        String url = "https://127.0.0.1:" + port + "/x";
        // Without a certificate source the server sees no client certificate.
        assertEquals("anonymous", get(url, null).getString("responseText"));

        JSONObject fromFile = new JSONObject().put("Source", "FILE").put("Path", clientKeys).put("Password", "secret");
        JSONObject got = get(url, fromFile);
        assertEquals("CN=client", got.getString("responseText"));
        // A certificate loaded successfully leaves no clientError in the reply.
        assertFalse(got.has("clientError"));

        JSONObject missing = get(url, new JSONObject().put("Source", "FILE").put("Path", "/nonexistent.p12"));
        assertEquals("anonymous", missing.getString("responseText"));
        // An unreadable file does not stop the request: it goes out anonymously, and errorCode
        // -105 is reported beside the reply.
        assertEquals(-105, missing.getJSONObject("clientError").getInt("errorCode"));
    }
}
