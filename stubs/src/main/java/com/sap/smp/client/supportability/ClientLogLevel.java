// Stub: the vendor SDK's log levels; a lower grade is more severe.
package com.sap.smp.client.supportability;

import android.util.Log;

public enum ClientLogLevel {
    FATAL(1, Log.ASSERT), ERROR(2, Log.ERROR), WARNING(3, Log.WARN), INFO(4, Log.INFO), DEBUG(5, Log.DEBUG), ALL(6, Log.VERBOSE);

    final int grade;
    final int priority;

    ClientLogLevel(int grade, int priority) {
        this.grade = grade;
        this.priority = priority;
    }

    public int getGrade() {
        return grade;
    }

    /** Whether entries of this level are kept when the given level is set. */
    public boolean isEnabled(ClientLogLevel configured) {
        return grade <= configured.grade;
    }
}
