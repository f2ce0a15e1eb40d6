// Stub: part of a small working replacement for the vendor usage SDK (not the vendor's code).
package com.sap.smp.client.usage;

/** A timer from Usage.makeTimer: its key and when it started. */
public class Timer {
    final long id;
    final String key;
    final long start = System.currentTimeMillis();

    Timer(long id, String key) {
        this.id = id;
        this.key = key;
    }

    public long getId() {
        return id;
    }
}
