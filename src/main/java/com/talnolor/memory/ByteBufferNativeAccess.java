/*
 * Allocates native buffers through LWJGL's MemoryUtil and records each one in a map keyed by its
 * native address, keeping running totals and the shared NativeMemoryTracker count in step. Before
 * each allocation, allocateDirect checks the tracker's usage. Above 3 GiB it sets the emergency
 * flag and requests a garbage collection at most once per cooldown window. free and freeAll
 * release a buffer only if they can remove it from the map, so a second free, or a buffer
 * allocated elsewhere, is skipped.
 */
package com.talnolor.memory;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.lwjgl.system.MemoryUtil;

public class ByteBufferNativeAccess {

    /**
     * Keyed by native address. The conditional remove(key, value) lets only one concurrent caller
     * claim each buffer for release.
     */
    private static final ConcurrentHashMap<Long, ByteBuffer> activeBuffers = new ConcurrentHashMap<>(256);

    private static final AtomicLong totalAllocated   = new AtomicLong(0);
    private static final AtomicLong totalFreed       = new AtomicLong(0);
    private static final AtomicLong activeAllocations = new AtomicLong(0);

    private static volatile boolean emergencyMode = false;
    /**
     * For example, if a collection was requested at time t, a call 50 ms later skips System.gc()
     * even while still above the limit.
     */
    private static final long GC_COOLDOWN_NS = 100_000_000L; // 100ms between forced GC attempts
    private static volatile long lastGcNanos = 0;

    public static ByteBuffer allocateDirect(int bytes) {
        long usedBytes = NativeMemoryTracker.used();
        // Written with a long first operand so the 3 GiB product does not overflow int.
        if (usedBytes > 3L * 1024 * 1024 * 1024) {
            emergencyMode = true;
            long now = System.nanoTime();
            if (now - lastGcNanos > GC_COOLDOWN_NS) {
                lastGcNanos = now;
                System.gc();
            }
        } else {
            emergencyMode = false;
        }

        ByteBuffer buffer = MemoryUtil.memAlloc(bytes);
        long address = MemoryUtil.memAddress(buffer);
        activeBuffers.put(address, buffer);
        totalAllocated.addAndGet(bytes);
        activeAllocations.incrementAndGet();
        NativeMemoryTracker.allocate(bytes);
        return buffer;
    }

    public static void free(ByteBuffer buffer) {
        if (buffer == null) return;

        long address = MemoryUtil.memAddress(buffer);
        // Stops double frees. If a second caller, or freeAll, already removed this address, this
        // call returns before touching any counters.
        if (!activeBuffers.remove(address, buffer)) {
            return; 
        }

        int capacity = buffer.capacity();
        NativeMemoryTracker.free(capacity);
        totalFreed.addAndGet(capacity);
        activeAllocations.decrementAndGet();

        MemoryUtil.memFree(buffer);
    }

    public static void freeAll() {
        // The iteration is weakly consistent, so a buffer added concurrently during the loop may
        // or may not be freed by this pass.
        for (Map.Entry<Long, ByteBuffer> entry : activeBuffers.entrySet()) {
            ByteBuffer buffer = entry.getValue();
            if (activeBuffers.remove(entry.getKey(), buffer)) {
                int capacity = buffer.capacity();
                NativeMemoryTracker.free(capacity);
                totalFreed.addAndGet(capacity);
                activeAllocations.decrementAndGet();
                MemoryUtil.memFree(buffer);
            }
        }
    }

    public static long getActiveAllocationCount() { return activeAllocations.get(); }
    public static long getTotalAllocated() { return totalAllocated.get(); }
    public static long getTotalFreed() { return totalFreed.get(); }
    public static boolean isEmergencyMode() { return emergencyMode; }
}
