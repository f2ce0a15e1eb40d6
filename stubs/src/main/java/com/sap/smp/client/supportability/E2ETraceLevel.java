// Stub: part of a small working replacement for the vendor supportability SDK's end-to-end trace (not the vendor's code).
package com.sap.smp.client.supportability;

public enum E2ETraceLevel {
    LOW, MEDIUM, HIGH, NONE
}
