// Stub: a small working replacement for the vendor SDK's log manager: one level for every logger,
// destinations per logger, FILESYSTEM entries appended to files/clientlogs/client.log.
package com.sap.smp.client.supportability;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClientLogManager {
    private final Map<String, ClientLogger> loggers = new HashMap<String, ClientLogger>();
    private volatile ClientLogLevel logLevel = ClientLogLevel.ERROR;
    private EnumSet<ClientLogDestination> defaultDestinations = EnumSet.of(ClientLogDestination.CONSOLE, ClientLogDestination.FILESYSTEM);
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
            logger = new ClientLogger(this, loggerId, EnumSet.copyOf(defaultDestinations));
            loggers.put(loggerId, logger);
        }
        return logger;
    }

    public void setLogDestination(EnumSet<ClientLogDestination> destinations, String loggerId) {
        getLogger(loggerId).destinations = EnumSet.copyOf(destinations);
    }

    /** Every logger, and those made later, log to these destinations. */
    public synchronized void setLogDestination(EnumSet<ClientLogDestination> destinations) {
        defaultDestinations = EnumSet.copyOf(destinations);
        for (ClientLogger logger : loggers.values()) {
            logger.destinations = EnumSet.copyOf(destinations);
        }
    }

    public void setLogLevel(ClientLogLevel level) {
        logLevel = level;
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

    /** The stored entries of this level or a more severe one, oldest first, in a new list. */
    public synchronized List<ClientLogEntry> getLogEntries(ClientLogLevel level) {
        List<ClientLogEntry> entries = new ArrayList<ClientLogEntry>();
        if (logFile == null || !logFile.exists()) {
            return entries;
        }
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(logFile), StandardCharsets.UTF_8))) {
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                ClientLogEntry entry = ClientLogEntry.fromLine(line);
                if (entry.getLogLevel().isEnabled(level)) {
                    entries.add(entry);
                }
            }
        } catch (IOException e) {
            android.util.Log.e("ClientLogManager", "cannot read " + logFile, e);
        }
        return entries;
    }

    /** Deletes the stored entries of the logger, or all of them for null. */
    public synchronized boolean wipeClientLogs(String loggerId) {
        if (logFile == null || !logFile.exists()) {
            return true;
        }
        List<ClientLogEntry> kept = new ArrayList<ClientLogEntry>();
        if (loggerId != null) {
            for (ClientLogEntry entry : getLogEntries(ClientLogLevel.ALL)) {
                if (!loggerId.equals(entry.getSourceName())) {
                    kept.add(entry);
                }
            }
        }
        if (!logFile.delete()) {
            return false;
        }
        for (ClientLogEntry entry : kept) {
            store(entry);
        }
        return true;
    }

    /** Sends every stored entry, one per line, through the uploader. */
    public void uploadClientLogs(SupportabilityUploader uploader, UploadListener listener) {
        StringBuilder body = new StringBuilder();
        for (ClientLogEntry entry : getLogEntries(ClientLogLevel.ALL)) {
            body.append(entry).append('\n');
        }
        uploader.upload(body.toString().getBytes(StandardCharsets.UTF_8), "text/plain; charset=UTF-8", listener);
    }
}
