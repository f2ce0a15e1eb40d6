// Stub: one log entry of the supportability replacement, kept as one line of the log file.
package com.sap.smp.client.supportability;

import java.util.Calendar;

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

    /** Reads back a line written by toLine. */
    static ClientLogEntry fromLine(String line) {
        String[] parts = line.split("\t", 4);
        StringBuilder message = new StringBuilder();
        for (int i = 0; i < parts[3].length(); i++) {
            char c = parts[3].charAt(i);
            if (c == '\\' && i + 1 < parts[3].length()) {
                c = parts[3].charAt(++i);
                c = c == 't' ? '\t' : c == 'n' ? '\n' : c == 'r' ? '\r' : c;
            }
            message.append(c);
        }
        return new ClientLogEntry(Long.parseLong(parts[0]), parts[2], ClientLogLevel.valueOf(parts[1]), message.toString());
    }

    public Calendar getDate() {
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(time);
        return date;
    }

    public String getSourceName() {
        return sourceName;
    }

    public ClientLogLevel getLogLevel() {
        return level;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return new java.util.Date(time) + " " + level + " " + sourceName + " " + message;
    }
}
