package com.talnolor.cache;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

import net.minecraft.class_2960;
import net.minecraft.class_4231;

/**
 * Session-level cache of loaded sounds keyed by identifier.
 * <p>
 * The cache also bounds the total native memory held by cached sounds,
 * evicting the least recently used entries when either limit is exceeded.
 */
public class SessionSoundCache {

    private static final int MAX_SIZE = 256;
    /** Maximum total native memory across all cached sounds (128 MB). */
    private static final long MAX_NATIVE_BYTES = 128L * 1024 * 1024;
    private static final AtomicLong currentNativeUsage = new AtomicLong(0);
    // Set by shutdown(); completion callbacks do nothing once it is set.
    private static volatile boolean shutdownFlag = false;

    /**
     * Access-ordered, so the iterator in enforceLimits visits the least recently used entry first.
     * All access is guarded by the map's monitor.
     */
    private static final LinkedHashMap<class_2960, CompletableFuture<class_4231>> CACHE =
            new LinkedHashMap<>(16, 0.75f, true);

    private static final AtomicInteger hits = new AtomicInteger(0);
    private static final AtomicInteger misses = new AtomicInteger(0);

    public static CompletableFuture<class_4231> getOrCompute(class_2960 id,
                                                             Function<class_2960, CompletableFuture<class_4231>> compute) {
        synchronized (CACHE) {
            CompletableFuture<class_4231> existing = CACHE.get(id);
            // A failed future is not reused; it is closed out and recomputed. A still-loading
            // future counts as a hit and is shared.
            if (existing != null && !existing.isCompletedExceptionally()) {
                hits.incrementAndGet();
                return existing;
            }
            misses.incrementAndGet();
            if (existing != null) {
                evictFuture(existing);
            }
            // compute runs while holding the map's monitor, so it should only start the load, not
            // wait on it.
            CompletableFuture<class_4231> result = compute.apply(id);
            CACHE.put(id, result);
            // Native usage is added only when the load completes, so entries still loading do not
            // count toward MAX_NATIVE_BYTES yet.
            result.whenComplete((sound, ex) -> {
                synchronized (CACHE) {
                    if (shutdownFlag) return;
                    // Ignore entries that were removed or replaced while the sound was loading
                    if (CACHE.get(id) != result) return;
                    if (ex != null) {
                        CACHE.remove(id);
                    } else if (sound != null && sound.field_18916 != null) {
                        currentNativeUsage.addAndGet(sound.field_18916.capacity());
                    }
                }
            });
            // Runs right after the insert, so when over MAX_SIZE the newest entry sits at the tail
            // and is evicted last.
            enforceLimits();
            return result;
        }
    }

    /** Evict until both MAX_SIZE and MAX_NATIVE_BYTES limits are satisfied. */
    private static void enforceLimits() {
        Iterator<Map.Entry<class_2960, CompletableFuture<class_4231>>> it = CACHE.entrySet().iterator();
        // Stops once both limits hold or the map is exhausted; with 257 entries exactly one eldest
        // entry is removed.
        while (it.hasNext() && (CACHE.size() > MAX_SIZE || currentNativeUsage.get() > MAX_NATIVE_BYTES)) {
            Map.Entry<class_2960, CompletableFuture<class_4231>> eldest = it.next();
            // Removed first: cancelling a loading future runs its completion callback here, which
            // then finds the id gone and leaves the map to the iterator.
            it.remove();
            evictFuture(eldest.getValue());
        }
    }

    /**
     * Cancels a still-loading future, or closes the sound held by a
     * successfully completed {@link CompletableFuture}.
     */
    private static void evictFuture(CompletableFuture<class_4231> future) {
        if (future == null) return;
        if (!future.isDone()) {
            // A cancelled future completes exceptionally, so the completion callback adds no usage.
            future.cancel(true);
            return;
        }
        // Only close if the future completed successfully
        if (!future.isCompletedExceptionally()) {
            closeSound(future.getNow(null));
        }
        // If completedExceptionally, there is no sound to close.
    }

    public static float getHitRate() {
        int h = hits.get();
        int m = misses.get();
        int total = h + m;
        if (total == 0) return 0.0f;
        return (float) h / total;
    }

    public static int size() {
        synchronized (CACHE) {
            return CACHE.size();
        }
    }

    public static long currentNativeUsage() {
        return currentNativeUsage.get();
    }

    /**
     * Close a sound, free its native buffer and subtract its size from the
     * tracked native usage.
     */
    private static void closeSound(class_4231 sound) {
        if (sound == null) return;
        try {
            sound.method_19687();
        } catch (Exception ignored) {
        }
        if (sound.field_18916 != null) {
            long size = sound.field_18916.capacity();
            currentNativeUsage.addAndGet(-size);
        }
    }

    /**
     * Clear the cache, close every completed sound and cancel pending loads.
     */
    public static void clearAndCloseAll() {
        List<CompletableFuture<class_4231>> snapshot;
        synchronized (CACHE) {
            // Snapshot taken under the monitor; closing and cancelling happen after it is released
            // so callbacks that need the monitor are not held up.
            snapshot = new ArrayList<>(CACHE.values());
            CACHE.clear();
        }
        // Only close successfully-completed futures
        for (CompletableFuture<class_4231> future : snapshot) {
            if (future.isDone() && !future.isCompletedExceptionally()) {
                closeSound(future.getNow(null));
            } else if (!future.isDone()) {
                future.cancel(true);
            }
        }
        // Reset after closing because completion callbacks may have added usage for entries
        // already taken out of the map.
        currentNativeUsage.set(0);
        hits.set(0);
        misses.set(0);
    }

    /** Final shutdown — close all cached sounds. */
    public static void shutdown() {
        shutdownFlag = true;
        clearAndCloseAll();
    }
}
