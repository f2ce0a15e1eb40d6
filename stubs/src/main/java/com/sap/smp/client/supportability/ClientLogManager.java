// Stub: a small working replacement for the vendor SDK's log manager: one level for every logger,
// destinations per logger, FILESYSTEM entries appended to files/clientlogs/client.log.
package com.sap.smp.client.supportability;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public class ClientLogManager {
    private final Map<String, ClientLogger> loggers = new HashMap<String, ClientLogger>();
    private volatile ClientLogLevel logLevel = ClientLogLevel.ERROR;
    private File logFile;

    ClientLogManager() {
    }

    synchronized void setContext(Context context) {
        if (logFile == null) {
            logFile = new File(new File(context.getFilesDir(), "clientlogs"), "client.log");
        }
    }

    public synchronized ClientLogger getLogger(String loggerId) {
        ClientLogger logger = loggers.get(loggerId);
        if (logger == null) {
            logger = new ClientLogger(this, loggerId);
            loggers.put(loggerId, logger);
        }
        return logger;
    }

    public void setLogDestination(EnumSet<ClientLogDestination> destinations, String loggerId) {
        getLogger(loggerId).destinations = EnumSet.copyOf(destinations);
    }

    ClientLogLevel getLevel() {
        return logLevel;
    }

    synchronized void store(ClientLogEntry entry) {
        if (logFile == null) {
            return;
        }
        logFile.getParentFile().mkdirs();
        try (Writer out = new OutputStreamWriter(new FileOutputStream(logFile, true), StandardCharsets.UTF_8)) {
            out.write(entry.toLine());
            out.write('\n');
        } catch (IOException e) {
            android.util.Log.e("ClientLogManager", "cannot write " + logFile, e);
        }
    }
}
