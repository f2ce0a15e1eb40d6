// Stub: part of a small working replacement for the vendor supportability SDK's end-to-end trace (not the vendor's code).
package com.sap.smp.client.supportability;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.xmlpull.v1.XmlSerializer;

/** One traced HTTP request: its times, byte counts, request line, return code and headers. */
public class E2ETraceRequest {
    private final E2ETraceStep step;
    private final String correlationId = UUID.randomUUID().toString();
    private final long start = System.currentTimeMillis();
    private long sending, sent, receiving, received, end;
    private long byteCountSent, byteCountReceived;
    private String requestLine = "", returnCode = "";
    private Map<String, String> requestHeaders = new TreeMap<String, String>();
    private Map<String, String> responseHeaders = new TreeMap<String, String>();

    E2ETraceRequest(E2ETraceStep step) {
        this.step = step;
    }

    public synchronized void markSending() {
        sending = System.currentTimeMillis();
    }

    public synchronized void markSent() {
        sent = System.currentTimeMillis();
    }

    public synchronized void markReceiving() {
        receiving = System.currentTimeMillis();
    }

    public synchronized void markReceived() {
        received = System.currentTimeMillis();
    }

    public synchronized void endRequest() {
        end = System.currentTimeMillis();
    }

    synchronized void endIfOpen() {
        if (end == 0) {
            endRequest();
        }
    }

    public synchronized void setByteCountSent(long count) {
        byteCountSent = count;
    }

    public synchronized void setByteCountReceived(long count) {
        byteCountReceived = count;
    }

    public synchronized void setRequestLine(String line) {
        requestLine = line;
    }

    public synchronized void setReturnCode(String code) {
        returnCode = code;
    }

    public synchronized void setRequestHeaders(Map<String, String> headers) {
        requestHeaders = new TreeMap<String, String>(headers);
    }

    public synchronized void setResponseHeaders(Map<String, String> headers) {
        responseHeaders = new TreeMap<String, String>(headers);
    }

    /** Unique to this request. */
    public String getCorrelationIDHttpHeader() {
        return correlationId;
    }

    /** This replacement's own plain form: the trace level, the transaction id and this request's correlation id. */
    public String getPassportHttpHeader() {
        return step.transaction.manager.getLevel() + ";" + step.transaction.id + ";" + correlationId;
    }

    synchronized void write(XmlSerializer xml) throws IOException {
        xml.startTag(null, "request").attribute(null, "correlationId", correlationId).attribute(null, "returnCode", returnCode)
                .attribute(null, "bytesSent", Long.toString(byteCountSent)).attribute(null, "bytesReceived", Long.toString(byteCountReceived));
        long[] times = {start, sending, sent, receiving, received, end};
        String[] names = {"start", "sending", "sent", "receiving", "received", "end"};
        for (int i = 0; i < times.length; i++) {
            xml.attribute(null, names[i], Long.toString(times[i]));
        }
        xml.startTag(null, "requestLine").text(requestLine).endTag(null, "requestLine");
        writeHeaders(xml, "requestHeader", requestHeaders);
        writeHeaders(xml, "responseHeader", responseHeaders);
        xml.endTag(null, "request");
    }

    private static void writeHeaders(XmlSerializer xml, String tag, Map<String, String> headers) throws IOException {
        for (Map.Entry<String, String> header : headers.entrySet()) {
            xml.startTag(null, tag).attribute(null, "name", header.getKey()).text(String.valueOf(header.getValue())).endTag(null, tag);
        }
    }
}
