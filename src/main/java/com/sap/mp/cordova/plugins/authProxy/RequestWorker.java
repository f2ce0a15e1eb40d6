/*
 * Forwards HTTP requests intercepted from the web view through the authenticating HTTPS client,
 * and turns each reply into an HTTP response with a chunked body for the local socket. processData
 * parses and sends the request on the calling thread through makeRequestWithAuthProxy, then queues
 * the finished bytes paired with their socket. run takes queued events in FIFO order and hands
 * each to RequestRedirector.send. The steps share static state: the queue, the error-page flag
 * with its 404 skip patterns, and the host set from AuthProxy.getHttpsConversionUrls, which lets
 * an https URL rewritten to http in a reply be sent as https again on the next request. Every
 * failure is answered with a synthetic response, and an error message may also be posted to the
 * web view.
 */
package com.sap.mp.cordova.plugins.authProxy;

import android.net.Uri;
import android.webkit.CookieManager;

import com.sap.mp.cordova.plugins.core.SMPBasePlugin;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestWorker implements Runnable
{
    /**
     * A raw list that serves as the monitor between processData, which produces events, and run,
     * which consumes them. Every access holds its lock. It is static, so all RequestWorker
     * instances share one queue.
     */
    private static List queue = new LinkedList();
    /**
     * Static and shared by all workers. When true, failures post an error message to the web view.
     * It is cleared by the first successful response whose status is outside 300–399, so it lasts
     * only through a redirect chain.
     */
    static boolean _showErrorPageOnFailure = false;
    /** URLs whose 404 shows no error page (for example uploads that the proxy settings route through here). */
    private static final List<Pattern> _noErrorPageOn404 = new CopyOnWriteArrayList<Pattern>();

    /** A 404 for a URL in which the pattern is found posts no error page. */
    public static void skipErrorPageOn404For(Pattern urlPattern) {
        // The copy-on-write list lets patterns be added while showsErrorPageOn404 iterates over
        // them on another thread.
        _noErrorPageOn404.add(urlPattern);
    }

    private static boolean showsErrorPageOn404(String url) {
        for (Pattern pattern : _noErrorPageOn404) {
            if (pattern.matcher(url).find()) {
                return false;
            }
        }
        return _showErrorPageOnFailure;
    }

    public void processData(SocketChannel socket, byte[] data, int count)
    {
        // The forwarded request runs to completion on the calling thread, so only finished
        // response bytes are queued.
        byte[] response = makeRequestWithAuthProxy(data);
        // Adding and notifying under the same lock that run waits on keeps the wakeup from being
        // lost.
        synchronized (queue) {
            queue.add(new RequestDataEvent(socket, response));
            queue.notifyAll();
        }
    }

    public void run()
    {
        while (true)
        {
            RequestDataEvent dataEvent;
            synchronized (queue) {
                // The while loop rechecks the queue after a spurious wakeup. An interrupt is only
                // logged and sends the thread back to waiting; it never ends the loop.
                while (queue.isEmpty())
                {
                    try {
                        queue.wait();
                    } catch (InterruptedException e) {
                        AuthProxy.clientLogger.logError("InterrupedException while waiting for something to be added to the queue: "+e.getLocalizedMessage());
                        AuthProxy.logStackTrace(AuthProxy.clientLogger,e);
                    }
                }
                dataEvent = (RequestDataEvent)queue.remove(0);
            }

            // Sending happens outside the lock, so processData can keep queuing while a slow
            // socket write is in progress.
            RequestRedirector.send(dataEvent.socket, dataEvent.data);
        }
    }

    /**
     * Rebuilds the raw request as a RequestInfo, sends it and returns a complete response whose
     * body is one chunk. Every failure path returns bytes from errorSendingRequest instead of
     * throwing.
     */
    private byte[] makeRequestWithAuthProxy(byte[] requestBytes)
    {
        AuthProxy.clientLogger.logDebug("Redirecting intercepted request through AuthProxy.");

        Scanner scanner = null;
        byte[] endOfHeaders = "\r\n\r\n".getBytes(Charset.defaultCharset());
        // Only an index above 0 counts as found. A request that starts with CRLFCRLF, or that
        // lacks it, is scanned whole and treated as having no body.
        int endOfHeadersIndex = firstIndexOf(requestBytes, endOfHeaders);
        boolean hasRequestBody = false;
        if (endOfHeadersIndex > 0)
        {
            // A body exists only if bytes remain past the blank line. Example: 120 header bytes in
            // a 150-byte request leave 30 body bytes. The scanner sees only the header block, so
            // body bytes are never split into lines.
            hasRequestBody = (requestBytes.length > (endOfHeadersIndex + endOfHeaders.length));
            scanner = new Scanner(new ByteArrayInputStream(Arrays.copyOfRange(requestBytes, 0, endOfHeadersIndex+endOfHeaders.length)), Charset.defaultCharset().name());
        }
        else
        {
            scanner = new Scanner(new ByteArrayInputStream(requestBytes), Charset.defaultCharset().name());
        }
        LinkedList<String> headerLines = new LinkedList<String>();
        // Lines are split on CRLF only, so a bare LF stays inside its line.
        Pattern delimiter = Pattern.compile("\\r\\n");
        scanner.useDelimiter(delimiter);
        while(scanner.hasNext()) {
            headerLines.add(scanner.next());
        }

        RequestInfo request = new RequestInfo();

        if (headerLines.size() < 1)
        {
            // no request at all?
            AuthProxy.clientLogger.logError("Error sending redirected request - no request to send!");
            return errorSendingRequest(0, "Empty request");
        }

        JSONObject headers = new JSONObject();

        Iterator<String> headerIterator = headerLines.iterator();
        String firstLine = headerIterator.next();
        // The request line must split on spaces into method, target and protocol. Fewer than three
        // parts is answered with status 0.
        String[] elements = firstLine.split(" ");
        if (elements.length < 3)
        {
            AuthProxy.clientLogger.logError("Method and/or url missing from line of redirected request: " + firstLine);
            return errorSendingRequest(0, "Invalid request");
        }

        String method = elements[0];
        // "get" is sent as "GET".
        method = method.toUpperCase(Locale.getDefault());
        request.setMethod(method);

        // The original URL may be carried in a query parameter of the redirected request.
        Uri uri = null;
        String url = elements[1];

        uri = Uri.parse(url);
        String queryString = uri.getQuery();
        String queryParam = null;
        if (queryString != null)
        {
            // When present, this query parameter replaces the request-line target entirely.
            if (uri.getQueryParameterNames().contains("smpKapselActualUriThatHasBeenRedirected"))
                queryParam = uri.getQueryParameter("smpKapselActualUriThatHasBeenRedirected");
        }

        if (queryParam!=null)
        {
            AuthProxy.clientLogger.logDebug("Got original URI from query parameter: " + queryParam);
            url = queryParam;
        }


        // A host in the shared set had https rewritten to http in an earlier reply, so a plain
        // http request to it is upgraded back to https.
        uri = Uri.parse(url);
        boolean changedPort = false;
        if (uri.getScheme() != null && uri.getHost() != null &&
        		AuthProxy.getHttpsConversionUrls().contains(uri.getHost().toLowerCase(Locale.getDefault()))
                && uri.getScheme().equalsIgnoreCase("HTTP")) {
            url = uri.buildUpon().scheme("https").build().toString();
            if (uri.getPort() == 80)
            {
                int portIndex = url.indexOf(":80");
                url = url.substring(0, portIndex) + ":443" + url.substring(portIndex + 3);
                changedPort = true;
            }
            AuthProxy.clientLogger.logDebug("url after https conversion: " + url);
        }
        request.setUrl(url);

        // The client's protocol token is reused in the response status line.
        String protocol = elements[2];

        byte[] requestBodyBytes;
        // Stays 0 when there is no Content-Length header, so a body is then copied as zero bytes.
        int contentLength = 0;


        String nextInputLine;
        String headerName;
        String headerValue;
        while(headerIterator.hasNext()) {
            nextInputLine = headerIterator.next();

            if (nextInputLine==null || nextInputLine.isEmpty())
                break; // blank line - end of headers

            // Only lines with a colon after at least one character are headers. The value is
            // everything after the first colon, so "Host: h:8080" keeps "h:8080".
            if (nextInputLine.indexOf(":") > 0)
            {
                headerName = nextInputLine.substring(0,nextInputLine.indexOf(":"));
                headerValue = nextInputLine.substring(nextInputLine.indexOf(":")+1);
                headerValue = headerValue.trim();

                // Override the Host header so it matches the target url
                if (headerName.equalsIgnoreCase("host")) {
                	// After the port change the URL already holds 443, so the Host header becomes
                	// host:443.
                	if (changedPort) {
                		// if the url was changed due to http -> https conversion, set the correct port in the host header as well.

                		 uri = Uri.parse(url);
                		 int port = uri.getPort();

                		 if (changedPort && port == 80) {
                			 port = 443;
                		 }

                		 headerValue = uri.getHost() + ":" + port;
                	}

                    if (headerValue.equals("127.0.0.1:"+RequestRedirector.getInterceptorProxyPort())) {
                        uri = Uri.parse(url);
                        int port = uri.getPort();

                        // take care of port equals -1.
                        if (port ==-1) {
                            if (uri.getScheme().equalsIgnoreCase("https")) {
                                port = 443;
                            }
                            else if (uri.getScheme().equalsIgnoreCase("http")) {
                                port = 80;
                            }
                        }

                        headerValue = uri.getHost() + ":" + port;
                    }
                }

                // Content-Length is kept out of the forwarded headers and only used to cut the
                // body. An unparsable value becomes -1, which rejects any request that has a body.
                if (headerName.equalsIgnoreCase("Content-Length"))
                {
                    try {
                        contentLength = Integer.parseInt(headerValue);
                    } catch (NumberFormatException e) {
                        contentLength = -1;
                    }
                }
                else
                {
                    try {
                        // put replaces an earlier value, so when a header name repeats with the
                        // same case, only its last line is sent.
                        headers.put(headerName, headerValue);
                    } catch (JSONException e) {
                        AuthProxy.clientLogger.logError("JSONException while getting headers from redirected request: "+e.getLocalizedMessage());
                        AuthProxy.logStackTrace(AuthProxy.clientLogger,e);
                    }
                }
            }
            else
            {
                AuthProxy.clientLogger.logError("line in redirected response is not in recognized format: "+nextInputLine);

            }
        }

        if (hasRequestBody)
        {
            int availableBodyLength = requestBytes.length - (endOfHeadersIndex + endOfHeaders.length);
            // A length larger than the bytes received is answered with status 0 rather than
            // sending a short body.
            if (contentLength < 0 || contentLength > availableBodyLength)
            {
                AuthProxy.clientLogger.logError("Content-Length of redirected request does not match its body: " + contentLength);
                return errorSendingRequest(0, "Invalid request");
            }
            requestBodyBytes = new byte[contentLength];
            // The body is taken from the end of the buffer. With 30 bytes after the blank line and
            // Content-Length 20, the last 20 bytes are sent and the first 10 are dropped.
            System.arraycopy(requestBytes, (requestBytes.length-contentLength), requestBodyBytes, 0, contentLength);

            request.setRequestBodyBytes(requestBodyBytes);
        }

        // pick up the webview cookies for the target url
        String webViewCookieString = null;

		String finalUrl = url;
		try
		{
			// CookieManager is read on the Cordova thread pool, waiting at most 250 ms. On
			// interrupt, failure or timeout, the request goes out without web view cookies.
			webViewCookieString = AuthProxy.getCordovaInterface().getThreadPool().submit(new Callable<String>() {
	            @Override
	            public String call() {
	            	CookieManager.getInstance().removeExpiredCookie();

	                return CookieManager.getInstance().getCookie(finalUrl);
	            }
	        }).get(250, TimeUnit.MILLISECONDS);
		}
		catch (InterruptedException e)
		{
			AuthProxy.clientLogger.logError("InterruptedException while getting webkit cookie: "+e.getLocalizedMessage());
			SMPBasePlugin.logStackTrace(AuthProxy.clientLogger, e);

		}
		catch (ExecutionException e)
		{
			AuthProxy.clientLogger.logError("ExecutionException while getting webkit cookie: "+e.getLocalizedMessage());
			SMPBasePlugin.logStackTrace(AuthProxy.clientLogger, e);
		}
		catch (TimeoutException e)
		{
			AuthProxy.clientLogger.logError("TimeoutException while getting webkit cookie: "+e.getLocalizedMessage());
			SMPBasePlugin.logStackTrace(AuthProxy.clientLogger, e);
		}

        if (webViewCookieString != null && ! webViewCookieString.isEmpty())
        {
        	try
        	{
                // Overwrites a header stored under exactly "Cookie" from the intercepted request.
                headers.put("Cookie", webViewCookieString);
        	}
        	catch (JSONException e)
        	{
                AuthProxy.clientLogger.logError("JSONException while putting webview cookie string into intercepted request.");
        	}
        }

        request.setHeaders(headers);
        // Redirects are not followed here. A 3xx reaches the web view with its Location rewritten
        // below, so the next hop comes back through the proxy.
        request.setHandleChallenges(true); // allow supported handshakes
        request.setFollowRedirects(false);

        InputStream responseStream = null;
        try {
            RequestResponse response = HttpsConnection.getResponse(request);
            AuthProxy.clientLogger.logDebug("status code of redirected request: "+response.getStatus());

            // The error page is posted, but the 404 response is still built and returned below.
            if(response.getStatus()==404 && showsErrorPageOn404(request.getUrl())){
                postReceivedErrorMessage(-14,"File not found.",request.getUrl(),"Err_Type_FileNotFound");
            }

            JSONObject responseHeaders = response.getResponseHeaders();
            responseStream = response.getInputStream();
            // Returns an empty array for a missing stream and null when reading fails. Null is
            // turned into status 0 once the headers are built.
            byte[] responseStreamBytes = readAllBytes(responseStream);

            boolean hasContentLength = false;
            boolean hasTransferEncoding = false;
            String contentLengthName = null;
            Iterator<String> headerNames = responseHeaders.keys();

			String contentEncoding = null; // a gzip encoded html body is unzipped before url conversion

            // This first pass only records which framing headers exist and the content encoding,
            // because the body may be rewritten before any header is written.
            while (headerNames.hasNext())
            {
                headerName = headerNames.next();
                if (headerName.equalsIgnoreCase("content-length"))
                {
                    hasContentLength = true;
                    contentLengthName = headerName;
                }
                if (headerName.equalsIgnoreCase("transfer-encoding"))
                {
                    hasTransferEncoding = true;
                }
				if (headerName.equalsIgnoreCase("content-encoding"))
				{
                    contentEncoding = responseHeaders.optString(headerName);
				}

            }

            // The body is always written as a single chunk, so chunked framing is declared unless
            // the server already sent Transfer-Encoding. Any Content-Length is dropped.
            if (! hasTransferEncoding)
            {
                responseHeaders.put("Transfer-Encoding","chunked");
            }
            if (hasContentLength)
                responseHeaders.remove(contentLengthName); // with transfer-encoding chunked length is not needed


            // The leading space separates code and reason, as in "HTTP/1.1 302 Found".
            String message = " " + response.getMessage();

			StringBuilder responseBuilder = new StringBuilder();
			responseBuilder.append(protocol + " " + response.getStatus() + message + "\r\n");

			headerNames = responseHeaders.keys();

			// Set once an html body has been decoded and re-encoded as plain text. The held-back
			// Content-Encoding header is then left out.
			boolean removedGzipEncoding = false;

			String contentEncodingHeader = null; // kept aside to insert lastly
			while(headerNames.hasNext()) {
				headerName = headerNames.next();
				headerValue = responseHeaders.getString(headerName);

                // "text/html; charset=UTF-8" is sent as "text/html".
                if (AuthProxy.isUsingMimeTypeWorkaround() && headerName.equalsIgnoreCase("content-type") && headerValue.toLowerCase(Locale.getDefault()).startsWith("text/html")) {
                    // with the mime type workaround, drop the parameters from the content type
                    int semiColonIndex = headerValue.indexOf(";");
                    if (semiColonIndex >= 0) {
                        headerValue = headerValue.substring(0,semiColonIndex);
                    }
                }


				// rewrite the Location header of redirects if needed.
				if (headerName.equalsIgnoreCase("location"))
				{
					// in case of 3xx, the location header is used for redirection.
					if ( response.getStatus() >= 300 && response.getStatus() <400 ) {
						Uri uriRedirectLocation = Uri.parse(headerValue);
						if (uriRedirectLocation.getScheme() != null && uriRedirectLocation.getScheme().equalsIgnoreCase("https") && uriRedirectLocation.getHost() != null) {
							// remember the host and point the location to http
							if (!AuthProxy.getHttpsConversionUrls().contains(uriRedirectLocation.getHost().toLowerCase(Locale.getDefault())) ||
									!uriRedirectLocation.getScheme().equalsIgnoreCase("HTTP")) {
								AuthProxy.getHttpsConversionUrls().add(uriRedirectLocation.getHost().toLowerCase(Locale.getDefault()));
							}
							headerValue = uriRedirectLocation.buildUpon().scheme("http").build().toString();
						}
					}
				}
				// urls in html responses are rewritten so that they are called via the local proxy server.
				// A body that could not be read is left to the check after the headers.
				else if ( responseStreamBytes != null && headerName.equalsIgnoreCase("content-type")  &&
						headerValue.toLowerCase(Locale.getDefault()).contains("text/html")){
					//Response is of type html then it can possibly include "https" urls
					//look for "https" and replace them with "http" urls
					try{

						// we need the string from response stream anyways - unzip it if needed.
						String responseString = new String(responseStreamBytes, Charset.defaultCharset());
						// Only gzip is inflated. A body with any other encoding is decoded with
						// the default charset as it arrived.
						if (contentEncoding !=null ) {
							if (contentEncoding.equalsIgnoreCase("gzip")) {
								GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(responseStreamBytes));
								byte[] unzipped = readAllBytes(gzip);
								// null when the read fails: the catch below then sends the body as it came, still zipped
								if (unzipped == null) {
									throw new IOException("Unable to unzip the html body");
								}
								responseString = new String(unzipped, Charset.defaultCharset());
							}
						}

						Pattern pattern = Pattern.compile(".*?[[src|href|action|url]=[\\\"|']?](https://[^\\\"|'|/]*)[\\\"|'|/]");
						String modifiedString = responseString;

						Matcher m = pattern.matcher(modifiedString);
						int findIndex = 0;
						// Each hit rebuilds the string and creates a fresh matcher. The search
						// restarts at the former end of the group, so text already handled is not
						// scanned again.
						while (m.find(findIndex)) {
							modifiedString = modifiedString.substring(0, m.start(1)) + convertUrlFromResponse(m.group(1)) + modifiedString.substring(m.end(1));
							findIndex = m.end(1);
							m = pattern.matcher(modifiedString);
						}

						// Set even when the body was never zipped. An IOException, including a
						// failed unzip, skips this, so the original bytes and their
						// Content-Encoding are sent instead.
						removedGzipEncoding = true;
						responseString = modifiedString;
                        responseStreamBytes = responseString.getBytes(Charset.defaultCharset());

					} catch (IOException e) {
					    AuthProxy.clientLogger.logError("IOException while checking html body for https urls: "+e.getLocalizedMessage());
                        AuthProxy.logStackTrace(AuthProxy.clientLogger,e);
                    }
				}

				// Content-Encoding is held back and appended after all other headers.
				if (headerName.equalsIgnoreCase("content-encoding")) {
					contentEncodingHeader = headerName + ": " + headerValue + "\r\n";
					// insert at end
				}
				else
				{
					responseBuilder.append(headerName + ": " + headerValue + "\r\n");
				}
			}

			if (contentEncodingHeader!=null) {
				if (!removedGzipEncoding) { // if we have not removed the gzip header, add it again just to be consistant with headers.
					responseBuilder.append(contentEncodingHeader);
				}
			}

			// blank line done, start body now
			responseBuilder.append("\r\n");

			// Any successful response with a non-3xx status clears the flag. A 200 or 500 clears
			// it; a 302 keeps it for the redirect's next request.
			if ( _showErrorPageOnFailure && (response.getStatus()<300||response.getStatus()>=400)){
				_showErrorPageOnFailure = false;
			}

            if (null==responseStreamBytes)
            {
                return errorSendingRequest(0, "Error sending request");
            }

           // The chunk size is written in hex: a 300-byte body gives "12c", then the body, CRLF
           // and the zero-length last chunk. An empty body gives "0" plus CRLF and then a single
           // CRLF, which already ends the stream.
           responseBuilder.append(Integer.toHexString(responseStreamBytes.length)+"\r\n");
           byte[] responseBytes = responseBuilder.toString().getBytes(Charset.defaultCharset());

            byte[] responseAndBody = appendBytes(responseBytes, responseStreamBytes);
            // an empty body is itself the last chunk
            return appendBytes(responseAndBody, (responseStreamBytes.length == 0 ? "\r\n" : "\r\n0\r\n\r\n").getBytes(Charset.defaultCharset()));
        }
        catch (AuthProxyException e)
        {
        	AuthProxy.clientLogger.logError("AuthProxyException: "+e.getLocalizedMessage());
			AuthProxy.logStackTrace(AuthProxy.clientLogger, e);

			// The message is chosen by the text of the cause and posted only while the failure
			// flag is set. The socket always receives status -2.
			if (e.getErrorCode() == Consts.ERR_SERVER_CERT_VALIDATION )
			{
				if(e.getCause().toString() != null && _showErrorPageOnFailure) {
					if (e.getCause().toString().contains("java.security.cert.CertPathValidatorException")) {
					    postReceivedErrorMessage(-4,String.format("The CA that signed the URL '%s' is not trusted by your device.",request.getUrl()),request.getUrl(),"Err_Type_ServerCertificateNotTrust");
					} else if (e.getCause().toString().contains("java.io.IOException") && e.getCause().toString().contains("was not verified")) {
					    postReceivedErrorMessage(-4,String.format("The common name used by the server certificate does not match the URL: '%s'",request.getUrl()),request.getUrl(),"Err_Type_ServerCertificateCommonNameDoesNotMatchURL");
					} else {
					    postReceivedErrorMessage(-4,"The server certificate failed validation on client side. Details :%s.",request.getUrl(),"Err_Type_ServerCertificateValidation");
					}
				}
                return errorSendingRequest(-2, "Bad server certificate");
			}
			else if (e.getErrorCode() == Consts.ERR_CLIENT_CERT_VALIDATION)
            {
                if (_showErrorPageOnFailure)
                    postReceivedErrorMessage(-11,String.format("Certificate could not be used for connecting to the server. Details :%s.",e.getLocalizedMessage()),request.getUrl(),"Err_Type_ClientCertificateValidation");
                // A client certificate failure is answered as 403.
                return errorSendingRequest(403, "Bad client certificate");
            }
            else if (e.getErrorCode() == Consts.ERR_FILE_NOT_FOUND )
            {
                if (showsErrorPageOn404(request.getUrl()))
                    postReceivedErrorMessage(-14,"File not found.",request.getUrl(),"Err_Type_FileNotFound");
                // The post respects the 404 skip patterns, and the socket receives a synthetic
                // 404.
                return errorSendingRequest(404, "File not found");
            }
            else if (e.getErrorCode() == Consts.ERR_HTTP_TIMEOUT )
            {
            	if (_showErrorPageOnFailure){
					postReceivedErrorMessage(-8,"Timeout connecting to the server.",request.getUrl(),"Err_Type_TimeOut");
				}
                return errorSendingRequest(0,"Connection Time out");
            }else if(e.getErrorCode() == Consts.ERR_UNKNOWN){
                // Unknown errors post a message classified by the cause's text, then fall through
                // to the generic status 0 reply.
                if(e.getCause().toString() != null && _showErrorPageOnFailure){
                    //Host unreachable
                    if (e.getCause().toString().contains("java.net.ConnectException") && e.getCause().toString().contains("failed to connect")) {
                        postReceivedErrorMessage(-6,String.format("Server is down. Unable to reach the server: URL='%s'",request.getUrl()),request.getUrl(),"Err_Type_ServerIsDown");
                    }else if (e.getCause().toString().contains("java.net.SocketException") && e.getCause().toString().contains("Connection reset by peer")){
                        postReceivedErrorMessage(-8,"Timeout connecting to the server.",request.getUrl(),"Err_Type_TimeOut");
                    }else{
                        postReceivedErrorMessage(-6,String.format("Unable to reach the host: URL='%s'",request.getUrl()),request.getUrl(),"Err_Type_UnableToReachHost");
                    }
                }
            }
        }
        catch (JSONException e)
        {
			AuthProxy.clientLogger.logError("JSONException: "+e.getLocalizedMessage());
			AuthProxy.logStackTrace(AuthProxy.clientLogger, e);
		}
        finally {
            try {
                if (responseStream != null)
                    responseStream.close();
            }
            catch (IOException e) {
    			AuthProxy.clientLogger.logError("Exception while closing response stream: "+e.getLocalizedMessage());
    			AuthProxy.logStackTrace(AuthProxy.clientLogger, e);
            }
        }
        // Reached by unknown or unlisted AuthProxyException codes and by a JSONException.
        return errorSendingRequest(0, "Error sending request");
    }



    /**
     * Packs errorCode, description, url and errorType into one JSON object, logs it and posts it
     * to the web view. A JSONException while filling it is logged, and the partly filled object is
     * still posted.
     */
    private static void postReceivedErrorMessage (int errorCode, String description, String url, String errType){
        final JSONObject data = new JSONObject();
        try {
            data.put("errorCode", errorCode);
            data.put("description", description);
            data.put("url", url);
            data.put("errorType", errType);

            AuthProxy.clientLogger.logError(String.format("AuthoProxyException posts onReceivedError: Error code=%s Description=%s URL=%s ErrorType=%s",data.get("errorCode"),data.get("description"),data.get("url"),data.get("errorType")));
        }catch(JSONException jsone) {
            AuthProxy.logStackTrace(AuthProxy.clientLogger, jsone);
            AuthProxy.clientLogger.logError(jsone.toString());
        }
        // Server (-4) and client (-11) certificate errors use their own message name. A
        // ConcurrentModificationException from postMessage is logged as a warning, and that post
        // is lost.
        try{
            if (errorCode == -4 || errorCode == -11){
                AuthProxy.getWebView().postMessage("smpSslErrorBadServerCertificate", data);
            }else {
                AuthProxy.getWebView().postMessage("onReceivedError", data);
            }
        }catch (ConcurrentModificationException cme){
            AuthProxy.clientLogger.logWarning("ConcurrentModificationException while posting message for unkown error: "+cme.getLocalizedMessage());
        }
    }

    /**
     * Naive byte search that returns the start of the first full match, or -1. The bound keeps i+j
     * in range: searching 4 bytes in 10 tries i from 0 to 6. A source shorter than the pattern
     * yields -1.
     */
    private int firstIndexOf(byte[] arrayToSearch, byte[] arrayToFind)
    {
        for (int i = 0; i < (arrayToSearch.length-(arrayToFind.length-1)); i++)
        {
            for (int j = 0; j < arrayToFind.length; j++)
            {
                if (arrayToSearch[i+j] != arrayToFind[j])
                    break;
                if (j == (arrayToFind.length-1))
                    return i;
            }
        }
        return -1;
    }

    /**
     * The response carries the given code as written (including 0 or -2), chunked framing and an
     * immediate zero-length last chunk, so the client sees an empty body.
     */
    private byte[] errorSendingRequest(int statusCode, String reasonPhrase)
    {
        AuthProxy.clientLogger.logError("Error sending intercepted request: "+reasonPhrase);
        StringBuilder responseBuilder = new StringBuilder();
        responseBuilder.append("HTTP/1.1 "+statusCode+" "+reasonPhrase+"\r\n");
        responseBuilder.append("Transfer-Encoding: chunked\r\n");
        responseBuilder.append("\r\n");
        responseBuilder.append("0\r\n\r\n");
        return responseBuilder.toString().getBytes(Charset.defaultCharset());
    }

    private byte[] appendBytes(byte[] first, byte[] second)
    {
        byte[] both = new byte[first.length+second.length];
        System.arraycopy(first, 0, both, 0, first.length);
        System.arraycopy(second, 0, both, first.length, second.length);
        return both;
    }

    /**
     * Fills 8192-byte buffers, records how many bytes each read returned, then copies them into
     * one array of the exact total. Example: reads of 8192 and 100 bytes, then -1, give three
     * buffers, two sizes and an 8292-byte result.
     */
    static byte[] readAllBytes(InputStream responseStream)
    {
        if (responseStream == null)
            return new byte[0];

        LinkedList<byte[]> byteArrays = new LinkedList<byte[]>();
        LinkedList<Integer> byteArraySizes = new LinkedList<Integer>();
        int index = 0;
        int bufferSize = 8192;
        int totalBytesRead = 0;
        int bytesRead;
        byteArrays.add(new byte[bufferSize]);

        try {
            bytesRead = responseStream.read(byteArrays.get(index));
            while (bytesRead != -1)
            {
                byteArraySizes.add(bytesRead);
                index++;
                totalBytesRead += bytesRead;
                byteArrays.add(new byte[bufferSize]); // setup next buffer
                bytesRead = responseStream.read(byteArrays.get(index));
            }
            byte[] allBytes = new byte[totalBytesRead];
            int currentPosition = 0;
            for (int i = 0; i < byteArrays.size()-1; i++) //ignore the last bytearray because it will not have been filled with anything
            {
                System.arraycopy(byteArrays.get(i), 0, allBytes, currentPosition, byteArraySizes.get(i));
                currentPosition += byteArraySizes.get(i);
            }
            return allBytes;
        }
        catch (IOException e)
        {
			AuthProxy.clientLogger.logError("IOException while reading redirected response bytes: "+e.getLocalizedMessage());
			AuthProxy.logStackTrace(AuthProxy.clientLogger, e);
        }
        // Null marks a read failure, which callers tell apart from the empty array returned for a
        // missing stream. The stream is not closed here.
        return null;
    }


    // if a body contains a url that starts with https, this method converts it to http.
    private String convertUrlFromResponse(String urlString) {
        try {
            URL url = new URL(urlString);
            if (!urlString.toLowerCase(Locale.getDefault()).startsWith("https")) {
                return urlString;
            }
            else {
                String urlConvertedToHttp = urlString.replaceFirst("https", "http");
                // remember the host so that requests to it are converted back to https

                String host = url.getHost().toLowerCase(Locale.getDefault());
                if (!AuthProxy.getHttpsConversionUrls().contains(host) )
                {
                    AuthProxy.getHttpsConversionUrls().add(host);
                }

                return urlConvertedToHttp;
            }
        }
        catch (MalformedURLException e)
        {
            // A string that URL cannot parse is returned unchanged, and no host is registered.
            return urlString;
        }

    }
}
