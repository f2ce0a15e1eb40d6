// Stub: one log entry of the supportability replacement, kept as one line of the log file.
package com.sap.smp.client.supportability;

public class ClientLogEntry {
    private final long time;
    private final String sourceName;
    private final ClientLogLevel level;
    private final String message;

    ClientLogEntry(long time, String sourceName, ClientLogLevel level, String message) {
        this.time = time;
        this.sourceName = sourceName;
        this.level = level;
        this.message = message;
    }

    /** Tab-separated, with the message's backslashes, tabs and line breaks escaped. */
    String toLine() {
        String escaped = message == null ? "" : message.replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n").replace("\r", "\\r");
        return time + "\t" + level.name() + "\t" + sourceName + "\t" + escaped;
    }

    @Override
    public String toString() {
        return new java.util.Date(time) + " " + level + " " + sourceName + " " + message;
    }
}
