/*
 * Runs a loopback HTTP interception proxy on non-blocking sockets and points the app's web view at
 * it, then restores the earlier proxy settings when redirection stops. setupSocketChannelListener
 * binds the server socket, opens the selector and submits run() to the thread pool. run() alone
 * changes selector keys: it applies the interest-op changes other threads queue in pendingChanges,
 * accepts connections, reads each request and hands its bytes to a new RequestWorker on the pool,
 * and drains the per-channel reply queues that send() fills. The proxy side writes the
 * interceptor's address into the http and https proxy system properties, saves the values it
 * replaced, and pushes the address into the web view by reflection into framework internals chosen
 * by API level. setupSocketChannelListener must run before send, stop or setWebViewProxy, because
 * those use the selector and executor it stores.
 */
package com.sap.mp.cordova.plugins.authProxy;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.ProxyInfo;
import android.os.Build;
import android.os.Parcelable;
import android.text.TextUtils;
import android.webkit.WebView;

import com.sap.mp.cordova.plugins.core.Common;
import com.sap.mp.cordova.plugins.core.SMPBasePlugin;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.apache.cordova.CordovaWebView;

/**
 * All state is static, so every instance shares one selector, one change list and one set of saved
 * proxy values; the initialized flag stops a second setup call from opening another server while
 * one is running.
 */
public class RequestRedirector implements Runnable {

	/**
	 * HTTP line terminator; two in a row mark the end of the request headers when read() searches
	 * each chunk.
	 */
	private final String newline = "\r\n";

	/**
	 * The selector thread selects on this, while send and stop only call wakeup on it; it is null
	 * until setup runs, so calling send or stop before setup throws NullPointerException.
	 */
	private static Selector selector;
	/**
	 * Proxies in effect before the interceptor was installed, or Proxy.NO_PROXY when there was
	 * none; set by setOriginalProxy or by a set*WebViewProxy method when it first replaces the
	 * system properties, and read through the getters below.
	 */
	private static Proxy originalHttpProxy;
	private static Proxy originalHttpsProxy;

	/**
	 * Previous values of the http and https proxy host and port system properties, as strings. The
	 * restore methods put these back, or clear the property when the value is null, and a null
	 * originalHttpProxyHost is what lets the set methods capture new originals.
	 */
	private static String originalHttpProxyHost;
	private static String originalHttpProxyPort;
	private static String originalHttpsProxyHost;
	private static String originalHttpsProxyPort;

	/**
	 * Exclusion lists in the '|'-separated form of the nonProxyHosts system properties, taken from
	 * ProxyInfo or copied from the properties each time a set method runs.
	 */
	private static String httpNonProxyHosts;
	private static String httpsNonProxyHosts;

	/**
	 * RequestChange entries queued by send and stop for the selector thread; guarded by
	 * synchronizing on the list itself, and emptied after each pass so each change is applied
	 * once.
	 */
	private static List pendingChanges = new LinkedList();
	/**
	 * Outgoing buffers per client channel, in the order send received them; guarded by
	 * synchronizing on the map, filled by send and drained by write on the selector thread.
	 */
	private static HashMap<SocketChannel, List<ByteBuffer>> pendingData = new HashMap<SocketChannel, List<ByteBuffer>>();

	private static ServerSocketChannel proxyServer;
	/**
	 * Lock taken while the server is opened, while saved originals are replaced by
	 * setOriginalProxy, and around the web view proxy switches, so these steps do not interleave
	 * with each other.
	 */
	private static Object sync = new Object();
	/**
	 * Pool that runs the selector loop, the per-request workers and the deferred proxy updates; it
	 * stays null until setup, and notifyProxyChange uses that to tell whether setup has happened.
	 */
	private static ExecutorService threadPoolExecutor;
	/**
	 * Set once setup has submitted the loop and cleared by stop, so setup can run again after a
	 * stop.
	 */
	private static boolean initialized = false;

	/**
	 * Port of the listener. Setup replaces it with the port the system picks at bind time, and it
	 * is handed out by getInterceptorProxyPort and used by onIABLoading.
	 */
	private static int interceptorProxyPort = 52796;

	/**
	 * Stops the selector loop and restores the web view proxy. The stop is only queued, so the
	 * loop may still be finishing when this returns; the server socket is closed by run's finally
	 * block, not here.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void stop(CordovaWebView cordovaWebView) {
		synchronized(pendingChanges) {
			// change type 3 stops the selector loop
			pendingChanges.add(new RequestChange(null, 3, SelectionKey.OP_WRITE));
		}
		// Without the wakeup, a loop blocked in select would not see the stop request until some
		// channel became ready.
		selector.wakeup();

		// The proxy is restored on the caller's thread straight away, on every API level.
		unsetWebViewProxy(cordovaWebView);

		// Clearing the flag lets a later setupSocketChannelListener build a new server.
		initialized = false;
	}

	/**
	 * Starts the listener at most once between stops. The server socket and selector are created
	 * under sync before run is submitted, because run selects on the selector as soon as it
	 * starts.
	 */
	public void setupSocketChannelListener(ExecutorService threadPool) {
		if(!initialized) {
			AuthProxy.clientLogger.logDebug("Setting up the SocketChannelListener.");
			// Kept so that read can hand requests to this pool and setWebViewProxy and
			// notifyProxyChange can submit tasks to it.
			threadPoolExecutor = threadPool;
			threadPool.submit(new RequestWorker());
			try {
				synchronized(sync) {
					proxyServer = ServerSocketChannel.open();
					// A channel must be in non-blocking mode before it can be registered with a
					// selector; registration would throw otherwise.
					proxyServer.configureBlocking(false);

					// bind to an ephemeral port on the loopback interface
					proxyServer.socket().bind(new InetSocketAddress("127.0.0.1", 0));
					// Port 0 in the bind asks the system for any free port, so the real port is
					// known only after binding and is read back here; the web view proxy must use
					// this value, not the field's initial one.
					interceptorProxyPort = proxyServer.socket().getLocalPort();

					selector = Selector.open();

					// Only accepts are watched on the server channel; client channels are
					// registered for reads in accept.
					proxyServer.register(selector, SelectionKey.OP_ACCEPT);
				}
			} catch(IOException e) {
				AuthProxy.logStackTrace(AuthProxy.clientLogger, e);
			}

			// run does not return until a stop request arrives or select fails, so it holds one
			// pool thread while the listener is up.
			threadPool.submit(this);
			initialized = true;
		} else {
			AuthProxy.clientLogger.logDebug("setupSocketChannelListener invoked when already initialized.");
		}
	}

	/**
	 * Selector loop. Each pass applies queued changes, blocks in select, then handles every ready
	 * key. Interest ops change only here, between selects, and other threads just queue a
	 * RequestChange and wake the selector. An IOException from select ends the loop like a stop
	 * request, and in both cases the server socket is closed.
	 */
	@SuppressWarnings("rawtypes")
	public void run() {
		try {
			while(true) {
				// Reset every pass; a stop request breaks out only after the whole list has been
				// processed and cleared.
				boolean stop = false;
				// Process any pending changes
				synchronized(pendingChanges) {
					Iterator changes = pendingChanges.iterator();
					while(changes.hasNext()) {
						// pendingChanges is a raw list, and every entry is cast to RequestChange.
						RequestChange change = (RequestChange) changes.next();
						// change type 2 updates the interest ops of a socket
						if(change.type == 2) {
							// A closed channel, or one never registered with this selector, has no
							// key, and its change is dropped.
							SelectionKey key = change.socket.keyFor(selector);
							if(key != null) {
								// For send's changes this is OP_WRITE, so the next select reports
								// the channel once it can take data.
								key.interestOps(change.ops);
							}
						}
						// change type 3 stops the loop
						if(change.type == 3) {
							stop = true;
						}
					}
					// Clearing inside the lock means a change that send adds after this point is
					// kept for the next pass.
					pendingChanges.clear();
				}
				if(stop) {
					break;
				}

				// Wait for an event one of the registered channels
				selector.select();

				// Iterate over the set of keys for which events are available
				Iterator<SelectionKey> selectedKeys = selector.selectedKeys()
						.iterator();
				while(selectedKeys.hasNext()) {
					// Each key goes to at most one handler per pass: a key ready for both reading
					// and writing is read now and written on a later pass, while its OP_WRITE
					// interest remains.
					SelectionKey key = selectedKeys.next();
					// The selector never removes keys from the selected set itself, so a handled
					// key left there would be processed again on the next pass.
					selectedKeys.remove();

					// The ready-op tests throw CancelledKeyException on a cancelled key, so keys
					// cancelled or closed since select are skipped.
					if(!key.isValid()) {
						AuthProxy.clientLogger.logDebug("key not valid.");
						continue;
					}

					// Check what event is available and deal with it
					if(key.isAcceptable()) {
						AuthProxy.clientLogger.logDebug("key (" + key + ") is acceptable.");
						accept(key);
					} else if(key.isReadable()) {
						AuthProxy.clientLogger.logDebug("key is readable.");
						read(key);
					} else if(key.isWritable()) {
						AuthProxy.clientLogger.logDebug("key is writable.");
						write(key);
					} else {
						AuthProxy.clientLogger.logDebug("key is something else.");
					}
				}
			}
		} catch(IOException e) {
			SMPBasePlugin.logStackTrace(AuthProxy.clientLogger, e);
			AuthProxy.clientLogger.logError("IOException handling the ServerSocketChannel: " +
					e.getLocalizedMessage());
			SMPBasePlugin.logStackTrace(AuthProxy.clientLogger, e);
		} finally {
			// proxyServer is static, so this closes whichever server socket setup opened last.
			if(proxyServer != null) {
				try{
					proxyServer.close();
				} catch(IOException e) {
					AuthProxy.clientLogger.logError("IOException while closing ServerSocketChannel: " +
							e.getLocalizedMessage());
					AuthProxy.logStackTrace(AuthProxy.clientLogger, e);
				}
			}
		}
	}

	// Accept a connection made to this channel's socket
	private void accept(SelectionKey key) {
		try {
			ServerSocketChannel serverSocketChannel = (ServerSocketChannel) key.channel();
			// A non-blocking server's accept returns null when no connection is pending, which the
			// else branch logs.
			SocketChannel socketChannel = serverSocketChannel.accept();
			if(socketChannel != null) {
				// Each client channel is made non-blocking and registered for reads, with a new
				// empty list attached; it stays registered until read sees end of stream or write
				// fails.
				socketChannel.configureBlocking(false);

				socketChannel.register(selector, SelectionKey.OP_READ,
						new ArrayList());
			} else {
				AuthProxy.clientLogger.logError("The channel null when attempting to accept connection.");
			}
		} catch(IOException e) {
			AuthProxy.clientLogger.logError("IOException accepting the key: " +
					e.getLocalizedMessage());
			SMPBasePlugin.logStackTrace(AuthProxy.clientLogger, e);
		}
	}

	// Read from a socket channel
	private void read(SelectionKey key) {
		// socketChannel is final so the worker Runnable below can capture it.
		final SocketChannel socketChannel = (SocketChannel) key.channel();

		// Reads a request in several reads and decides when to stop by two rules: keep going while
		// reads return data, and keep going while the body is known to be shorter than its
		// Content-Length, both capped by one second without new data. totalNumRead starts at -1 so
		// that end of stream on the very first read can be told apart from a zero-byte read; only
		// end of stream closes the channel. A zero-byte first read ends the loop and still hands
		// an empty request to a worker.
		int totalNumRead = -1;
		int currentNumRead = 0;
		// Each read gets its own buffer, and lengths records at the same position how many bytes
		// that read put into it, so the copy step knows how much of each buffer is data.
		LinkedList<ByteBuffer> buffers = new LinkedList<ByteBuffer>();
		LinkedList<Integer> lengths = new LinkedList<Integer>();

		try {
			// read from the channel until the client is done sending data (indicated
			// by reading nothing from the network)...
			//

			// for beefing logic that keeps reading while we're expected more
			// data regardless of the time we've waited...
			//
			boolean expectingMore = false;
			// Position of the blank line within the read where it was found, not within the whole
			// request; -1 until found.
			int endOfHeadersIndex = -1;
			// Parsed Content-Length, -1 while unknown; while it is -1, expectingMore stays false
			// because the body count is never below -1.
			int contentLength = -1;
			// Body bytes seen so far: those after the terminator in the read that found it, plus
			// every later read in full.
			int contentLengthSoFar = 0;

			// for beefing logic that keeps reading until we're caught up
			// and then waits for 1 second after the last bit of data read...
			//
			long lastReadTime = System.currentTimeMillis();
			// Zero right after a read with data; it grows only across empty reads, and reaching
			// 1000 ms ends the loop even while more body is expected.
			long timeSinceLastRead = 0;

			do {
				// create our buffer
				ByteBuffer buffer = ByteBuffer.allocate(65507);
				// One read fills at most this buffer's capacity; a larger request simply takes
				// more iterations.
				buffers.add(buffer);

				// read into our buffer from the socket...
				currentNumRead = socketChannel.read(buffer);
				// The end of the stream (-1) after data, from a client that half-closes, adds no
				// bytes.
				if(currentNumRead == -1 && totalNumRead > 0) {
					currentNumRead = 0;
				}
				// The length is recorded even for a read of 0 or -1, so lengths stays in step with
				// buffers.
				lengths.add(new Integer(currentNumRead));

				// we compute the total number of bytes read becuase we're using a
				// dynamic way to figure out when we should stop reading...
				if(totalNumRead == -1) {
					// The first read replaces the -1 starting value instead of adding to it, so a
					// first read of 120 bytes gives 120, not 119.
					totalNumRead = currentNumRead;
				} else {
					totalNumRead += currentNumRead;
				}

				// only spent time determining what we're expecting if we've read
				// something from the socket...if not, we're only going to use the
				// time elapsed since the last read...
				if(totalNumRead > 0) {
					// Only the bytes this read produced are decoded, so the header searches below
					// look at one read at a time, and text that spans two reads is not seen by
					// them. Positions in the decoded string match byte offsets only while each
					// byte decodes to one character, as with ASCII header text.
					byte[] b = Arrays.copyOf(buffer.array(), currentNumRead);
					// Lower-casing lets the search for "content-length: " match any capitalisation
					// of the header name.
					String s = new String(b, Charset.defaultCharset()).toLowerCase(Locale.getDefault());
					// did we just find the end of headers?
					boolean justFoundEndOfHeaders = false;

					// if the contentLineOfText length is already set, we should have
					// only read that much from the stream!
					if(endOfHeadersIndex >= 0) {
						// This runs before the terminator search, so the read that first finds the
						// terminator is not counted twice: its body part is set in the branch
						// below instead.
						contentLengthSoFar += currentNumRead;
					}

					// have we found the end of headers yet?
					if(endOfHeadersIndex < 0) {
						endOfHeadersIndex = s.indexOf(newline + newline);

						// did we just find the end of the headers?
						if(endOfHeadersIndex >= 0) {
							// Example: a 300-byte read whose terminator starts at index 200 holds
							// 300 - 200 - 4 = 96 body bytes.
							justFoundEndOfHeaders = true;

							// number of bytes after "\r\n\r\n"
							contentLengthSoFar = currentNumRead - endOfHeadersIndex - (newline + newline).length();
						}
					}

					// have we found content length yet?
					if(contentLength == -1) {
						// Searched only until a value has been parsed; once contentLength is set,
						// later reads skip this block.
						String contentLengthHeader = "content-length: ";
						// The match position is within this read, and the pattern requires exactly
						// one space after the colon.
						int indexOfContentLength = s.indexOf(contentLengthHeader);

						// we can only have found this if we've started reading at the
						// begginning of the line...
						if(indexOfContentLength > 0) {
							// Starts true and is switched off only when the match lies in the
							// body.
							boolean contentLengthInHeaders = true;
							// if we found the end of headers, but the content length index
							// comes after, that's ok but the content length does not count
							// towards content length...
							//
							// if somehow we were reading contentLineOfText length and then
							// the headers env, that's alright too...
							//
							// we're good with the content length in headers condition if
							// the end of headers and the content length index comes after
							// that...
							if(endOfHeadersIndex > 0) {
								// When the terminator was found in an earlier read, every byte of
								// this read is body, so a match here is never used.
								if(justFoundEndOfHeaders) {
									// When the header end and the content-length are found in the
									// same read, the value is used only if the content-length comes
									// before the terminator; the comparison is on positions within
									// this read.
									if(endOfHeadersIndex < indexOfContentLength) {
										// For example, a terminator at 200 and a match at 250 turn
										// the flag off, while a match at 150 keeps it.
										contentLengthInHeaders = false;
									}
								} else {
									contentLengthInHeaders = false;
								}
							}

							if(contentLengthInHeaders) {
								// The value runs from just after "content-length: " up to the next
								// CRLF. A header that lacks its CRLF inside this read, or whose
								// value is no integer, leaves the length unknown.
								int contentLengthEnd = s.indexOf(newline, indexOfContentLength);
								if(contentLengthEnd >= 0) {
									// Example: "content-length: 42\r\n" found at 150 gives the
									// substring from 166 up to the CRLF, which trims to "42" and
									// parses as 42.
									String contentLengthString = s.substring(indexOfContentLength + contentLengthHeader.length(), contentLengthEnd);
									try {
										contentLength = Integer.valueOf(contentLengthString.trim());
									} catch(NumberFormatException e) {
										// Reset to -1 so that later reads search for the header
										// again.
										contentLength = -1;
									}
								}
							}
						}
					}

					// if we found the end of headers and found the content length...set
					// the expecting flag...
					expectingMore = contentLengthSoFar < contentLength;
				}

				// if we read something, reset the lastReadTime befor computing timeSinceLastRead below...
				if(currentNumRead > 0) {
					// Only reads with data restart the one-second window. With 96 of 150 body
					// bytes seen, expectingMore stays true, so empty reads keep the loop running
					// until 1000 ms pass with no data.
					lastReadTime = System.currentTimeMillis();
				}

				// how much time has past since the last time we read something from
				// the socket?
				timeSinceLastRead = System.currentTimeMillis() - lastReadTime;

				// the loop only executes if
				// (1) the last read returned something OR we're expecting more data
				// AND
				// (2) we've waited less than 1 second!!!
			} while((currentNumRead > 0 || expectingMore) && timeSinceLastRead < 1000);
		} catch(IOException e) {
			AuthProxy.clientLogger.logError("IOException while reading from channel: " +
					e.getLocalizedMessage());
			SMPBasePlugin.logStackTrace(AuthProxy.clientLogger, e);
		}

		if(totalNumRead == -1) {
			// Remote entity shut the socket down cleanly. Do the
			// same from our end and cancel the channel.
			try{
				socketChannel.close();
			} catch(IOException e) {
				AuthProxy.clientLogger.logError("IOException closing the channel: " +
						e.getLocalizedMessage());
				SMPBasePlugin.logStackTrace(AuthProxy.clientLogger, e);
			}
			key.cancel();
			return;
		}

		// copy all the data in all the buffers into a byte[]
		byte[] data = new byte[totalNumRead];
		// Joins the used part of each buffer in read order. Example: reads of 300, 54 and 0 bytes
		// give a 354-byte array, with the second read's bytes at offsets 300 to 353 and nothing
		// from the third.
		int lengthIndex = 0;
		int index = 0;
		Iterator<ByteBuffer> i = buffers.iterator();
		while(i.hasNext()) {
			ByteBuffer b = i.next();
			byte[] currentArray = b.array();
			// Each buffer is dropped from the list once copied; only the joined array is kept.
			i.remove();
			System.arraycopy(currentArray, 0, data, index, lengths.get(lengthIndex));
			index += lengths.get(lengthIndex);
			lengthIndex++;
		}

		// Hand the data off to our worker thread
		// creating a new RequestWorker on each iteration just
		// to avoid multi-threaded mess-ups...no synchronization
		// necessary (as to which thread gets the data)...

		// necessary because we incremented the variable above...
		final int actualNumRead = totalNumRead;

		// The worker runs on the pool, so the selector thread goes back to select without waiting
		// for the request to be handled. The key stays registered for reads, so a later request on
		// the same connection can be read while this one is still being handled.
		threadPoolExecutor.execute(new Runnable() {
			public void run() {
				RequestWorker rw = new RequestWorker();
				rw.processData(socketChannel, data, actualNumRead);
			}
		});
	}

	//we should only ever get here from the send(socket, data) call!
	private void write(SelectionKey key) {
		// Writes this channel's queued buffers in order while the socket accepts them. A buffer
		// written only in part stays at the head with its position advanced, and OP_WRITE stays
		// set, so the selector calls write again when there is room.
		SocketChannel socketChannel = (SocketChannel) key.channel();

		synchronized(pendingData) {
			// Holding the map's lock keeps send from appending while the queue is being drained.
			List<ByteBuffer> queue = pendingData.get(socketChannel);

			// Write until there's not more data
			try{
				while(!queue.isEmpty()) {
					ByteBuffer buf = queue.get(0);
					socketChannel.write(buf);
					if(buf.remaining() > 0) {
						// ... or the socket's buffer fills up
						break;
					}
					queue.remove(0);
				}

				if(queue.isEmpty()) {
					// We wrote away all data, so we're no longer interested
					// in writing on this socket. Switch back to waiting for
					// data.
					key.interestOps(SelectionKey.OP_READ);
				}
			} catch(IOException e) {
				AuthProxy.clientLogger.logError("IOException writing the key: " +
						e.getLocalizedMessage());
				SMPBasePlugin.logStackTrace(AuthProxy.clientLogger, e);
				// On a failed write the channel's queued data is discarded before the channel is
				// closed; closing also cancels its key, so the selector stops reporting it.
				pendingData.remove(socketChannel);

				try {
					socketChannel.close();
				} catch(IOException ioe) {
					AuthProxy.clientLogger.logError("IOException closing socketChannel: " +
							ioe.getLocalizedMessage());
					SMPBasePlugin.logStackTrace(AuthProxy.clientLogger, ioe);
				}
			}
		}
	}

	/**
	 * Queues bytes to be written back on the given client channel and asks the selector thread to
	 * switch that channel to OP_WRITE. Several calls before the next write just append to the same
	 * queue. ByteBuffer.wrap shares the caller's array instead of copying it, so the array must
	 * not be changed afterwards.
	 */
	static void send(SocketChannel socket, byte[] data) {
		synchronized(pendingChanges) {
			// change type 2 switches the socket's interest ops to writing
			pendingChanges.add(new RequestChange(socket, 2, SelectionKey.OP_WRITE));

			// The data goes in while the pendingChanges lock is still held, so by the time run can
			// see the change the bytes are already queued. Locks are taken in the order
			// pendingChanges then pendingData, and run and write each take only one of them.
			synchronized(pendingData) {
				List<ByteBuffer> queue = pendingData.get(socket);
				if(queue == null) {
					queue = new ArrayList<ByteBuffer>();
					pendingData.put(socket, queue);
				}
				queue.add(ByteBuffer.wrap(data));
			}
		}
		// Wakes a select that may be blocked so the interest change is applied now; this needs
		// setup to have created the selector.
		selector.wakeup();
	}

	/**
	 * Takes the system proxy of the current network (null: none) as the one that requests go
	 * through and that stopping puts back.
	 */
	static void setOriginalProxy(ProxyInfo systemProxy) {
		// The http and https values both come from the one system proxy, so after this call they
		// are always equal.
		synchronized(sync) {
			// A ProxyInfo without a host counts as no proxy.
			if(systemProxy == null || systemProxy.getHost() == null) {
				originalHttpProxyHost = originalHttpsProxyHost = null;
				originalHttpProxyPort = originalHttpsProxyPort = null;
				originalHttpProxy = originalHttpsProxy = Proxy.NO_PROXY;
				httpNonProxyHosts = httpsNonProxyHosts = null;
			} else {
				// A non-null saved host also makes later set*WebViewProxy calls skip their own
				// capture of the system properties.
				originalHttpProxyHost = originalHttpsProxyHost = systemProxy.getHost();
				originalHttpProxyPort = originalHttpsProxyPort = String.valueOf(systemProxy.getPort());
				originalHttpProxy = originalHttpsProxy = new Proxy(Proxy.Type.HTTP,
						new InetSocketAddress(systemProxy.getHost(), systemProxy.getPort()));
				// Exclusion entries are joined with '|', so the entries "localhost" and "10.*"
				// become "localhost|10.*".
				httpNonProxyHosts = httpsNonProxyHosts = TextUtils.join("|", systemProxy.getExclusionList());
			}
		}
	}

	/**
	 * Returns the proxy saved before redirection began, Proxy.NO_PROXY when there was none, or
	 * null if neither setOriginalProxy nor a set method has stored one yet.
	 */
	static Proxy getOriginalHttpProxy() {
		return originalHttpProxy;
	}

	/**
	 * Same rules as the http getter, for the https proxy.
	 */
	static Proxy getOriginalHttpsProxy() {
		return originalHttpsProxy;
	}

	/**
	 * Exclusion list stored last, by setOriginalProxy or copied from http.nonProxyHosts by a set
	 * method; it may be null.
	 */
	static String getHttpNonProxyHosts() {
		return httpNonProxyHosts;
	}

	/**
	 * https counterpart of the getter above.
	 */
	static String getHttpsNonProxyHosts() {
		return httpsNonProxyHosts;
	}

	/**
	 * Restores the earlier proxy at once, on the caller's thread. The receiver-based path is used
	 * at or above Consts.KITKAT_API_INT and whenever Crosswalk is in use, the WebViewClassic
	 * bridge on 4.1 to 4.3, and the WebView core bridge on 4.0; below that the call only logs.
	 * sync is held for the whole restore.
	 */
	static void unsetWebViewProxy(CordovaWebView cordovaWebView) {
		synchronized(sync) {
			// The application context is what the receiver path reads the app's registered
			// receivers from.
			final Context appContext = cordovaWebView.getContext().getApplicationContext();

			// Crosswalk skips the API-level choice and always goes through the receiver path.
			if(!Common.crosswalkInUse(cordovaWebView)) {
				//unset the system web view proxy, supported versions are 4.0 and later
				if ((android.os.Build.VERSION.SDK_INT >= Consts.KITKAT_API_INT)) {
					unsetChromiumWebViewProxy(appContext);
				} else if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
						&& android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
					unsetJBWebViewProxy(cordovaWebView);
				} else if ((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH 
						&& android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)) {
					unsetICSWebViewProxy(cordovaWebView);
				} else {
					AuthProxy.clientLogger.logError("Failed to set web view proxy - running on an unsupported version of Android!");
				}
			} else {
				unsetChromiumWebViewProxy(appContext);
			}
		}
	}

	/**
	 * Points the web view at host:port. Except on 4.0, the switch is handed to the pool as a task
	 * that first waits on AuthProxy._lock until AuthProxy._pageHasFinished is true, checking the
	 * flag again after each wake-up. An interrupted wait is logged and the task keeps waiting.
	 * Setup must have run first, since threadPoolExecutor is used here.
	 */
	static void setWebViewProxy(final CordovaWebView cordovaWebView, final String host, final int port) {
		synchronized (sync) {
			final Context appContext = cordovaWebView.getContext().getApplicationContext();

			if(!Common.crosswalkInUse(cordovaWebView)) {
				//set the system web view proxy, supported versions are 4.0 and later
				if ((android.os.Build.VERSION.SDK_INT >= Consts.KITKAT_API_INT)) {
					// sync is released once the task is submitted; the task itself runs without
					// it.
					threadPoolExecutor.submit(new Runnable() {
						@Override
						public void run() {
							//this task will not get run until the page has finished loading...
							synchronized (AuthProxy._lock) {
								// Waiting in a loop means a wake-up while the flag is still false
								// just waits again.
								while (!AuthProxy._pageHasFinished) {
									try {
										AuthProxy._lock.wait();
									} catch (InterruptedException e) {
										AuthProxy.clientLogger.logError("InterruptedException while waitin for page to finish loading: "
														+ e.getLocalizedMessage());
										AuthProxy.logStackTrace(AuthProxy.clientLogger, e);
									}
								}
							}
							setChromiumWebViewProxy(appContext, host, port);
						}
					});
				} else if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
						&& android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
					threadPoolExecutor.submit(new Runnable() {
						@Override
						public void run() {
							//this task will not get run until the page has finished loading...
							synchronized (AuthProxy._lock) {
								while (!AuthProxy._pageHasFinished) {
									try {
										AuthProxy._lock.wait();
									} catch (InterruptedException e) {
										AuthProxy.clientLogger.logError("InterruptedException while waitin for page to finish loading: "
														+ e.getLocalizedMessage());
										AuthProxy.logStackTrace(AuthProxy.clientLogger, e);
									}
								}
							}
							setJBWebViewProxy(cordovaWebView, host, port);
						}
					});
				} else if ((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH
						&& android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)) {
					// On 4.0 the switch runs at once on the caller's thread, without waiting for
					// the page, while sync is held.
					setICSWebViewProxy(cordovaWebView, host, port);
				} else {
					AuthProxy.clientLogger.logError("Failed to set web view proxy - running on an unsupported version of Android!");
				}
			} else {
				// Crosswalk uses the page-gated receiver path on every API level.
				threadPoolExecutor.submit(new Runnable() {
					@Override
					public void run() {
						//this task will not get run until the page has finished loading...
						synchronized (AuthProxy._lock) {
							while (!AuthProxy._pageHasFinished) {
								try {
									AuthProxy._lock.wait();
								} catch (InterruptedException e) {
									AuthProxy.clientLogger.logError("InterruptedException while waitin for page to finish loading: "
													+ e.getLocalizedMessage());
									AuthProxy.logStackTrace(AuthProxy.clientLogger, e);
								}
							}
						}
						setChromiumWebViewProxy(appContext, host, port);
					}
				});
			}
		}
	}
	
	//Points the InAppBrowser web view at the interceptor proxy on Android 4.0 - 4.3.
	public static void onIABLoading(WebView webView) {
		// Does nothing unless AuthProxy reports that requests are being redirected, and does
		// nothing outside 4.0 to 4.3. It points the view straight at the loopback interceptor
		// without touching system properties or saved originals.
		if(AuthProxy.isRedirectingRequests()) {
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN 
					&& android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
				// Uses the overload that takes a plain WebView, matching this method's parameter.
				notifyProxyChangeJB(webView, "127.0.0.1", interceptorProxyPort);
			} else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH 
					&& android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				notifyProxyChangeICS(webView, "127.0.0.1", interceptorProxyPort);
			}
		}
	}

	/**
	 * Pushes host:port into the web view again without changing system properties or saved
	 * originals; setChromiumWebViewProxy calls it after updating them. The receiver and Jelly Bean
	 * updates are pool tasks that do not wait for page load, and the 4.0 update runs on the
	 * caller's thread. Before setup the executor is null and nothing happens.
	 */
	static void notifyProxyChange(final CordovaWebView cordovaWebView, final String host, final int port) {
		//if the thread pool executor is null, we have not been intentionally initialized yet...
		if(threadPoolExecutor != null) {
			synchronized(sync) {
				final Context appContext = cordovaWebView.getContext().getApplicationContext();

				if(!Common.crosswalkInUse(cordovaWebView)) {
					//set the system web view proxy, supported versions are 4.0 and later
					if ((android.os.Build.VERSION.SDK_INT >= Consts.KITKAT_API_INT)) {
						threadPoolExecutor.submit(new Runnable() {
							public void run() {
								notifyProxyChangeChromium(appContext, host, port);
							}
						});
					} else if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
							&& android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
						threadPoolExecutor.submit(new Runnable() {
							public void run() {
								notifyProxyChangeJB(cordovaWebView, host, port);
							}
						});
					} else if ((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH
							&& android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)) {
						// The 4.0 update runs on the caller's thread while sync is held.
						notifyProxyChangeICS(cordovaWebView, host, port);
					} else {
						AuthProxy.clientLogger.logError("Failed to set web view proxy - running on an unsupported version of Android!");
					}
				} else {
					threadPoolExecutor.submit(new Runnable() {
						public void run() {
							notifyProxyChangeChromium(appContext, host, port);
						}
					});
				}
			}
		}
	}

	/**
	 * Restores the four proxy system properties from the saved originals, clearing any whose saved
	 * value is null, then gives each registered proxy-change receiver the original http proxy by
	 * calling its onReceive with a PROXY_CHANGE intent. Only the http host and port go into the
	 * intent; the https values affect only the system properties. Reflection failures are logged
	 * and swallowed, and by then the properties are already restored.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private static void unsetChromiumWebViewProxy(Context appContext) {
		AuthProxy.clientLogger.logDebug("unsetting Chromium WebView Proxy.");
		AuthProxy.clientLogger.logDebug("current http.proxyHost: " + System.getProperty("http.proxyHost"));
		AuthProxy.clientLogger.logDebug("current http.proxyPort: " + System.getProperty("http.proxyPort"));
		AuthProxy.clientLogger.logDebug("current https.proxyHost: " + System.getProperty("https.proxyHost"));
		AuthProxy.clientLogger.logDebug("current https.proxyPort: " + System.getProperty("https.proxyPort"));
		
		// A null saved value means the property was not set before redirection, so clearing it is
		// the restore.
		if(originalHttpProxyHost != null) {
			System.setProperty("http.proxyHost", originalHttpProxyHost);
		} else {
			System.clearProperty("http.proxyHost");
		}
		if(originalHttpProxyPort != null) {
			System.setProperty("http.proxyPort", originalHttpProxyPort);
		} else {
			System.clearProperty("http.proxyPort");
		}

		if(originalHttpsProxyHost != null) {
			System.setProperty("https.proxyHost", originalHttpsProxyHost);
		} else {
			System.clearProperty("https.proxyHost");
		}
		if(originalHttpsProxyPort != null) {
			System.setProperty("https.proxyPort", originalHttpsProxyPort);
		} else {
			System.clearProperty("https.proxyPort");
		}

		//hold the lock so no other proxy update runs on the receivers at the same time
		synchronized (sync) {
			try {
				// get the receivers list
				Class<?> applictionClass = Class.forName("android.app.Application");
				Field loadedApkField = applictionClass.getDeclaredField("mLoadedApk");
				loadedApkField.setAccessible(true);
				Object loadedApk = loadedApkField.get(appContext);
				Class<?> loadedApkClass = Class.forName("android.app.LoadedApk");
				Field receiversField = loadedApkClass.getDeclaredField("mReceivers");
				receiversField.setAccessible(true);
				Map<?,?> receivers = (Map<?,?>) receiversField.get(loadedApk);

				// iterate over receivers
				for (Object receiverMap : receivers.values()) {
					for (Object rec : ((Map<?,?>) receiverMap).keySet()) {
						Class<?> clazz = rec.getClass();
						// Receivers are matched when their class name contains
						// "ProxyChangeListener", and every match is called, not just the first.
						if (clazz.getName().contains("ProxyChangeListener")) {
							Method onReceiveMethod = clazz.getDeclaredMethod("onReceive", Context.class, Intent.class);
							Intent intent = new Intent("android.intent.action.PROXY_CHANGE");

							final String CLASS_NAME_LOLLIPOP = "android.net.ProxyInfo"; //Android >=5.0 api
							final String CLASS_NAME = "android.net.ProxyProperties"; //Android <= 4.4 api

							// The proxy class differs by API level: ProxyProperties below 5.0 and
							// ProxyInfo from 5.0. Both are built through a (host, port, exclusion
							// list) constructor, here with no exclusion list.
							Class<?> proxyPropsClass = Class.forName(
									(android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) ? CLASS_NAME : CLASS_NAME_LOLLIPOP
							);
							Constructor<?> constructor = proxyPropsClass.getConstructor(String.class, int.class, String.class);  // host, port, exclList
							constructor.setAccessible(true);
							
							// Port 0 is sent when no port was saved; a saved host without a port
							// is logged as a warning and still sent with 0.
							int port = 0;
							if(originalHttpProxyPort != null) {
								port = Integer.valueOf(originalHttpProxyPort);
							} else if(originalHttpProxyHost != null) {
								AuthProxy.clientLogger.logWarning("Original proxy host is not null when original proxy port is null.");
							}
							Object proxyProperties = constructor.newInstance(originalHttpProxyHost, port, null);

							intent.putExtra("proxy", (Parcelable) proxyProperties);
							// onReceive is called directly on this thread with the app context
							// instead of broadcasting the intent.
							onReceiveMethod.invoke(rec, appContext, intent);
							
							// Clearing the saved originals lets the next set call capture the
							// system properties afresh, because capture runs only while
							// originalHttpProxyHost is null.
							originalHttpProxyHost = null;
							originalHttpProxyPort = null;
							originalHttpsProxyHost = null;
							originalHttpsProxyPort = null;
						}
					}
				}
			} catch (ClassNotFoundException e) {
				AuthProxy.clientLogger.logError("ClassNotFoundException while setting KitKat web view proxy: " +
						e.getLocalizedMessage());
				SMPBasePlugin.logStackTrace(AuthProxy.clientLogger, e);
			} catch (NoSuchFieldException e) {
				AuthProxy.clientLogger.logError("NoSuchFieldException while setting KitKat web view proxy: " +
						e.getLocalizedMessage());
				SMPBasePlugin.logStackTrace(AuthProxy.clientLogger, e);
			} catch (IllegalAccessException e) {
				AuthProxy.clientLogger.logError("IllegalAccessException while setting KitKat web view proxy: " +
						e.getLocalizedMessage());
				SMPBasePlugin.logStackTrace(AuthProxy.clientLogger, e);
			} catch (IllegalArgumentException e) {
				AuthProxy.clientLogger.logError("IllegalArgumentException while setting KitKat web view proxy: " +
						e.getLocalizedMessage());
				SMPBasePlugin.logStackTrace(AuthProxy.clientLogger, e);
			} catch (NoSuchMethodException e) {
				AuthProxy.clientLogger.logError("NoSuchMethodException while setting KitKat web view proxy: " +
						e.getLocalizedMessage());
				SMPBasePlugin.logStackTrace(AuthProxy.clientLogger, e);
			} catch (InvocationTargetException e) {
				AuthProxy.clientLogger.logError("InvocationTargetException while setting KitKat web view proxy: " +
						e.getLocalizedMessage());
				SMPBasePlugin.logStackTrace(AuthProxy.clientLogger, e);
			} catch (InstantiationException e) {
				AuthProxy.clientLogger.logError("InstantiationException while setting KitKat web view proxy: " +
						e.getLocalizedMessage());
				SMPBasePlugin.logStackTrace(AuthProxy.clientLogger, e);
			}
		}
	}

	/**
	 * Installs host:port as the http and https proxy system properties, then pushes it to the web
	 * view through notifyProxyChange. The nonProxyHosts properties are copied on every call.
	 * Originals are captured only while originalHttpProxyHost is null, and for each scheme only if
	 * the properties do not already name host:port, so a repeat call never saves the interceptor
	 * itself as the original. When a host is already stored, for instance by setOriginalProxy, the
	 * properties are left as they are and only the web view is notified.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private static void setChromiumWebViewProxy(Context appContext, String host, int port) {
		AuthProxy.clientLogger.logDebug("set Chromium WebView Proxy to: " + host + ":" + port);
		AuthProxy.clientLogger.logDebug("current http.proxyHost: " + System.getProperty("http.proxyHost"));
		AuthProxy.clientLogger.logDebug("current http.proxyPort: " + System.getProperty("http.proxyPort"));
		AuthProxy.clientLogger.logDebug("current http.nonProxyHosts: " + System.getProperty("http.nonProxyHosts"));
		// Copied before the proxy properties change, overwriting what setOriginalProxy may have
		// stored.
		httpNonProxyHosts = System.getProperty("http.nonProxyHosts");
		AuthProxy.clientLogger.logDebug("current https.proxyHost: " + System.getProperty("https.proxyHost"));
		AuthProxy.clientLogger.logDebug("current https.proxyPort: " + System.getProperty("https.proxyPort"));
		AuthProxy.clientLogger.logDebug("current https.nonProxyHosts: " + System.getProperty("https.nonProxyHosts"));
		httpsNonProxyHosts = System.getProperty("https.nonProxyHosts");

		if(originalHttpProxyHost == null) {
			String currentHttpProxyHost = System.getProperty("http.proxyHost");
			String currentHttpProxyPort = System.getProperty("http.proxyPort");

			// port + "" gives the port's decimal text, so 40123 becomes "40123" for comparison
			// with the property; the host comparison ignores case.
			if(currentHttpProxyHost == null || !currentHttpProxyHost.equalsIgnoreCase(host) ||
					currentHttpProxyPort == null || !currentHttpProxyPort.equalsIgnoreCase(port + "")) {
				// System.setProperty returns the value it replaced, and that becomes the saved
				// original. Example: if http.proxyHost names some host and http.proxyPort is
				// "3128", both strings are saved and originalHttpProxy becomes an HTTP proxy at
				// that host, port 3128.
				originalHttpProxyHost = System.setProperty("http.proxyHost", host);
				originalHttpProxyPort = System.setProperty("http.proxyPort", port + "");

				// No previous host or port means traffic went direct before, recorded as
				// Proxy.NO_PROXY.
				if(originalHttpProxyHost == null && originalHttpProxyPort == null) {
					originalHttpProxy = Proxy.NO_PROXY;
				} else {
					SocketAddress socketAddress = new InetSocketAddress(originalHttpProxyHost, Integer.parseInt(originalHttpProxyPort));
					originalHttpProxy = new Proxy(Proxy.Type.HTTP, socketAddress);
				}
			}

			String currentHttpsProxyHost = System.getProperty("https.proxyHost");
			String currentHttpsProxyPort = System.getProperty("https.proxyPort");

			if(currentHttpsProxyHost == null ||
					!currentHttpsProxyHost.equalsIgnoreCase(host) || 
					currentHttpsProxyPort == null ||
					!currentHttpsProxyPort.equalsIgnoreCase(port + "")) {
				originalHttpsProxyHost = System.setProperty("https.proxyHost", host);
				originalHttpsProxyPort = System.setProperty("https.proxyPort", port + "");

				if(originalHttpsProxyHost == null && originalHttpsProxyPort == null) {
					originalHttpsProxy = Proxy.NO_PROXY;
				} else {
					SocketAddress socketAddress = new InetSocketAddress(originalHttpsProxyHost, Integer.parseInt(originalHttpsProxyPort));
					originalHttpsProxy = new Proxy(Proxy.Type.HTTP, socketAddress);
				}
			}
		}
		// The push goes through notifyProxyChange with AuthProxy.getAnInstance().webView, which
		// submits one more pool task for the receiver walk.
		notifyProxyChange(AuthProxy.getAnInstance().webView, host, port);
	}

	/**
	 * Same receiver walk as the Chromium restore path, but with the given host and port and
	 * without touching system properties or saved originals. It holds sync, so two receiver walks
	 * never run at once.
	 */
	private static void notifyProxyChangeChromium(Context appContext, String host, int port) {
		synchronized (sync) {
			try {
				// get the receivers list
				Class<?> applictionClass = Class.forName("android.app.Application");
				Field loadedApkField = applictionClass.getDeclaredField("mLoadedApk");
				loadedApkField.setAccessible(true);
				Object loadedApk = loadedApkField.get(appContext);
				Class<?> loadedApkClass = Class.forName("android.app.LoadedApk");
				Field receiversField = loadedApkClass.getDeclaredField("mReceivers");
				receiversField.setAccessible(true);
				Map<?,?> receivers = (Map<?,?>) receiversField.get(loadedApk);

				// iterate over receivers
				for (Object receiverMap : receivers.values()) {
					for (Object rec : ((Map<?,?>) receiverMap).keySet()) {
						Class<?> clazz = rec.getClass();
						if (clazz.getName().contains("ProxyChangeListener")) {
							Method onReceiveMethod = clazz.getDeclaredMethod("onReceive", Context.class, Intent.class);
							Intent intent = new Intent("android.intent.action.PROXY_CHANGE");

							final String CLASS_NAME_LOLLIPOP = "android.net.ProxyInfo"; //Android >=5.0 api
							final String CLASS_NAME = "android.net.ProxyProperties"; //Android <= 4.4 api

							Class<?> proxyPropsClass = Class.forName(
									(android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) ? CLASS_NAME : CLASS_NAME_LOLLIPOP
									);
							Constructor<?> constructor = proxyPropsClass.getConstructor(String.class, int.class, String.class);  // host, port, exclList
							constructor.setAccessible(true);

							Object proxyProperties = constructor.newInstance(host, port, null);

							intent.putExtra("proxy", (Parcelable) proxyProperties);
							onReceiveMethod.invoke(rec, appContext, intent);
						}
					}
				}
			} catch (ClassNotFoundException e) {
				AuthProxy.clientLogger.logError("ClassNotFoundException while setting KitKat web view proxy: " +
						e.getLocalizedMessage());
				SMPBasePlugin.logStackTrace(AuthProxy.clientLogger, e);
			} catch (NoSuchFieldException e) {
				AuthProxy.clientLogger.logError("NoSuchFieldException while setting KitKat web view proxy: " +
						e.getLocalizedMessage());
				SMPBasePlugin.logStackTrace(AuthProxy.clientLogger, e);
			} catch (IllegalAccessException e) {
				AuthProxy.clientLogger.logError("IllegalAccessException while setting KitKat web view proxy: " +
						e.getLocalizedMessage());
				SMPBasePlugin.logStackTrace(AuthProxy.clientLogger, e);
			} catch (IllegalArgumentException e) {
				AuthProxy.clientLogger.logError("IllegalArgumentException while setting KitKat web view proxy: " +
						e.getLocalizedMessage());
				SMPBasePlugin.logStackTrace(AuthProxy.clientLogger, e);
			} catch (NoSuchMethodException e) {
				AuthProxy.clientLogger.logError("NoSuchMethodException while setting KitKat web view proxy: " +
						e.getLocalizedMessage());
				SMPBasePlugin.logStackTrace(AuthProxy.clientLogger, e);
			} catch (InvocationTargetException e) {
				AuthProxy.clientLogger.logError("InvocationTargetException while setting KitKat web view proxy: " +
						e.getLocalizedMessage());
				SMPBasePlugin.logStackTrace(AuthProxy.clientLogger, e);
			} catch (InstantiationException e) {
				AuthProxy.clientLogger.logError("InstantiationException while setting KitKat web view proxy: " +
						e.getLocalizedMessage());
				SMPBasePlugin.logStackTrace(AuthProxy.clientLogger, e);
			}
		}
	}

	/**
	 * Restores the proxy system properties as the Chromium path does, then reaches the web view's
	 * JWebCoreJavaBridge through WebViewClassic.fromWebView, its mWebViewCore, that core's
	 * mBrowserFrame and sJavaBridge, and calls updateProxy with the saved http host and port.
	 */
	private static void unsetJBWebViewProxy(CordovaWebView cordovaWebView) {
		AuthProxy.clientLogger.logDebug("Unsetting web view proxy with 4.1 - 4.3 API");
		AuthProxy.clientLogger.logDebug("current http.proxyHost: " + System.getProperty("http.proxyHost"));
		AuthProxy.clientLogger.logDebug("current http.proxyPort: " + System.getProperty("http.proxyPort"));
		AuthProxy.clientLogger.logDebug("current https.proxyHost: " + System.getProperty("https.proxyHost"));
		AuthProxy.clientLogger.logDebug("current https.proxyPort: " + System.getProperty("https.proxyPort"));

		if(originalHttpProxyHost != null) {
			System.setProperty("http.proxyHost", originalHttpProxyHost);
		} else {
			System.clearProperty("http.proxyHost");
		}
		if(originalHttpProxyPort != null) {
			System.setProperty("http.proxyPort", originalHttpProxyPort);
		} else {
			System.clearProperty("http.proxyPort");
		}

		if(originalHttpsProxyHost != null) {
			System.setProperty("https.proxyHost", originalHttpsProxyHost);
		} else {
			System.clearProperty("https.proxyHost");
		}
		if(originalHttpsProxyPort != null) {
			System.setProperty("https.proxyPort", originalHttpsProxyPort);
		} else {
			System.clearProperty("https.proxyPort");
		}

		try {
			Class<?> wvcClass;
			wvcClass = Class.forName("android.webkit.WebViewClassic");
			Method fromWebView = wvcClass.getDeclaredMethod("fromWebView", Class.forName("android.webkit.WebView"));
			// fromWebView is called with a null receiver, as a static method. invoke throws
			// IllegalArgumentException, which is logged, if the object passed is not an
			// android.webkit.WebView.
			Object webViewClassic = fromWebView.invoke(null, cordovaWebView);
			Class<?> wv = Class.forName("android.webkit.WebViewClassic");
			Field mWebViewCoreField = wv.getDeclaredField("mWebViewCore");
			Object mWebViewCoreFieldInstance = getFieldValueSafely(mWebViewCoreField, webViewClassic);

			Class<?> wvc = Class.forName("android.webkit.WebViewCore");
			Field mBrowserFrameField = wvc.getDeclaredField("mBrowserFrame");
			Object mBrowserFrame = getFieldValueSafely(mBrowserFrameField, mWebViewCoreFieldInstance);		

			Class<?> bf = Class.forName("android.webkit.BrowserFrame");
			Field sJavaBridgeField = bf.getDeclaredField("sJavaBridge");
			Object sJavaBridge = getFieldValueSafely(sJavaBridgeField, mBrowserFrame);

			Class<?> ppclass = Class.forName("android.net.ProxyProperties");
			Constructor<?> ppcont = ppclass.getConstructor(new Class[]{String.class, int.class, String.class});
			Class<?> jwcjb = Class.forName("android.webkit.JWebCoreJavaBridge");
			Method updateProxyInstance = jwcjb.getDeclaredMethod("updateProxy", Class.forName("android.net.ProxyProperties"));

			// Without a saved port 8080 is sent, unlike the 0 the receiver path uses; a saved host
			// without a port is logged as a warning.
			int port = 8080;
			if(originalHttpProxyPort != null) {
				port = Integer.valueOf(originalHttpProxyPort);
			} else if(originalHttpProxyHost != null) {
				AuthProxy.clientLogger.logWarning("Original proxy host is not null when original proxy port is null.");
			}
			updateProxyInstance.invoke(sJavaBridge, ppcont.newInstance(originalHttpProxyHost, port, null));
			AuthProxy.clientLogger.logError("Setting web view proxy with 4.1 - 4.3 API successful!");
		} catch (ClassNotFoundException e) {
			AuthProxy.clientLogger.logError("Exception occurred while setting web view proxy: " +
					e.getLocalizedMessage());
			SMPBasePlugin.logStackTrace(AuthProxy.clientLogger, e);
		} catch (NoSuchMethodException e) {
			AuthProxy.clientLogger.logError("Exception occurred while setting web view proxy: " +
					e.getLocalizedMessage());
			SMPBasePlugin.logStackTrace(AuthProxy.clientLogger, e);
		} catch (IllegalAccessException e) {
			AuthProxy.clientLogger.logError("Exception occurred while setting web view proxy: " +
					e.getLocalizedMessage());
			SMPBasePlugin.logStackTrace(AuthProxy.clientLogger, e);
		} catch (IllegalArgumentException e) {
			AuthProxy.clientLogger.logError("Exception occurred while setting web view proxy: " +
					e.getLocalizedMessage());
			SMPBasePlugin.logStackTrace(AuthProxy.clientLogger, e);
		} catch (InvocationTargetException e) {
			AuthProxy.clientLogger.logError("Exception occurred while setting web view proxy: " +
					e.getLocalizedMessage());
			SMPBasePlugin.logStackTrace(AuthProxy.clientLogger, e);
		} catch (NoSuchFieldException e) {
			AuthProxy.clientLogger.logError("Exception occurred while setting web view proxy: " +
					e.getLocalizedMessage());
			SMPBasePlugin.logStackTrace(AuthProxy.clientLogger, e);
		} catch (InstantiationException e) {
			AuthProxy.clientLogger.logError("Exception occurred while setting web view proxy: " +
					e.getLocalizedMessage());
			SMPBasePlugin.logStackTrace(AuthProxy.clientLogger, e);
		}
	}

	/**
	 * Uses the same capture rules as setChromiumWebViewProxy, then updates the web view straight
	 * away through notifyProxyChangeJB on this thread; setWebViewProxy calls it from its
	 * page-gated task.
	 */
	private static void setJBWebViewProxy(CordovaWebView cordovaWebView, String host, int port) {
		AuthProxy.clientLogger.logDebug("Setting web view proxy with 4.1 - 4.3 API to host: " + host + " and port: " + port);
		AuthProxy.clientLogger.logDebug("current http.proxyHost: " + System.getProperty("http.proxyHost"));
		AuthProxy.clientLogger.logDebug("current http.proxyPort: " + System.getProperty("http.proxyPort"));
		AuthProxy.clientLogger.logDebug("current http.nonProxyHosts: " + System.getProperty("http.nonProxyHosts"));
		httpNonProxyHosts = System.getProperty("http.nonProxyHosts");
		AuthProxy.clientLogger.logDebug("current https.proxyHost: " + System.getProperty("https.proxyHost"));
		AuthProxy.clientLogger.logDebug("current https.proxyPort: " + System.getProperty("https.proxyPort"));
		AuthProxy.clientLogger.logDebug("current https.nonProxyHosts: " + System.getProperty("https.nonProxyHosts"));
		httpsNonProxyHosts = System.getProperty("https.nonProxyHosts");

		if(originalHttpProxyHost == null) {
			String currentHttpProxyHost = System.getProperty("http.proxyHost");
			String currentHttpProxyPort = System.getProperty("http.proxyPort");

			if(currentHttpProxyHost == null || !currentHttpProxyHost.equalsIgnoreCase(host) ||
					currentHttpProxyPort == null || !currentHttpProxyPort.equalsIgnoreCase(port + "")) {
				originalHttpProxyHost = System.setProperty("http.proxyHost", host);
				originalHttpProxyPort = System.setProperty("http.proxyPort", port + "");

				if(originalHttpProxyHost == null && originalHttpProxyPort == null) {
					originalHttpProxy = Proxy.NO_PROXY;
				} else {
					SocketAddress socketAddress = new InetSocketAddress(originalHttpProxyHost, Integer.parseInt(originalHttpProxyPort));
					originalHttpProxy = new Proxy(Proxy.Type.HTTP, socketAddress);
				}
			}

			//do the https
			String currentHttpsProxyHost = System.getProperty("https.proxyHost");
			String currentHttpsProxyPort = System.getProperty("https.proxyPort");

			if(currentHttpsProxyHost == null ||
					!currentHttpsProxyHost.equalsIgnoreCase(host) || 
					currentHttpsProxyPort == null ||
					!currentHttpsProxyPort.equalsIgnoreCase(port + "")) {
				originalHttpsProxyHost = System.setProperty("https.proxyHost", host);
				originalHttpsProxyPort = System.setProperty("https.proxyPort", port + "");

				if(originalHttpsProxyHost == null && originalHttpsProxyPort == null) {
					originalHttpsProxy = Proxy.NO_PROXY;
				} else {
					SocketAddress socketAddress = new InetSocketAddress(originalHttpsProxyHost, Integer.parseInt(originalHttpsProxyPort));
					originalHttpsProxy = new Proxy(Proxy.Type.HTTP, socketAddress);
				}
			}

		}

		// Runs whether or not originals were captured, so the web view is always switched to
		// host:port.
		notifyProxyChangeJB(cordovaWebView, host, port);
	}

	/**
	 * Follows WebViewClassic.fromWebView, mWebViewCore, mBrowserFrame and sJavaBridge to
	 * JWebCoreJavaBridge.updateProxy, and passes a ProxyProperties with the given host and port
	 * and no exclusion list. Every reflection failure is logged and swallowed, so callers get no
	 * sign that the switch did not happen.
	 */
	private static void notifyProxyChangeJB(CordovaWebView cordovaWebView, String host, int port) {
		try {
			Class<?> wvcClass;
			wvcClass = Class.forName("android.webkit.WebViewClassic");
			Method fromWebView;
			fromWebView = wvcClass.getDeclaredMethod("fromWebView", Class.forName("android.webkit.WebView"));
			Object webViewClassic = fromWebView.invoke(null, cordovaWebView);
			Class<?> wv = Class.forName("android.webkit.WebViewClassic");
			Field mWebViewCoreField = wv.getDeclaredField("mWebViewCore");
			Object mWebViewCoreFieldInstance = getFieldValueSafely(mWebViewCoreField, webViewClassic);

			Class<?> wvc = Class.forName("android.webkit.WebViewCore");
			Field mBrowserFrameField = wvc.getDeclaredField("mBrowserFrame");
			Object mBrowserFrame = getFieldValueSafely(mBrowserFrameField, mWebViewCoreFieldInstance);		

			Class<?> bf = Class.forName("android.webkit.BrowserFrame");
			Field sJavaBridgeField = bf.getDeclaredField("sJavaBridge");
			Object sJavaBridge = getFieldValueSafely(sJavaBridgeField, mBrowserFrame);

			Class<?> ppclass = Class.forName("android.net.ProxyProperties");
			Constructor<?> ppcont = ppclass.getConstructor(new Class[]{String.class, int.class, String.class});
			Class<?> jwcjb = Class.forName("android.webkit.JWebCoreJavaBridge");
			Method updateProxyInstance = jwcjb.getDeclaredMethod("updateProxy", Class.forName("android.net.ProxyProperties"));

			updateProxyInstance.invoke(sJavaBridge, ppcont.newInstance(host, port, null));
			AuthProxy.clientLogger.logError("Setting web view proxy with 4.1 - 4.3 API successful!");
		} catch (ClassNotFoundException e) {
			AuthProxy.clientLogger.logError("Exception occurred while setting web view proxy: " +
					e.getLocalizedMessage());
			SMPBasePlugin.logStackTrace(AuthProxy.clientLogger, e);
		} catch (NoSuchMethodException e) {
			AuthProxy.clientLogger.logError("Exception occurred while setting web view proxy: " +
					e.getLocalizedMessage());
			SMPBasePlugin.logStackTrace(AuthProxy.clientLogger, e);
		} catch (IllegalAccessException e) {
			AuthProxy.clientLogger.logError("Exception occurred while setting web view proxy: " +
					e.getLocalizedMessage());
			SMPBasePlugin.logStackTrace(AuthProxy.clientLogger, e);
		} catch (IllegalArgumentException e) {
			AuthProxy.clientLogger.logError("Exception occurred while setting web view proxy: " +
					e.getLocalizedMessage());
			SMPBasePlugin.logStackTrace(AuthProxy.clientLogger, e);
		} catch (InvocationTargetException e) {
			AuthProxy.clientLogger.logError("Exception occurred while setting web view proxy: " +
					e.getLocalizedMessage());
			SMPBasePlugin.logStackTrace(AuthProxy.clientLogger, e);
		} catch (NoSuchFieldException e) {
			AuthProxy.clientLogger.logError("Exception occurred while setting web view proxy: " +
					e.getLocalizedMessage());
			SMPBasePlugin.logStackTrace(AuthProxy.clientLogger, e);
		} catch (InstantiationException e) {
			AuthProxy.clientLogger.logError("Exception occurred while setting web view proxy: " +
					e.getLocalizedMessage());
			SMPBasePlugin.logStackTrace(AuthProxy.clientLogger, e);
		}
	}

	/**
	 * Same walk as the CordovaWebView overload, for a plain WebView such as the one onIABLoading
	 * receives.
	 */
	private static void notifyProxyChangeJB(WebView webview, String host, int port) {
		try {
			Class<?> wvcClass;
			wvcClass = Class.forName("android.webkit.WebViewClassic");
			Method fromWebView;
			fromWebView = wvcClass.getDeclaredMethod("fromWebView", Class.forName("android.webkit.WebView"));
			Object webViewClassic = fromWebView.invoke(null, webview);
			Class<?> wv = Class.forName("android.webkit.WebViewClassic");
			Field mWebViewCoreField = wv.getDeclaredField("mWebViewCore");
			Object mWebViewCoreFieldInstance = getFieldValueSafely(mWebViewCoreField, webViewClassic);

			Class<?> wvc = Class.forName("android.webkit.WebViewCore");
			Field mBrowserFrameField = wvc.getDeclaredField("mBrowserFrame");
			Object mBrowserFrame = getFieldValueSafely(mBrowserFrameField, mWebViewCoreFieldInstance);		

			Class<?> bf = Class.forName("android.webkit.BrowserFrame");
			Field sJavaBridgeField = bf.getDeclaredField("sJavaBridge");
			Object sJavaBridge = getFieldValueSafely(sJavaBridgeField, mBrowserFrame);

			Class<?> ppclass = Class.forName("android.net.ProxyProperties");
			Constructor<?> ppcont = ppclass.getConstructor(new Class[]{String.class, int.class, String.class});
			Class<?> jwcjb = Class.forName("android.webkit.JWebCoreJavaBridge");
			Method updateProxyInstance = jwcjb.getDeclaredMethod("updateProxy", Class.forName("android.net.ProxyProperties"));

			updateProxyInstance.invoke(sJavaBridge, ppcont.newInstance(host, port, null));
			AuthProxy.clientLogger.logError("Setting web view proxy with 4.1 - 4.3 API successful!");
		} catch (ClassNotFoundException e) {
			AuthProxy.clientLogger.logError("Exception occurred while setting web view proxy: " +
					e.getLocalizedMessage());
			SMPBasePlugin.logStackTrace(AuthProxy.clientLogger, e);
		} catch (NoSuchMethodException e) {
			AuthProxy.clientLogger.logError("Exception occurred while setting web view proxy: " +
					e.getLocalizedMessage());
			SMPBasePlugin.logStackTrace(AuthProxy.clientLogger, e);
		} catch (IllegalAccessException e) {
			AuthProxy.clientLogger.logError("Exception occurred while setting web view proxy: " +
					e.getLocalizedMessage());
			SMPBasePlugin.logStackTrace(AuthProxy.clientLogger, e);
		} catch (IllegalArgumentException e) {
			AuthProxy.clientLogger.logError("Exception occurred while setting web view proxy: " +
					e.getLocalizedMessage());
			SMPBasePlugin.logStackTrace(AuthProxy.clientLogger, e);
		} catch (InvocationTargetException e) {
			AuthProxy.clientLogger.logError("Exception occurred while setting web view proxy: " +
					e.getLocalizedMessage());
			SMPBasePlugin.logStackTrace(AuthProxy.clientLogger, e);
		} catch (NoSuchFieldException e) {
			AuthProxy.clientLogger.logError("Exception occurred while setting web view proxy: " +
					e.getLocalizedMessage());
			SMPBasePlugin.logStackTrace(AuthProxy.clientLogger, e);
		} catch (InstantiationException e) {
			AuthProxy.clientLogger.logError("Exception occurred while setting web view proxy: " +
					e.getLocalizedMessage());
			SMPBasePlugin.logStackTrace(AuthProxy.clientLogger, e);
		}
	}

	/**
	 * Restores the proxy system properties, then on 4.0 reaches the bridge without WebViewClassic:
	 * mWebViewCore is read straight from android.webkit.WebView on the given view, followed by
	 * mBrowserFrame and sJavaBridge.
	 */
	private static void unsetICSWebViewProxy(CordovaWebView cordovaWebView) {
		AuthProxy.clientLogger.logDebug("unset ICS WebView Proxy");
		AuthProxy.clientLogger.logDebug("current http.proxyHost: " + System.getProperty("http.proxyHost"));
		AuthProxy.clientLogger.logDebug("current http.proxyPort: " + System.getProperty("http.proxyPort"));
		AuthProxy.clientLogger.logDebug("current https.proxyHost: " + System.getProperty("https.proxyHost"));
		AuthProxy.clientLogger.logDebug("current https.proxyPort: " + System.getProperty("https.proxyPort"));

		if(originalHttpProxyHost != null) {
			System.setProperty("http.proxyHost", originalHttpProxyHost);
		} else {
			System.clearProperty("http.proxyHost");
		}
		if(originalHttpProxyPort != null) {
			System.setProperty("http.proxyPort", originalHttpProxyPort);
		} else {
			System.clearProperty("http.proxyPort");
		}

		if(originalHttpsProxyHost != null) {
			System.setProperty("https.proxyHost", originalHttpsProxyHost);
		} else {
			System.clearProperty("https.proxyHost");
		}
		if(originalHttpsProxyPort != null) {
			System.setProperty("https.proxyPort", originalHttpsProxyPort);
		} else {
			System.clearProperty("https.proxyPort");
		}

		try {
			Class<?> jwcjb = Class.forName("android.webkit.JWebCoreJavaBridge");
			Method updateProxyInstance = jwcjb.getDeclaredMethod("updateProxy", Class.forName("android.net.ProxyProperties"));

			Class<?> wv = Class.forName("android.webkit.WebView");
			Field mWebViewCoreField = wv.getDeclaredField("mWebViewCore");
			// Field.get needs cordovaWebView to be a WebView instance; otherwise the
			// IllegalArgumentException is logged.
			Object mWebViewCoreFieldInstance = getFieldValueSafely(mWebViewCoreField, cordovaWebView);

			Class<?> wvc = Class.forName("android.webkit.WebViewCore");
			Field mBrowserFrameField = wvc.getDeclaredField("mBrowserFrame");
			Object mBrowserFrame = getFieldValueSafely(mBrowserFrameField, mWebViewCoreFieldInstance);		

			Class<?> bf = Class.forName("android.webkit.BrowserFrame");
			Field sJavaBridgeField = bf.getDeclaredField("sJavaBridge");
			Object sJavaBridge = getFieldValueSafely(sJavaBridgeField, mBrowserFrame);

			Class<?> ppclass = Class.forName("android.net.ProxyProperties");
			Constructor<?> ppcont = ppclass.getConstructor(new Class[]{String.class, int.class, String.class});

			// Same fallback as the Jelly Bean restore: 8080 when no port was saved.
			int port = 8080;
			if(originalHttpProxyPort != null) {
				port = Integer.valueOf(originalHttpProxyPort);
			} else if(originalHttpProxyHost != null) {
				AuthProxy.clientLogger.logWarning("Original proxy host is not null when original proxy port is null.");
			}

			updateProxyInstance.invoke(sJavaBridge, ppcont.newInstance(originalHttpProxyHost, port, null));
			AuthProxy.clientLogger.logDebug("Setting web view proxy with 4.0 API successful!");
		} catch (ClassNotFoundException e) {
			AuthProxy.clientLogger.logError("failed to set web view proxy: " +
					e.getLocalizedMessage());
			SMPBasePlugin.logStackTrace(AuthProxy.clientLogger, e);
		} catch (NoSuchMethodException e) {
			AuthProxy.clientLogger.logError("failed to set web view proxy: " +
					e.getLocalizedMessage());
			SMPBasePlugin.logStackTrace(AuthProxy.clientLogger, e);
		} catch (NoSuchFieldException e) {
			AuthProxy.clientLogger.logError("failed to set web view proxy: " +
					e.getLocalizedMessage());
			SMPBasePlugin.logStackTrace(AuthProxy.clientLogger, e);
		} catch (IllegalArgumentException e) {
			AuthProxy.clientLogger.logError("failed to set web view proxy: " +
					e.getLocalizedMessage());
			SMPBasePlugin.logStackTrace(AuthProxy.clientLogger, e);
		} catch (IllegalAccessException e) {
			AuthProxy.clientLogger.logError("failed to set web view proxy: " +
					e.getLocalizedMessage());
			SMPBasePlugin.logStackTrace(AuthProxy.clientLogger, e);
		} catch (InvocationTargetException e) {
			AuthProxy.clientLogger.logError("failed to set web view proxy: " +
					e.getLocalizedMessage());
			SMPBasePlugin.logStackTrace(AuthProxy.clientLogger, e);
		} catch (InstantiationException e) {
			AuthProxy.clientLogger.logError("failed to set web view proxy: " +
					e.getLocalizedMessage());
			SMPBasePlugin.logStackTrace(AuthProxy.clientLogger, e);
		}
	}

	/**
	 * Uses the same capture rules as the other set methods, then switches the 4.0 web view at once
	 * through notifyProxyChangeICS; setWebViewProxy calls it directly rather than from a
	 * page-gated task.
	 */
	private static void setICSWebViewProxy(CordovaWebView cordovaWebView,
			String host, int port) {
		AuthProxy.clientLogger.logDebug("set ICS WebView Proxy to: " + host + ":" + port);
		AuthProxy.clientLogger.logDebug("current http.proxyHost: " + System.getProperty("http.proxyHost"));
		AuthProxy.clientLogger.logDebug("current http.proxyPort: " + System.getProperty("http.proxyPort"));
		AuthProxy.clientLogger.logDebug("current http.nonProxyHosts: " + System.getProperty("http.nonProxyHosts"));
		httpNonProxyHosts = System.getProperty("http.nonProxyHosts");
		AuthProxy.clientLogger.logDebug("current https.proxyHost: " + System.getProperty("https.proxyHost"));
		AuthProxy.clientLogger.logDebug("current https.proxyPort: " + System.getProperty("https.proxyPort"));
		AuthProxy.clientLogger.logDebug("current https.nonProxyHosts: " + System.getProperty("https.nonProxyHosts"));
		httpsNonProxyHosts = System.getProperty("https.nonProxyHosts");

		if(originalHttpProxyHost == null) {
			String currentHttpProxyHost = System.getProperty("http.proxyHost");
			String currentHttpProxyPort = System.getProperty("http.proxyPort");

			if(currentHttpProxyHost == null || !currentHttpProxyHost.equalsIgnoreCase(host) ||
					currentHttpProxyPort == null || !currentHttpProxyPort.equalsIgnoreCase(port + "")) {
				originalHttpProxyHost = System.setProperty("http.proxyHost", host);
				originalHttpProxyPort = System.setProperty("http.proxyPort", port + "");

				if(originalHttpProxyHost == null && originalHttpProxyPort == null) {
					originalHttpProxy = Proxy.NO_PROXY;
				} else {
					SocketAddress socketAddress = new InetSocketAddress(originalHttpProxyHost, Integer.parseInt(originalHttpProxyPort));
					originalHttpProxy = new Proxy(Proxy.Type.HTTP, socketAddress);
				}
			}

			//do the https
			String currentHttpsProxyHost = System.getProperty("https.proxyHost");
			String currentHttpsProxyPort = System.getProperty("https.proxyPort");

			if(currentHttpsProxyHost == null ||
					!currentHttpsProxyHost.equalsIgnoreCase(host) || 
					currentHttpsProxyPort == null ||
					!currentHttpsProxyPort.equalsIgnoreCase(port + "")) {
				originalHttpsProxyHost = System.setProperty("https.proxyHost", host);
				originalHttpsProxyPort = System.setProperty("https.proxyPort", port + "");

				if(originalHttpsProxyHost == null && originalHttpsProxyPort == null) {
					originalHttpsProxy = Proxy.NO_PROXY;
				} else {
					SocketAddress socketAddress = new InetSocketAddress(originalHttpsProxyHost, Integer.parseInt(originalHttpsProxyPort));
					originalHttpsProxy = new Proxy(Proxy.Type.HTTP, socketAddress);
				}
			}
		}

		AuthProxy.clientLogger.logDebug("Setting web view proxy with 4.0 API.");
		notifyProxyChangeICS(cordovaWebView, host, port);
	}

	/**
	 * 4.0 counterpart of notifyProxyChangeJB: mWebViewCore is read from the WebView class itself,
	 * then mBrowserFrame and sJavaBridge lead to updateProxy with the given host and port.
	 */
	private static void notifyProxyChangeICS(CordovaWebView cordovaWebView, String host, int port) {
		try{
			Class<?> jwcjb = Class.forName("android.webkit.JWebCoreJavaBridge");
			Method updateProxyInstance = jwcjb.getDeclaredMethod("updateProxy", Class.forName("android.net.ProxyProperties"));

			Class<?> wv = Class.forName("android.webkit.WebView");
			Field mWebViewCoreField = wv.getDeclaredField("mWebViewCore");
			Object mWebViewCoreFieldInstance = getFieldValueSafely(mWebViewCoreField, cordovaWebView);	

			Class<?> wvc = Class.forName("android.webkit.WebViewCore");
			Field mBrowserFrameField = wvc.getDeclaredField("mBrowserFrame");
			Object mBrowserFrame = getFieldValueSafely(mBrowserFrameField, mWebViewCoreFieldInstance);		

			Class<?> bf = Class.forName("android.webkit.BrowserFrame");
			Field sJavaBridgeField = bf.getDeclaredField("sJavaBridge");
			Object sJavaBridge = getFieldValueSafely(sJavaBridgeField, mBrowserFrame);
			Class<?> ppclass = Class.forName("android.net.ProxyProperties");
			Constructor<?> ppcont = ppclass.getConstructor(new Class[]{String.class, int.class, String.class});

			updateProxyInstance.invoke(sJavaBridge, ppcont.newInstance(host, port, null));
			AuthProxy.clientLogger.logDebug("Setting web view proxy with 4.0 API successful!");
		} catch (ClassNotFoundException e) {
			AuthProxy.clientLogger.logError("failed to set web view proxy: " +
					e.getLocalizedMessage());
			SMPBasePlugin.logStackTrace(AuthProxy.clientLogger, e);
		} catch (NoSuchMethodException e) {
			AuthProxy.clientLogger.logError("failed to set web view proxy: " +
					e.getLocalizedMessage());
			SMPBasePlugin.logStackTrace(AuthProxy.clientLogger, e);
		} catch (NoSuchFieldException e) {
			AuthProxy.clientLogger.logError("failed to set web view proxy: " +
					e.getLocalizedMessage());
			SMPBasePlugin.logStackTrace(AuthProxy.clientLogger, e);
		} catch (IllegalArgumentException e) {
			AuthProxy.clientLogger.logError("failed to set web view proxy: " +
					e.getLocalizedMessage());
			SMPBasePlugin.logStackTrace(AuthProxy.clientLogger, e);
		} catch (IllegalAccessException e) {
			AuthProxy.clientLogger.logError("failed to set web view proxy: " +
					e.getLocalizedMessage());
			SMPBasePlugin.logStackTrace(AuthProxy.clientLogger, e);
		} catch (InvocationTargetException e) {
			AuthProxy.clientLogger.logError("failed to set web view proxy: " +
					e.getLocalizedMessage());
			SMPBasePlugin.logStackTrace(AuthProxy.clientLogger, e);
		} catch (InstantiationException e) {
			AuthProxy.clientLogger.logError("failed to set web view proxy: " +
					e.getLocalizedMessage());
			SMPBasePlugin.logStackTrace(AuthProxy.clientLogger, e);
		}
	}

	/**
	 * Overload for a plain WebView, used by onIABLoading; the walk is the same.
	 */
	private static void notifyProxyChangeICS(WebView webview, String host, int port) {
		try{
			Class<?> jwcjb = Class.forName("android.webkit.JWebCoreJavaBridge");
			Method updateProxyInstance = jwcjb.getDeclaredMethod("updateProxy", Class.forName("android.net.ProxyProperties"));

			Class<?> wv = Class.forName("android.webkit.WebView");
			Field mWebViewCoreField = wv.getDeclaredField("mWebViewCore");
			Object mWebViewCoreFieldInstance = getFieldValueSafely(mWebViewCoreField, webview);	

			Class<?> wvc = Class.forName("android.webkit.WebViewCore");
			Field mBrowserFrameField = wvc.getDeclaredField("mBrowserFrame");
			Object mBrowserFrame = getFieldValueSafely(mBrowserFrameField, mWebViewCoreFieldInstance);		

			Class<?> bf = Class.forName("android.webkit.BrowserFrame");
			Field sJavaBridgeField = bf.getDeclaredField("sJavaBridge");
			Object sJavaBridge = getFieldValueSafely(sJavaBridgeField, mBrowserFrame);
			Class<?> ppclass = Class.forName("android.net.ProxyProperties");
			Constructor<?> ppcont = ppclass.getConstructor(new Class[]{String.class, int.class, String.class});

			updateProxyInstance.invoke(sJavaBridge, ppcont.newInstance(host, port, null));
			AuthProxy.clientLogger.logDebug("Setting web view proxy with 4.0 API successful!");
		} catch (ClassNotFoundException e) {
			AuthProxy.clientLogger.logError("failed to set web view proxy: " +
					e.getLocalizedMessage());
			SMPBasePlugin.logStackTrace(AuthProxy.clientLogger, e);
		} catch (NoSuchMethodException e) {
			AuthProxy.clientLogger.logError("failed to set web view proxy: " +
					e.getLocalizedMessage());
			SMPBasePlugin.logStackTrace(AuthProxy.clientLogger, e);
		} catch (NoSuchFieldException e) {
			AuthProxy.clientLogger.logError("failed to set web view proxy: " +
					e.getLocalizedMessage());
			SMPBasePlugin.logStackTrace(AuthProxy.clientLogger, e);
		} catch (IllegalArgumentException e) {
			AuthProxy.clientLogger.logError("failed to set web view proxy: " +
					e.getLocalizedMessage());
			SMPBasePlugin.logStackTrace(AuthProxy.clientLogger, e);
		} catch (IllegalAccessException e) {
			AuthProxy.clientLogger.logError("failed to set web view proxy: " +
					e.getLocalizedMessage());
			SMPBasePlugin.logStackTrace(AuthProxy.clientLogger, e);
		} catch (InvocationTargetException e) {
			AuthProxy.clientLogger.logError("failed to set web view proxy: " +
					e.getLocalizedMessage());
			SMPBasePlugin.logStackTrace(AuthProxy.clientLogger, e);
		} catch (InstantiationException e) {
			AuthProxy.clientLogger.logError("failed to set web view proxy: " +
					e.getLocalizedMessage());
			SMPBasePlugin.logStackTrace(AuthProxy.clientLogger, e);
		}
	}



	/**
	 * Reads a field that may be private by lifting the access check for a single get, then puts
	 * back the previous accessibility flag.
	 */
	private static Object getFieldValueSafely(Field field, Object classInstance) throws IllegalArgumentException, IllegalAccessException {
		boolean oldAccessibleValue = field.isAccessible();
		field.setAccessible(true);
		Object result = field.get(classInstance);
		field.setAccessible(oldAccessibleValue);
		return result;
	}

	/**
	 * After setup this is the bound loopback port; before setup it is the field's initial value.
	 */
	static int getInterceptorProxyPort() {
		return interceptorProxyPort;
	}
}
