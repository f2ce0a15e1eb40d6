// Stub: part of a small working replacement for the vendor supportability SDK's end-to-end trace (not the vendor's code).
package com.sap.smp.client.supportability;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.xmlpull.v1.XmlSerializer;

/** A named transaction made of steps, each started after the one before it. */
public class E2ETraceTransaction {
    public enum TransactionStatus { Started, Ended }

    final E2ETraceManager manager;
    final String id = UUID.randomUUID().toString();
    private final String name;
    private final long start = System.currentTimeMillis();
    private long end;
    private final List<E2ETraceStep> steps = new ArrayList<E2ETraceStep>();

    E2ETraceTransaction(E2ETraceManager manager, String name) {
        this.manager = manager;
        this.name = name;
    }

    public synchronized TransactionStatus getStatus() {
        return end == 0 ? TransactionStatus.Started : TransactionStatus.Ended;
    }

    /** The latest step, which may have ended; null before the first. */
    public synchronized E2ETraceStep getActiveStep() {
        return steps.isEmpty() ? null : steps.get(steps.size() - 1);
    }

    /** Ends the step still open and starts the next. */
    public synchronized E2ETraceStep startStep() {
        endOpenStep();
        E2ETraceStep step = new E2ETraceStep(this, steps.size() + 1);
        steps.add(step);
        return step;
    }

    public synchronized void endTransaction() {
        endOpenStep();
        end = System.currentTimeMillis();
    }

    private void endOpenStep() {
        E2ETraceStep step = getActiveStep();
        if (step != null && step.getStatus() == E2ETraceStep.StepStatus.Started) {
            step.endStep();
        }
    }

    synchronized void write(XmlSerializer xml) throws IOException {
        xml.startTag(null, "transaction").attribute(null, "name", name).attribute(null, "id", id)
                .attribute(null, "start", Long.toString(start)).attribute(null, "end", Long.toString(end));
        for (E2ETraceStep step : steps) {
            step.write(xml);
        }
        xml.endTag(null, "transaction");
    }
}
