/*
 * Keeps decoded PCM sounds in an access-ordered map keyed by class_2960 and bounds the total heap
 * bytes of their buffers; one ReentrantLock guards both the map and the byte tally. getOrDecode
 * checks the map, decodes outside the lock through OggDecoder, then rechecks and inserts, while
 * put stores entries decoded elsewhere, such as by SoundPreloader. Every insertion updates
 * currentMemoryUsage from buffer capacity and calls evictToLimit, which drops the least recently
 * accessed entries first. When the decode cache is disabled in the config, getOrDecode decodes on
 * every call and stores nothing.
 */
package com.talnolor.cache;

import com.talnolor.TalnoLorClient;

import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import net.minecraft.class_2960;

public class PcmBufferCache {

    private static final PcmBufferCache INSTANCE = new PcmBufferCache();

    private final AtomicInteger cacheHits = new AtomicInteger(0);
    private final AtomicInteger cacheMisses = new AtomicInteger(0);
    /**
     * Sum of the buffer capacities of the entries in cache; read and written only while lock is
     * held.
     */
    private long currentMemoryUsage = 0;

    /**
     * The true access-order flag makes get and put move an entry to the end, so iteration starts
     * at the least recently used entry.
     */
    private final LinkedHashMap<class_2960, OggDecoder.DecodedPcm> cache =
            new LinkedHashMap<>(16, 0.75f, true);
    private final ReentrantLock lock = new ReentrantLock();

    private PcmBufferCache() {
    }

    public static PcmBufferCache getInstance() {
        return INSTANCE;
    }

    public OggDecoder.DecodedPcm getOrDecode(class_2960 soundId, InputStream oggStream) {
        // Uncached path: the hit and miss counters are not touched, and an OutOfMemoryError from
        // decode becomes null.
        if (!TalnoLorClient.getConfig().phase2.enableDecodeCache) {
            try {
                return OggDecoder.decode(soundId, oggStream);
            } catch (OutOfMemoryError e) {
                TalnoLorClient.LOGGER.warn("OOM decoding {} (no cache), skipping", soundId);
                return null;
            }
        }

        lock.lock();
        try {
            OggDecoder.DecodedPcm cached = cache.get(soundId);
            if (cached != null) {
                cacheHits.incrementAndGet();
                return cached;
            }
        } finally {
            lock.unlock();
        }
        // A miss is counted once for every call that reaches decode, even if another thread stores
        // the same id first.
        cacheMisses.incrementAndGet();

        OggDecoder.DecodedPcm decoded;
        // The lock is not held while decoding, so two callers can decode the same id at the same
        // time.
        try {
            decoded = OggDecoder.decode(soundId, oggStream);
        } catch (OutOfMemoryError e) {
            TalnoLorClient.LOGGER.warn("OOM decoding {} for cache, skipping", soundId);
            return null;
        }

        lock.lock();
        try {
            // Recheck after decoding: if another caller stored this id meanwhile, its entry is
            // returned and this decode is discarded, so both callers get the first stored result.
            OggDecoder.DecodedPcm cached = cache.get(soundId);
            if (cached != null) {
                cacheHits.incrementAndGet();
                return cached;
            }
            if (decoded != null) {
                OggDecoder.DecodedPcm old = cache.put(soundId, decoded);
                // When replacing an entry, the old buffer's bytes are subtracted first so the
                // tally keeps matching the map.
                if (old != null) currentMemoryUsage -= old.buffer().capacity();
                currentMemoryUsage += decoded.buffer().capacity();
                // May evict the entry just stored, for example when maxCacheMemoryMB is 0 and the
                // cap is 0 bytes; decoded is still returned to the caller.
                evictToLimit();
            }
            return decoded;
        } finally {
            lock.unlock();
        }
    }

    public OggDecoder.DecodedPcm getCached(class_2960 soundId) {
        lock.lock();
        try {
            OggDecoder.DecodedPcm result = cache.get(soundId);
            // Counts a hit but never a miss, so every successful getCached probe raises the rate
            // reported by getHitRate.
            if (result != null) cacheHits.incrementAndGet();
            return result;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Hits divided by hits plus misses: 3 hits and 1 miss give 0.75. With no lookups yet it
     * returns 0 instead of dividing by zero.
     */
    public float getHitRate() {
        int h = cacheHits.get();
        int m = cacheMisses.get();
        int total = h + m;
        if (total == 0) return 0.0f;
        return (float) h / total;
    }

    public void put(class_2960 soundId, OggDecoder.DecodedPcm pcm) {
        lock.lock();
        try {
            if (pcm != null) {
                OggDecoder.DecodedPcm old = cache.put(soundId, pcm);
                if (old != null) currentMemoryUsage -= old.buffer().capacity();
                currentMemoryUsage += pcm.buffer().capacity();
                evictToLimit();
            }
        } finally {
            lock.unlock();
        }
    }

    // Hard cap of 128MB regardless of the configured limit
    private static final long MAX_CACHE_HARD_CAP = 128L * 1024 * 1024;

    /**
     * The caller must hold lock. With maxCacheMemoryMB at 64 the limit is 67108864 bytes, while a
     * setting of 256 is held to the fixed 128 MB. Entries are removed from the front of the map,
     * the least recently used, until the tally fits.
     */
    private void evictToLimit() {
        long maxBytes = TalnoLorClient.getConfig().phase2.maxCacheMemoryMB * 1024L * 1024L;
        long hardCap = Math.min(maxBytes, MAX_CACHE_HARD_CAP);
        Iterator<Map.Entry<class_2960, OggDecoder.DecodedPcm>> it = cache.entrySet().iterator();
        while (currentMemoryUsage > hardCap && it.hasNext()) {
            Map.Entry<class_2960, OggDecoder.DecodedPcm> entry = it.next();
            OggDecoder.DecodedPcm val = entry.getValue();
            if (val != null) currentMemoryUsage -= val.buffer().capacity();
            it.remove();
        }
        // Reached only when every entry has been removed and the tally is still above the cap, as
        // with a negative configured limit; the map and the tally are then reset.
        if (currentMemoryUsage > hardCap) {
            TalnoLorClient.LOGGER.warn("PcmBufferCache exceeded hard cap ({}MB), forcing full clear",
                    hardCap / 1024 / 1024);
            cache.clear();
            currentMemoryUsage = 0;
        }
    }

    public void clear() {
        lock.lock();
        try {
            cache.clear();
            currentMemoryUsage = 0;
        } finally {
            lock.unlock();
        }
    }

    public int size() {
        lock.lock();
        try {
            return cache.size();
        } finally {
            lock.unlock();
        }
    }

    public long memoryUsed() {
        lock.lock();
        try {
            return currentMemoryUsage;
        } finally {
            lock.unlock();
        }
    }

    /**
     * @deprecated Use {@link #memoryUsed()} — both return heap bytes, not native memory.
     */
    @Deprecated
    public long nativeMemoryUsed() {
        return memoryUsed();
    }
}
