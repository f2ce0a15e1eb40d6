// Stub: a small working replacement for the vendor SDK's end-to-end trace manager (not the vendor's code):
// records one transaction at a time and uploads it as an XML document of its own plain form.
package com.sap.smp.client.supportability;

import android.util.Xml;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import org.xmlpull.v1.XmlSerializer;

public class E2ETraceManager {
    private volatile E2ETraceLevel level = E2ETraceLevel.LOW;
    private E2ETraceTransaction activeTransaction;

    E2ETraceManager() {
    }

    /** The latest transaction, ended or not, until it is uploaded or another one starts. */
    public synchronized E2ETraceTransaction getActiveTransaction() {
        return activeTransaction;
    }

    public synchronized E2ETraceTransaction startTransaction(String name) {
        activeTransaction = new E2ETraceTransaction(this, name);
        return activeTransaction;
    }

    public void setE2ETraceLevel(E2ETraceLevel level) {
        this.level = level;
    }

    E2ETraceLevel getLevel() {
        return level;
    }

    /** Ends the active transaction, takes it from the manager and POSTs it through the uploader. */
    public void uploadBTX(SupportabilityUploader uploader, UploadListener listener) throws E2ETraceException {
        E2ETraceTransaction transaction;
        synchronized (this) {
            transaction = activeTransaction;
            activeTransaction = null;
        }
        if (transaction == null) {
            throw new E2ETraceException("No trace transaction to upload");
        }
        if (transaction.getStatus() == E2ETraceTransaction.TransactionStatus.Started) {
            transaction.endTransaction();
        }
        StringWriter out = new StringWriter();
        try {
            XmlSerializer xml = Xml.newSerializer();
            xml.setOutput(out);
            xml.startDocument("UTF-8", null);
            xml.startTag(null, "businessTransaction").attribute(null, "level", level.name());
            transaction.write(xml);
            xml.endTag(null, "businessTransaction");
            xml.endDocument();
        } catch (IOException e) {
            throw new E2ETraceException(e.toString());
        }
        uploader.upload(out.toString().getBytes(StandardCharsets.UTF_8), "application/xml; charset=UTF-8", listener);
    }
}
