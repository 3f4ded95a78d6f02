/*
 * After a resource reload, decodes OGG sounds on a single daemon thread and stores them in
 * PcmBufferCache. It stops early when a newer reload starts, when direct memory runs short, or
 * when decoding throws OutOfMemoryError. onResourceReload lists the resources on the caller's
 * thread and queues one task, which orders the ids with PRELOAD_PATTERN matches first and passes
 * each one to preload. reloadGeneration is the shared stop signal: the task and each preload call
 * capture it and quit once onReloadGenerationBump has raised it, which also replaces EXECUTOR.
 * shutdown stops the current executor, waiting up to 5 seconds.
 */
package com.talnolor.cache;

import com.talnolor.TalnoLorClient;

import java.io.InputStream;
import java.lang.management.BufferPoolMXBean;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import net.minecraft.class_2960;
import net.minecraft.class_3298;
import net.minecraft.class_3300;

/**
 * Preloads sounds into the PCM cache after a resource reload.
 * <ul>
 *   <li>Sounds matching the critical pattern are preloaded first.</li>
 *   <li>Other sounds are cached only if shorter than 2 seconds.</li>
 *   <li>Direct memory headroom is checked before each decode.</li>
 *   <li>An OOM aborts the remaining queue.</li>
 * </ul>
 */
public class SoundPreloader {

    /**
     * Matched against the whole path, so sounds/block/stone/step.ogg matches while
     * sounds/block/stone/step1.ogg does not; every path under sounds/entity/player/ ending in .ogg
     * matches.
     */
    private static final Pattern PRELOAD_PATTERN = Pattern.compile(
            "sounds/(entity/[^/]+/(ambient|hurt|death)|block/[^/]+/(step|break|place|hit)|entity/player/.+)\\.ogg"
    );

    // Generation counter — incremented on each resource reload; preload tasks abort if generation changed
    public static volatile int reloadGeneration = 0;

    // Executor is recreated on each generation bump, dropping stale tasks
    private static volatile ExecutorService EXECUTOR = newPreloaderExecutor();

    /**
     * Ids being decoded by preload; putIfAbsent lets only one caller work on an id, and the entry
     * is removed when that call ends.
     */
    private static final ConcurrentHashMap<class_2960, Boolean> inProgress = new ConcurrentHashMap<>();

    /** Max off-heap delta over the session baseline (512 MB). Stop preloading when exceeded. */
    private static final long MAX_SESSION_DIRECT_GROWTH = 512L * 1024 * 1024;
    /**
     * Set by preload on OutOfMemoryError and read by the queue loop; reset at the start of each
     * queued run.
     */
    private static final AtomicBoolean oomTripped = new AtomicBoolean(false);

    /**
     * Direct pool usage when the current run started, used as the base for the 512 MB growth
     * check; written and read only on the preloader thread.
     */
    private static long sessionStartDirectUsed = 0;

    /**
     * A daemon thread, so a queued preload never keeps the JVM from exiting. With a single thread,
     * the tasks of one executor run one after another.
     */
    private static ExecutorService newPreloaderExecutor() {
        return Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "TalnoLor-SoundPreloader");
            t.setDaemon(true);
            return t;
        });
    }

    /**
     * Raising the generation makes running loops and preload calls drop out at their next check.
     * Tasks still queued on the old executor never run, because shutdownNow removes them.
     */
    public static void onReloadGenerationBump() {
        reloadGeneration++;
        // shutdownNow interrupts stale preload tasks
        EXECUTOR.shutdownNow();
        EXECUTOR = newPreloaderExecutor();
    }

    /**
     * Minimum gap required between the resolved direct memory limit and the direct pool's current
     * usage.
     */
    private static final long DIRECT_MEMORY_SAFETY_MARGIN = 128L * 1024 * 1024;

    /**
     * Does nothing unless preloadCriticalSounds is enabled. The generation is read here on the
     * caller's thread, so a bump between this call and the task's start aborts the run at its
     * first id.
     */
    public static void onResourceReload(class_3300 resourceManager) {
        if (!TalnoLorClient.getConfig().phase2.preloadCriticalSounds) return;

        // Collect the OGG resources on the calling thread; decoding runs on the executor.
        Map<class_2960, class_3298> resources =
                resourceManager.method_14488("sounds", id -> id.method_12832().endsWith(".ogg"));
        int generation = reloadGeneration;

        CompletableFuture.runAsync(() -> {
            oomTripped.set(false);
            long directLimit = resolveDirectMemoryLimit();
            long jmxUsed = getJmxDirectMemoryUsed();
            // A value of -1 from JMX means unknown, so the base becomes 0 and the growth check
            // then compares against total usage.
            sessionStartDirectUsed = (jmxUsed >= 0) ? jmxUsed : 0;

            TalnoLorClient.LOGGER.info(
                "Sound preloader starting: direct memory limit={}MB, current usage={}MB, safety margin={}MB",
                directLimit / 1024 / 1024,
                jmxUsed >= 0 ? jmxUsed / 1024 / 1024 : "?",
                DIRECT_MEMORY_SAFETY_MARGIN / 1024 / 1024
            );

            List<class_2960> sorted = new ArrayList<>(resources.keySet());
            // Boolean.compare(bMatch, aMatch) puts matching ids first. List.sort is stable, so
            // each group keeps the map's key order.
            sorted.sort((a, b) -> {
                boolean aMatch = PRELOAD_PATTERN.matcher(a.method_12832()).matches();
                boolean bMatch = PRELOAD_PATTERN.matcher(b.method_12832()).matches();
                return Boolean.compare(bMatch, aMatch);
            });

            int preloaded = 0, skipped = 0;
            int gcCounter = 0;
            for (class_2960 id : sorted) {
                // Abort if a new reload started
                if (generation != reloadGeneration) {
                    TalnoLorClient.LOGGER.info("Preload aborted: resource reload (generation {} -> {})",
                        generation, reloadGeneration);
                    break;
                }
                if (oomTripped.get()) {
                    TalnoLorClient.LOGGER.warn("Preload aborted: direct memory OOM tripped, {} preloaded, {} skipped",
                        preloaded, skipped);
                    break;
                }
                // Ids already in the cache are counted as skipped before any memory check is made.
                if (PcmBufferCache.getInstance().getCached(id) != null) {
                    skipped++;
                    continue;
                }

                // Check direct memory headroom before each decode
                if (!hasDirectMemoryHeadroom()) {
                    long jmxUsedNow = getJmxDirectMemoryUsed();
                    TalnoLorClient.LOGGER.warn("Preload stopped: direct memory pressure ({}MB used, {}MB heap cached), {} preloaded",
                        jmxUsedNow >= 0 ? jmxUsedNow / 1024 / 1024 : "?",
                        PcmBufferCache.getInstance().memoryUsed() / 1024 / 1024, preloaded);
                    break;
                }

                // preload returns false for ids that are cached, in progress, failed, too long or
                // stale, and all of these are counted as skipped.
                if (preload(id, resourceManager)) preloaded++;
                else skipped++;
                // Request a GC every 20 sounds
                gcCounter++;
                // gcCounter counts only ids that reached preload, so the 20th, 40th and so on of
                // those ids requests a collection whether or not that id was stored.
                if (gcCounter % 20 == 0) System.gc();
            }
            long jmxUsedEnd = getJmxDirectMemoryUsed();
            TalnoLorClient.LOGGER.info(
                "Sound preloading complete: {} cached, {} skipped, {}MB heap cached, direct mem={}MB",
                preloaded, skipped, PcmBufferCache.getInstance().memoryUsed() / 1024 / 1024,
                jmxUsedEnd >= 0 ? jmxUsedEnd / 1024 / 1024 : "?"
            );
        }, EXECUTOR);
    }

    /**
     * Cached direct memory limit, resolved once by reflection.
     */
    private static volatile long cachedDirectMemoryLimit = -1;

    /**
     * Example: with a limit of 1024 MB and 900 MB used, 124 MB is left, under the 128 MB margin,
     * so preloading stops. With 100 MB at session start, 620 MB used is 520 MB of growth, over 512
     * MB, and also stops. A limit of 0 or less skips the first test.
     */
    private static boolean hasDirectMemoryHeadroom() {
        try {
            long limit = resolveDirectMemoryLimit();
            long used = getJmxDirectMemoryUsed();
            if (used < 0) return true; // JMX unavailable — allow preload

            // Check off-heap headroom
            if (limit > 0 && limit - used < DIRECT_MEMORY_SAFETY_MARGIN) return false;

            // Check absolute growth since the preload session started
            if ((used - sessionStartDirectUsed) > MAX_SESSION_DIRECT_GROWTH) return false;

            return true;
        } catch (Exception e) {
            return true; // unable to measure — allow, preload() catches OOM
        }
    }

    /**
     * Scans the platform buffer pools for the one named direct. Returns -1 when no such pool
     * exists or JMX throws, and callers treat that as unknown.
     */
    private static long getJmxDirectMemoryUsed() {
        try {
            for (BufferPoolMXBean pool : ManagementFactory.getPlatformMXBeans(BufferPoolMXBean.class)) {
                if ("direct".equals(pool.getName())) {
                    return pool.getMemoryUsed();
                }
            }
        } catch (Exception ignored) {}
        return -1;
    }

    // Resolved once, with fallbacks for different JDK versions
    private static long resolveDirectMemoryLimit() {
        // -1 marks the limit as not yet resolved; the second check under the class lock lets only
        // one thread run the reflection.
        if (cachedDirectMemoryLimit != -1) return cachedDirectMemoryLimit;
        synchronized (SoundPreloader.class) {
            if (cachedDirectMemoryLimit != -1) return cachedDirectMemoryLimit;
            // Any exception, such as the class being absent or not accessible, falls through to
            // the next lookup, ending with the heap maximum from Runtime.maxMemory.
            try {
                Class<?> vmClass = Class.forName("jdk.internal.misc.VM");
                Method maxDirect = vmClass.getDeclaredMethod("maxDirectMemory");
                maxDirect.setAccessible(true);
                cachedDirectMemoryLimit = (Long) maxDirect.invoke(null);
                return cachedDirectMemoryLimit;
            } catch (Exception e) {
                try {
                    Class<?> vmClass = Class.forName("sun.misc.VM");
                    Method maxDirect = vmClass.getDeclaredMethod("maxDirectMemory");
                    maxDirect.setAccessible(true);
                    cachedDirectMemoryLimit = (Long) maxDirect.invoke(null);
                    return cachedDirectMemoryLimit;
                } catch (Exception e2) {
                    // Fallback: heap max
                    cachedDirectMemoryLimit = Runtime.getRuntime().maxMemory();
                    return cachedDirectMemoryLimit;
                }
            }
        }
    }

    /**
     * Stops the executor that is current at call time: queued tasks may finish within 5 seconds,
     * after which shutdownNow interrupts them. An interrupt received while waiting is set again on
     * the calling thread.
     */
    public static void shutdown() {
        EXECUTOR.shutdown();
        try {
            if (!EXECUTOR.awaitTermination(5, TimeUnit.SECONDS)) {
                EXECUTOR.shutdownNow();
            }
        } catch (InterruptedException e) {
            EXECUTOR.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Returns true only when a decoded sound was stored. A missing resource makes orElseThrow
     * throw NoSuchElementException, which the general catch logs.
     */
    private static boolean preload(class_2960 id, class_3300 resourceManager) {
        // Captured again here so that a bump during the decode discards the result instead of
        // caching it.
        int generation = reloadGeneration;
        if (PcmBufferCache.getInstance().getCached(id) != null) return false;
        // Skip ids already being preloaded
        if (inProgress.putIfAbsent(id, Boolean.TRUE) != null) return false;
        try {
            String path = id.method_12832();
            boolean patternMatch = PRELOAD_PATTERN.matcher(path).matches();

            try (InputStream stream = resourceManager.method_14486(id).orElseThrow().method_14482()) {
                OggDecoder.DecodedPcm pcm = OggDecoder.decode(id, stream);
                if (pcm == null) return false;

                // Sounds outside the pattern are kept only if shorter than 2 seconds
                if (!patternMatch) {
                    // Example: 44100 Hz, 2 channels and 16 bits give 176400 bytes per second, so a
                    // 352800 byte buffer lasts 2.0 seconds and is rejected because the test is
                    // inclusive.
                    int bytesPerSecond = (int) (pcm.format().getSampleRate()
                            * pcm.format().getChannels() * (pcm.format().getSampleSizeInBits() / 8.0));
                    // A zero or negative rate, as when a format field is
                    // AudioFormat.NOT_SPECIFIED, rejects the sound instead of being used as a
                    // divisor.
                    if (bytesPerSecond <= 0) return false;
                    // capacity equals the PCM byte count because OggDecoder allocates its heap
                    // copy at exactly the decoded size.
                    float duration = (float) pcm.buffer().capacity() / bytesPerSecond;
                    if (duration >= 2.0f) return false;
                }

                if (generation != reloadGeneration) return false;
                PcmBufferCache.getInstance().put(id, pcm);
                return true;
            }
        } catch (OutOfMemoryError e) {
            // Trip the OOM flag so the preloader loop aborts
            oomTripped.set(true);
            TalnoLorClient.LOGGER.warn("OOM during preload of {}, aborting remaining preloads", id, e);
            return false;
        } catch (Exception e) {
            TalnoLorClient.LOGGER.warn("Failed to preload sound {}", id, e);
            return false;
        } finally {
            // Runs on every exit, including the early returns, so a failed or rejected id can be
            // tried again in a later run.
            inProgress.remove(id);
        }
    }
}
