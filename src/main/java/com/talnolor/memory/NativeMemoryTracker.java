/*
 * Keeps one process-wide count of tracked native bytes. free clamps the count at zero, so freeing
 * more than was recorded leaves 0 rather than a negative total.
 */
package com.talnolor.memory;

import java.util.concurrent.atomic.AtomicLong;

public class NativeMemoryTracker {

    private static final AtomicLong USED = new AtomicLong(0);

    public static void allocate(long bytes) {
        USED.addAndGet(bytes);
    }

    public static void free(long bytes) {
        USED.updateAndGet(v -> Math.max(0, v - bytes));
    }

    public static long used() {
        return USED.get();
    }
}
