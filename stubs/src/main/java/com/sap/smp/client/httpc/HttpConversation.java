// Stub: part of a small working replacement for the vendor HTTP conversation library (not the vendor's code).
package com.sap.smp.client.httpc;

import android.util.Log;

import com.sap.smp.client.httpc.events.IReceiveEvent;
import com.sap.smp.client.httpc.events.ISendEvent;
import com.sap.smp.client.httpc.filters.IResponseFilter;
import com.sap.smp.client.httpc.listeners.IRequestListener;
import com.sap.smp.client.httpc.listeners.IResponseListener;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/** Sends the request with HttpURLConnection through the manager's filters, again while a response filter asks for a restart. */
class HttpConversation implements IHttpConversation {
    private final HttpConversationManager manager;
    private final URL url;
    private final Map<String, String> headers = new LinkedHashMap<String, String>();
    private HttpMethod method = HttpMethod.GET;
    private IRequestListener requestListener;
    private IResponseListener responseListener;

    HttpConversation(HttpConversationManager manager, URL url) {
        this.manager = manager;
        this.url = url;
    }

    @Override
    public void setMethod(HttpMethod method) {
        this.method = method;
    }

    @Override
    public void addHeader(String name, String value) {
        if (value != null) {
            headers.put(name, value);
        }
    }

    @Override
    public void setRequestListener(IRequestListener listener) {
        requestListener = listener;
    }

    @Override
    public void setResponseListener(IResponseListener listener) {
        responseListener = listener;
    }

    @Override
    public void start() throws IOException {
        final IOException[] failure = new IOException[1];
        manager.executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    send();
                } catch (IOException e) {
                    Log.e("HttpConversation", "Request to " + url + " failed: " + e);
                    failure[0] = e;
                }
            }
        });
        if (failure[0] != null) {
            throw failure[0];
        }
    }

    /** Sends the request on the calling thread. */
    void send() throws IOException {
        while (true) {
            SendEvent sendEvent = new SendEvent(new LinkedHashMap<String, String>(headers));
            filterRequest(sendEvent, 0);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            try {
                SSLSocketFactory factory = manager.socketFactory();
                if (factory != null && connection instanceof HttpsURLConnection) {
                    ((HttpsURLConnection) connection).setSSLSocketFactory(factory);
                }
            } catch (GeneralSecurityException e) {
                throw new IOException(e);
            }
            connection.setRequestMethod(method.name());
            for (Map.Entry<String, String> header : sendEvent.headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            sendEvent.connection = connection;
            if (requestListener != null) {
                requestListener.onRequestReady(sendEvent);
            }
            if (sendEvent.body != null) {
                sendEvent.body.close();
            }
            ReceiveEvent receiveEvent = new ReceiveEvent(connection);
            try {
                if (filterResponse(receiveEvent, 0) == IResponseFilter.RESTART_SIGNAL) {
                    continue;
                }
                if (responseListener != null) {
                    responseListener.onResponseReceived(receiveEvent);
                }
                return;
            } finally {
                receiveEvent.close();
                connection.disconnect();
            }
        }
    }

    private Object filterRequest(final SendEvent event, final int index) {
        if (index == manager.requestFilters.size()) {
            return null;
        }
        return manager.requestFilters.get(index).filter(event, () -> filterRequest(event, index + 1));
    }

    private Object filterResponse(final ReceiveEvent event, final int index) throws IOException {
        if (index == manager.responseFilters.size()) {
            return null;
        }
        return manager.responseFilters.get(index).filter(event, () -> filterResponse(event, index + 1));
    }

    private class SendEvent implements ISendEvent {
        final Map<String, String> headers;
        HttpURLConnection connection;
        OutputStream body;

        SendEvent(Map<String, String> headers) {
            this.headers = headers;
        }

        @Override
        public Map<String, String> getRequestHeaders() {
            return headers;
        }

        @Override
        public URL getRequestURL() {
            return url;
        }

        @Override
        public OutputStream getStream() throws IOException {
            if (body == null) {
                connection.setDoOutput(true);
                body = connection.getOutputStream();
            }
            return body;
        }
    }

    private class ReceiveEvent implements IReceiveEvent {
        private final HttpURLConnection connection;
        private final int status;
        private final Map<String, List<String>> responseHeaders = new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);
        private InputStream stream;

        ReceiveEvent(HttpURLConnection connection) throws IOException {
            this.connection = connection;
            this.status = connection.getResponseCode();
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                if (header.getKey() != null) {
                    responseHeaders.put(header.getKey(), header.getValue());
                }
            }
        }

        @Override
        public Map<String, List<String>> getResponseHeaders() {
            return responseHeaders;
        }

        @Override
        public URL getResponseURL() {
            return connection.getURL();
        }

        @Override
        public int getResponseStatusCode() {
            return status;
        }

        @Override
        public InputStream getStream() throws IOException {
            if (stream == null) {
                stream = status < 400 ? connection.getInputStream() : connection.getErrorStream();
                if (stream == null) {
                    stream = new ByteArrayInputStream(new byte[0]);
                }
            }
            return stream;
        }

        void close() throws IOException {
            if (stream != null) {
                stream.close();
            }
        }
    }
}
