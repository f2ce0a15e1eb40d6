package com.sap.mp.cordova.plugins.odata;

import android.net.Uri;

import com.sap.smp.client.odata.exception.ODataException;
import com.sap.smp.client.odata.store.ODataRequestExecution;
import com.sap.smp.client.odata.store.ODataRequestListener;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A local HTTP server on 127.0.0.1 that answers http://127.0.0.1:port/storeName/resourcePath from
 * the open store of that name, as the request action does: one thread per connection, one request
 * per connection.
 */
class ODataServer {

	/** Seconds a request waits for the store's answer. */
	private static final int STORE_TIMEOUT = 60;

	/** Headers of the connection to this server, which do not go with the request to the store. */
	private static final List<String> CONNECTION_HEADERS = Arrays.asList("host", "connection", "accept-encoding");

	/** The plugin's live map of open stores. */
	private final Map<String, ODataStoreContext> openStores;

	private ServerSocket serverSocket;

	ODataServer(Map<String, ODataStoreContext> openStores) {
		this.openStores = openStores;
	}

	/** Listens on an ephemeral port of 127.0.0.1 from the time it returns. */
	void start() throws IOException {
		final ServerSocket listening = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		// The socket is stored before the acceptor starts, so getBaseURL and shutdown can use it
		// as soon as start returns.
		serverSocket = listening;
		Thread acceptor = new Thread(new Runnable() {
			@Override
			public void run() {
				// The loop ends once shutdown closes the socket. accept then throws, and the next
				// check sees the socket closed.
				while (!listening.isClosed()) {
					try {
						final Socket socket = listening.accept();
						new Thread(new Runnable() {
							@Override
							public void run() {
								serve(socket);
							}
						}, "ODataServer connection").start();
					} catch (IOException e) {
						// closed by shutdown, or a failed connection
					}
				}
			}
		}, "ODataServer");
		// A daemon thread does not keep the process alive.
		acceptor.setDaemon(true);
		acceptor.start();
	}

	/**
	 * Only valid after start. Before that, serverSocket is null and this throws
	 * NullPointerException.
	 */
	String getBaseURL() {
		return "http://127.0.0.1:" + serverSocket.getLocalPort();
	}

	void shutdown() {
		try {
			if (serverSocket != null) {
				serverSocket.close();
			}
		} catch (IOException e) {
			// already closed
		}
	}

	private void serve(Socket socket) {
		try {
			InputStream in = new BufferedInputStream(socket.getInputStream());
			// The request line is "METHOD target version". With fewer than two words, index 1
			// throws below and the connection closes with no answer.
			String[] requestLine = readLine(in).split(" ");
			JSONObject headers = new JSONObject();
			byte[] body = new byte[0];
			// The head ends at the first empty line, or at the end of the stream, because readLine
			// then returns "".
			for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
				int colon = line.indexOf(':');
				// A line with no colon gets an empty name and is dropped.
				String name = line.substring(0, Math.max(colon, 0)).trim();
				String value = line.substring(colon + 1).trim();
				if (name.equalsIgnoreCase("Content-Length")) {
					// The body buffer is sized from Content-Length. Without that header the body
					// stays empty and nothing more is read. A value that is not a number throws
					// and closes the connection.
					body = new byte[Integer.parseInt(value)];
				} else if (!name.isEmpty() && !CONNECTION_HEADERS.contains(name.toLowerCase(Locale.ROOT))) {
					headers.put(name, value);
				}
			}
			// Blocks until exactly body.length bytes arrive. An earlier end of stream throws
			// EOFException.
			new DataInputStream(in).readFully(body);
			ODataRequestResult result = answer(requestLine[0], requestLine[1], headers,
					new String(body, StandardCharsets.UTF_8));
			write(socket.getOutputStream(), result);
		} catch (IOException | JSONException | RuntimeException e) {
			// the client sent no complete request, or left
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
				// closed
			}
		}
	}

	/** Answers "/storeName/resourcePath?query" from the open store of that name; 404 when none is open. */
	private ODataRequestResult answer(String method, String target, JSONObject headers, String body)
			throws JSONException {
		// For example, "/Store%20A/Customers?$top=2" gives ["Store%20A", "Customers?$top=2"]. Only
		// the store name is decoded here; RequestReader decodes the rest.
		String[] parts = target.substring(1).split("/", 2);
		String storeName = Uri.decode(parts[0]);
		ODataStoreContext found = null;
		// A copy is iterated because the plugin's thread may change the live map meanwhile.
		for (ODataStoreContext context : new ArrayList<ODataStoreContext>(openStores.values())) {
			if (storeName.equals(context.getStoreName())) {
				found = context;
				break;
			}
		}
		if (found == null) {
			return new ODataRequestResult(404);
		}
		final ODataStoreContext storeContext = found;
		String serviceUri = storeContext.getServiceUri();
		JSONObject request = new JSONObject()
				.put("requestUri", (serviceUri.endsWith("/") ? serviceUri : serviceUri + "/") + (parts.length > 1 ? parts[1] : ""))
				.put("method", method).put("headers", headers).put("body", body);

		// The listener runs on a store thread. The array carries its answer back, and the latch
		// makes that write visible once await returns.
		final ODataRequestResult[] result = new ODataRequestResult[1];
		final CountDownLatch answered = new CountDownLatch(1);
		try {
			storeContext.getStore().scheduleRequest(
					RequestReader.createRequestParam(storeContext, request), new ODataRequestListener() {
						@Override
						public void requestCacheResponse(ODataRequestExecution execution) {
						}

						@Override
						public void requestStarted(ODataRequestExecution execution) {
						}

						@Override
						public void requestServerResponse(ODataRequestExecution execution) {
							result[0] = ResponseWriter.writeResponse(storeContext, execution);
							answered.countDown();
						}

						@Override
						public void requestFinished(ODataRequestExecution execution) {
						}

						@Override
						public void requestFailed(ODataRequestExecution execution, ODataException exception) {
							result[0] = ResponseWriter.writeErrorResponse(exception.getMessage());
							answered.countDown();
						}
					});
			// After the timeout the store may still answer later. That answer is then dropped.
			if (!answered.await(STORE_TIMEOUT, TimeUnit.SECONDS)) {
				return ResponseWriter.writeErrorResponse("The store did not answer");
			}
			return result[0];
		} catch (ODataException e) {
			return ResponseWriter.writeErrorResponse(e.getMessage());
		} catch (InterruptedException e) {
			return ResponseWriter.writeErrorResponse("Interrupted");
		}
	}

	/** Writes the status line, the headers with Content-Length, and the body; the connection then closes. */
	private static void write(OutputStream out, ODataRequestResult result) throws IOException, JSONException {
		// A null body is sent as zero bytes. Content-Length always equals the number of bytes
		// written.
		byte[] body = result.body != null ? result.body.getBytes(StandardCharsets.UTF_8) : new byte[0];
		StringBuilder head = new StringBuilder(String.format("HTTP/1.1 %d %s\r\n", result.statusCode,
				result.statusText != null ? result.statusText : ""));
		if (result.headers != null) {
			for (Iterator<String> names = result.headers.keys(); names.hasNext();) {
				String name = names.next();
				head.append(name).append(": ").append(result.headers.getString(name)).append("\r\n");
			}
		}
		// Connection: close because serve answers exactly one request per connection.
		head.append("Content-Length: ").append(body.length).append("\r\nConnection: close\r\n\r\n");
		out.write(head.toString().getBytes(StandardCharsets.UTF_8));
		out.write(body);
		out.flush();
	}

	/** A line of the request head, without its CRLF; empty at the end of the stream. */
	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		// Reads bytes up to LF and drops every CR, so both CRLF and a bare LF end a line. The
		// bytes are decoded as UTF-8 only once the whole line is read.
		for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
			if (c != '\r') {
				line.write(c);
			}
		}
		return line.toString("UTF-8");
	}
}
