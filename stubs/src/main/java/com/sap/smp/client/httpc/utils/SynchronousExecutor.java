// Stub: part of a small working replacement for the vendor HTTP conversation library (not the vendor's code).
package com.sap.smp.client.httpc.utils;

import java.util.concurrent.Executor;

/** Runs each task on the calling thread. */
public class SynchronousExecutor implements Executor {
    public static final SynchronousExecutor inst = new SynchronousExecutor();

    @Override
    public void execute(Runnable command) {
        command.run();
    }
}
