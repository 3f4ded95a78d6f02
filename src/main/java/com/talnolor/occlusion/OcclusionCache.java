/*
 * Caches occlusion values for pairs of block positions, keyed by their two packed longs, in three
 * size-capped maps. The static map keeps values until eviction or invalidation, the dynamic map
 * expires them after a configured number of ticks, and the provisional map keeps them only for the
 * tick they were written. Callers move time forward with advanceTick. They read with get or
 * getNormalized and write with put or putNormalized, picking static or dynamic with the flag. A
 * miss comes back as NaN. LOCK guards static data, and DYNAMIC_LOCK guards the dynamic and
 * provisional maps and their tick maps.
 */
package com.talnolor.occlusion;

import com.talnolor.TalnoLorClient;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.class_2338;

public class OcclusionCache {

    /**
     * The key is directional, so (a, b) and (b, a) are different entries unless built through
     * normalizedKey, which sorts the two longs.
     */
    private record OcclusionKey(long sourcePacked, long listenerPacked) {
    }

    /**
     * Guards STATIC_CACHE only. No method holds it together with DYNAMIC_LOCK, so the two locks
     * are never nested.
     */
    private static final Object LOCK = new Object();
    private static final int MAX_STATIC_ENTRIES = 1024;
    /**
     * The true argument selects access order, which makes this an LRU map. Each get or put moves
     * the entry to the end, and removeEldestEntry drops the least recently used entry once a put
     * brings the size to 1025.
     */
    private static final Map<OcclusionKey, Float> STATIC_CACHE = new LinkedHashMap<OcclusionKey, Float>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<OcclusionKey, Float> eldest) {
            return size() > MAX_STATIC_ENTRIES;
        }
    };

    /**
     * Guards DYNAMIC_CACHE, DYNAMIC_TICK, PROVISIONAL_CACHE and PROVISIONAL_TICK. Each value map
     * is read and written together with its tick map under this lock.
     */
    private static final Object DYNAMIC_LOCK = new Object();
    private static final int MAX_DYNAMIC_ENTRIES = 512;
    private static final Map<OcclusionKey, Float> DYNAMIC_CACHE = new LinkedHashMap<OcclusionKey, Float>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<OcclusionKey, Float> eldest) {
            return size() > MAX_DYNAMIC_ENTRIES;
        }
    };
    /**
     * Records currentTick at the moment each dynamic value was put. Freshness is judged from this
     * map, not from DYNAMIC_CACHE.
     */
    private static final Map<OcclusionKey, Long> DYNAMIC_TICK = new LinkedHashMap<OcclusionKey, Long>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<OcclusionKey, Long> eldest) {
            return size() > MAX_DYNAMIC_ENTRIES;
        }
    };

    private static final Map<OcclusionKey, Float> PROVISIONAL_CACHE = new LinkedHashMap<OcclusionKey, Float>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<OcclusionKey, Float> eldest) {
            return size() > MAX_DYNAMIC_ENTRIES;
        }
    };
    private static final Map<OcclusionKey, Long> PROVISIONAL_TICK = new LinkedHashMap<OcclusionKey, Long>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<OcclusionKey, Long> eldest) {
            return size() > MAX_DYNAMIC_ENTRIES;
        }
    };

    /**
     * A provisional value is fresh only while its age is under 1, which means during the tick it
     * was written. Written at tick 5, a read at tick 5 hits, and a read at tick 6 removes it.
     */
    private static final int PROVISIONAL_TTL_TICKS = 1;

    /**
     * Only static and dynamic reads bump these counters; provisional reads leave both alone.
     */
    private static final AtomicInteger cacheHits = new AtomicInteger(0);
    private static final AtomicInteger cacheMisses = new AtomicInteger(0);

    private static final AtomicLong currentTick = new AtomicLong(0);

    /**
     * Gives hits over all counted lookups since the last resetCounters, so 30 hits and 10 misses
     * give 0.75. It returns 0 when nothing has been counted, which avoids a 0/0 NaN.
     */
    public static float getHitRate() {
        int hits = cacheHits.get();
        int misses = cacheMisses.get();
        int total = hits + misses;
        return total == 0 ? 0.0f : (float) hits / total;
    }

    public static void resetCounters() {
        cacheHits.set(0);
        cacheMisses.set(0);
    }

    /**
     * This is the only way dynamic and provisional entries age. Without calls here, dynamic
     * entries stay fresh indefinitely when the configured lifetime is positive.
     */
    public static void advanceTick() {
        currentTick.incrementAndGet();
    }

    private static OcclusionKey normalizedKey(class_2338 posA, class_2338 posB) {
        long packedA = posA.method_10063();
        long packedB = posB.method_10063();
        // Putting the smaller long first makes the key independent of order, so a value stored for
        // (A, B) is found for (B, A). It is also the same entry a directional call finds when its
        // source long is the smaller one.
        return packedA <= packedB ? new OcclusionKey(packedA, packedB) : new OcclusionKey(packedB, packedA);
    }

    public static float getNormalized(class_2338 posA, class_2338 posB, boolean isStatic) {
        OcclusionKey key = normalizedKey(posA, posB);

        if (isStatic) {
            synchronized (LOCK) {
                Float val = STATIC_CACHE.get(key);
                if (val != null) {
                    cacheHits.incrementAndGet();
                } else {
                    cacheMisses.incrementAndGet();
                }
                // NaN signals a miss. Callers must test with Float.isNaN because NaN never equals
                // itself, and a stored NaN reads the same as a miss.
                return val != null ? val : Float.NaN;
            }
        } else {
            synchronized (DYNAMIC_LOCK) {
                Long lastTick = DYNAMIC_TICK.get(key);
                // The lifetime is read from config on every lookup, so a config change applies at
                // once to entries already stored.
                int cacheTicks = TalnoLorClient.getConfig().phase4.occlusionCacheTicks;

                // Fresh means an age below the configured tick count. Stored at tick 10 with
                // occlusionCacheTicks 3, reads at ticks 10 to 12 hit, and the read at tick 13 (age
                // 3) misses. A value of 0 or less makes every dynamic read a miss.
                if (lastTick != null && (currentTick.get() - lastTick) < cacheTicks) {
                    Float val = DYNAMIC_CACHE.get(key);
                    if (val != null) {
                        cacheHits.incrementAndGet();
                    } else {
                        // A fresh tick with no stored value still counts as a miss.
                        cacheMisses.incrementAndGet();
                    }
                    return val != null ? val : Float.NaN;
                }

                // Expired pairs are deleted here rather than on a timer. The maps therefore shrink
                // only on reads, invalidation, resets or LRU eviction.
                removeStaleDynamicEntry(key, lastTick);
                cacheMisses.incrementAndGet();
                return Float.NaN;
            }
        }
    }

    public static void putNormalized(class_2338 posA, class_2338 posB, boolean isStatic, float value) {
        OcclusionKey key = normalizedKey(posA, posB);

        if (isStatic) {
            synchronized (LOCK) {
                STATIC_CACHE.put(key, value);
            }
        } else {
            synchronized (DYNAMIC_LOCK) {
                DYNAMIC_CACHE.put(key, value);
                // Stamping the current tick restarts the entry's lifetime, even when it overwrites
                // a value that was still fresh.
                DYNAMIC_TICK.put(key, currentTick.get());
            }
        }
    }

    public static float get(class_2338 source, class_2338 listener, boolean isStatic) {
        // The source long always goes first here, unlike in getNormalized.
        OcclusionKey key = new OcclusionKey(source.method_10063(), listener.method_10063());

        if (isStatic) {
            synchronized (LOCK) {
                Float val = STATIC_CACHE.get(key);
                if (val != null) {
                    cacheHits.incrementAndGet();
                } else {
                    cacheMisses.incrementAndGet();
                }
                return val != null ? val : Float.NaN;
            }
        } else {
            synchronized (DYNAMIC_LOCK) {
                Long lastTick = DYNAMIC_TICK.get(key);
                int cacheTicks = TalnoLorClient.getConfig().phase4.occlusionCacheTicks;

                if (lastTick != null && (currentTick.get() - lastTick) < cacheTicks) {
                    Float val = DYNAMIC_CACHE.get(key);
                    if (val != null) {
                        cacheHits.incrementAndGet();
                    } else {
                        cacheMisses.incrementAndGet();
                    }
                    return val != null ? val : Float.NaN;
                }

                removeStaleDynamicEntry(key, lastTick);
                cacheMisses.incrementAndGet();
                return Float.NaN;
            }
        }
    }

    public static void put(class_2338 source, class_2338 listener, boolean isStatic, float value) {
        OcclusionKey key = new OcclusionKey(source.method_10063(), listener.method_10063());

        if (isStatic) {
            synchronized (LOCK) {
                STATIC_CACHE.put(key, value);
            }
        } else {
            synchronized (DYNAMIC_LOCK) {
                DYNAMIC_CACHE.put(key, value);
                DYNAMIC_TICK.put(key, currentTick.get());
            }
        }
    }

    public static float getProvisional(class_2338 source, class_2338 listener) {
        OcclusionKey key = new OcclusionKey(source.method_10063(), listener.method_10063());
        synchronized (DYNAMIC_LOCK) {
            return getProvisionalLocked(key);
        }
    }

    public static float getProvisionalNormalized(class_2338 posA, class_2338 posB) {
        OcclusionKey key = normalizedKey(posA, posB);
        synchronized (DYNAMIC_LOCK) {
            return getProvisionalLocked(key);
        }
    }

    /**
     * The caller must hold DYNAMIC_LOCK. Unlike the dynamic lookups, this reads no config and
     * touches neither hit nor miss counter, and it removes an expired entry on the way out.
     */
    private static float getProvisionalLocked(OcclusionKey key) {
        Long lastTick = PROVISIONAL_TICK.get(key);
        if (lastTick != null && (currentTick.get() - lastTick) < PROVISIONAL_TTL_TICKS) {
            Float val = PROVISIONAL_CACHE.get(key);
            return val != null ? val : Float.NaN;
        }
        if (lastTick != null) {
            PROVISIONAL_CACHE.remove(key);
            PROVISIONAL_TICK.remove(key);
        }
        return Float.NaN;
    }

    public static void putProvisional(class_2338 source, class_2338 listener, float value) {
        OcclusionKey key = new OcclusionKey(source.method_10063(), listener.method_10063());
        synchronized (DYNAMIC_LOCK) {
            PROVISIONAL_CACHE.put(key, value);
            PROVISIONAL_TICK.put(key, currentTick.get());
        }
    }

    public static void putProvisionalNormalized(class_2338 posA, class_2338 posB, float value) {
        OcclusionKey key = normalizedKey(posA, posB);
        synchronized (DYNAMIC_LOCK) {
            PROVISIONAL_CACHE.put(key, value);
            PROVISIONAL_TICK.put(key, currentTick.get());
        }
    }

    /**
     * Also sets the tick counter back to 0, under the same lock as the clear: if the maps still
     * held ticks from before the reset, age would go negative and those entries would look fresh.
     */
    public static void reset() {
        synchronized (LOCK) {
            STATIC_CACHE.clear();
        }
        synchronized (DYNAMIC_LOCK) {
            DYNAMIC_CACHE.clear();
            DYNAMIC_TICK.clear();
            PROVISIONAL_CACHE.clear();
            PROVISIONAL_TICK.clear();
            currentTick.set(0);
        }
    }

    /**
     * The static map and the tick counter are left alone. Keeping the counter running is harmless
     * because every stored tick is cleared here.
     */
    public static void resetDynamic() {
        synchronized (DYNAMIC_LOCK) {
            DYNAMIC_CACHE.clear();
            DYNAMIC_TICK.clear();
            PROVISIONAL_CACHE.clear();
            PROVISIONAL_TICK.clear();
        }
    }

    public static void resetStaticOnly() {
        synchronized (LOCK) {
            STATIC_CACHE.clear();
        }
    }

    /**
     * Removes each static pair with at least one endpoint inside the inclusive box. It scans every
     * entry, so the cost grows with the cache size, up to 1024.
     */
    public static void invalidateStaticInRegion(int minBlockX, int minBlockY, int minBlockZ, int maxBlockX, int maxBlockY, int maxBlockZ) {
        synchronized (LOCK) {
            STATIC_CACHE.entrySet().removeIf(entry -> {
                long srcPacked = entry.getKey().sourcePacked();
                long lstPacked = entry.getKey().listenerPacked();
                return isInRegion(srcPacked, minBlockX, minBlockY, minBlockZ, maxBlockX, maxBlockY, maxBlockZ) ||
                       isInRegion(lstPacked, minBlockX, minBlockY, minBlockZ, maxBlockX, maxBlockY, maxBlockZ);
            });
        }
    }

    /**
     * Half-width used by invalidateDynamicNearBlock. Three blocks on each side give a 7 x 7 x 7
     * box around the block.
     */
    public static final int INVALIDATE_RADIUS = 3;

    public static void invalidateDynamicInRegion(int minBlockX, int minBlockY, int minBlockZ, int maxBlockX, int maxBlockY, int maxBlockZ) {
        synchronized (DYNAMIC_LOCK) {
            DYNAMIC_CACHE.entrySet().removeIf(entry -> {
                long srcPacked = entry.getKey().sourcePacked();
                long lstPacked = entry.getKey().listenerPacked();
                return isInRegion(srcPacked, minBlockX, minBlockY, minBlockZ, maxBlockX, maxBlockY, maxBlockZ) ||
                       isInRegion(lstPacked, minBlockX, minBlockY, minBlockZ, maxBlockX, maxBlockY, maxBlockZ);
            });
            // The tick map is filtered with the same test so that it keeps matching DYNAMIC_CACHE.
            DYNAMIC_TICK.keySet().removeIf(key -> {
                long srcPacked = key.sourcePacked();
                long lstPacked = key.listenerPacked();
                return isInRegion(srcPacked, minBlockX, minBlockY, minBlockZ, maxBlockX, maxBlockY, maxBlockZ) ||
                       isInRegion(lstPacked, minBlockX, minBlockY, minBlockZ, maxBlockX, maxBlockY, maxBlockZ);
            });
            invalidateProvisionalInRegion(minBlockX, minBlockY, minBlockZ, maxBlockX, maxBlockY, maxBlockZ);
        }
    }

    /**
     * Takes no lock of its own and relies on the caller holding DYNAMIC_LOCK, as
     * invalidateDynamicInRegion does.
     */
    private static void invalidateProvisionalInRegion(int minBlockX, int minBlockY, int minBlockZ, int maxBlockX, int maxBlockY, int maxBlockZ) {
        PROVISIONAL_CACHE.entrySet().removeIf(entry -> {
            long srcPacked = entry.getKey().sourcePacked();
            long lstPacked = entry.getKey().listenerPacked();
            return isInRegion(srcPacked, minBlockX, minBlockY, minBlockZ, maxBlockX, maxBlockY, maxBlockZ) ||
                   isInRegion(lstPacked, minBlockX, minBlockY, minBlockZ, maxBlockX, maxBlockY, maxBlockZ);
        });
        PROVISIONAL_TICK.keySet().removeIf(key -> {
            long srcPacked = key.sourcePacked();
            long lstPacked = key.listenerPacked();
            return isInRegion(srcPacked, minBlockX, minBlockY, minBlockZ, maxBlockX, maxBlockY, maxBlockZ) ||
                   isInRegion(lstPacked, minBlockX, minBlockY, minBlockZ, maxBlockX, maxBlockY, maxBlockZ);
        });
    }

    /**
     * Only the dynamic and provisional maps are touched, so static values near the block stay. For
     * example, block (10, 64, -5) clears pairs with an endpoint in x 7..13, y 61..67, z -8..-2.
     */
    public static void invalidateDynamicNearBlock(int blockX, int blockY, int blockZ) {
        invalidateDynamicInRegion(
            blockX - INVALIDATE_RADIUS, blockY - INVALIDATE_RADIUS, blockZ - INVALIDATE_RADIUS,
            blockX + INVALIDATE_RADIUS, blockY + INVALIDATE_RADIUS, blockZ + INVALIDATE_RADIUS
        );
    }

    /**
     * The caller holds DYNAMIC_LOCK. A null lastTick means the pair was never stored or was
     * already removed, so there is nothing to delete.
     */
    private static void removeStaleDynamicEntry(OcclusionKey key, Long lastTick) {
        if (lastTick != null) {
            DYNAMIC_CACHE.remove(key);
            DYNAMIC_TICK.remove(key);
        }
    }

    // Unpacks a packed block position (26-bit x, 26-bit z, 12-bit y) with sign extension.
    private static boolean isInRegion(long packedPos, int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        int x = (int) (packedPos >> 38 & 0x3FFFFFF);
        int z = (int) (packedPos >> 12 & 0x3FFFFFF);
        int y = (int) (packedPos & 0xFFF);
        // A raw x field of 0x3FFFFFF has bit 25 set, and OR-ing in the upper six bits gives
        // 0xFFFFFFFF, which is -1. The same happens for y with bit 11, so x and z span
        // -33554432..33554431 and y spans -2048..2047.
        if ((x & 0x2000000) != 0) x |= 0xFC000000;
        if ((z & 0x2000000) != 0) z |= 0xFC000000;
        if ((y & 0x800) != 0) y |= 0xFFFFF000;
        // All six bounds are inclusive.
        return x >= minX && x <= maxX && y >= minY && y <= maxY && z >= minZ && z <= maxZ;
    }
}
