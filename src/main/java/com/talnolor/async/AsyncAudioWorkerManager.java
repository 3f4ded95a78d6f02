package com.talnolor.async;

/**
 * Process-wide holder for a single worker; once shut down, it never creates another.
 */
public class AsyncAudioWorkerManager {

    private static volatile AsyncAudioWorker worker;
    private static volatile boolean shutdownCalled = false;

    /**
     * Initialize the global AsyncAudioWorker. Safe to call multiple times;
     * only creates one instance.
     */
    public static synchronized void init() {
        // Blocks reinitialisation after shutdown, so late callers cannot revive the worker during
        // client stop.
        if (shutdownCalled) return;
        if (worker == null) {
            worker = new AsyncAudioWorker();
        }
    }

    /**
     * Returns the global AsyncAudioWorker, initializing if necessary.
     * Returns null if shutdown was already called.
     *
     * @return the worker instance, or null if shut down
     */
    public static synchronized AsyncAudioWorker get() {
        // Callers must handle null after shutdown.
        if (shutdownCalled) return null;
        if (worker == null) {
            init();
        }
        return worker;
    }

    /**
     * Shutdown and clean up the worker. Safe to call multiple times.
     */
    public static synchronized void shutdown() {
        // Set before the worker is released, so any init() or get() after this point returns
        // without creating a new worker.
        shutdownCalled = true;
        if (worker != null) {
            worker.shutdown();
            worker = null;
        }
    }
}
