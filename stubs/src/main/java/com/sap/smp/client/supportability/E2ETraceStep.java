// Stub: part of a small working replacement for the vendor supportability SDK's end-to-end trace (not the vendor's code).
package com.sap.smp.client.supportability;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

/** One step of a transaction and the requests made in it. */
public class E2ETraceStep {
    public enum StepStatus { Started, Ended }

    final E2ETraceTransaction transaction;
    private final int number;
    private final long start = System.currentTimeMillis();
    private long end;
    private final List<E2ETraceRequest> requests = new ArrayList<E2ETraceRequest>();

    E2ETraceStep(E2ETraceTransaction transaction, int number) {
        this.transaction = transaction;
        this.number = number;
    }

    public synchronized StepStatus getStatus() {
        return end == 0 ? StepStatus.Started : StepStatus.Ended;
    }

    public synchronized E2ETraceRequest startRequest() {
        E2ETraceRequest request = new E2ETraceRequest(this);
        requests.add(request);
        return request;
    }

    /** Ends the requests still open, then the step. */
    public synchronized void endStep() {
        for (E2ETraceRequest request : requests) {
            request.endIfOpen();
        }
        end = System.currentTimeMillis();
    }

    synchronized void write(XmlSerializer xml) throws IOException {
        xml.startTag(null, "step").attribute(null, "number", Integer.toString(number))
                .attribute(null, "start", Long.toString(start)).attribute(null, "end", Long.toString(end));
        for (E2ETraceRequest request : requests) {
            request.write(xml);
        }
        xml.endTag(null, "step");
    }
}
