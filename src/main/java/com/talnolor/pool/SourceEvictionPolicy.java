package com.talnolor.pool;

import com.talnolor.config.AEPConfig;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_243;

/**
 * Handles the decision logic for evicting audio sources when the pool is full.
 * <p>
 * Uses a single pass over the sources instead of sorting.
 */
public class SourceEvictionPolicy {

    /** New sounds are protected from eviction for this many ms. */
    public static final long EVICTION_GRACE_PERIOD_MS = 500L;

    /**
     * Selects a candidate to evict from the provided collection of active sources.
     * <p>
     * Logic:
     * 1. Skip sources within the grace period.
     * 2. Ambient and far-loop sources share the ambient category limit.
     * 3. Find sources whose category is at or over its limit (Per-category limit).
     * 4. Otherwise, find the lowest-priority (highest eviction order) source
     * that is lower priority than the requestor.
     * <p>
     * Ties are broken with {@link #compareForEviction}.
     */
    public static PooledSource selectEvictionCandidate(
        Collection<PooledSource> sources, 
        SourcePriority requestedPriority, 
        class_243 listenerPos,
        AEPConfig config
    ) {
        // An empty pool yields no candidate.
        if (sources.isEmpty()) return null;

        long now = System.currentTimeMillis();
        
        // Pass 1: count sources per category
        Map<SourcePriority, Integer> categoryCounts = new HashMap<>();
        for (PooledSource s : sources) {
            // Counts include sources still inside the grace period, so young sources can push a
            // category over its limit even though they cannot be chosen themselves.
            categoryCounts.merge(s.priority, 1, Integer::sum);
        }

        int ambientLoopFarCount = categoryCounts.getOrDefault(SourcePriority.AMBIENT, 0) + 
                                  categoryCounts.getOrDefault(SourcePriority.LOOP_FAR, 0);
        int ambientLoopFarLimit = config.phase1.maxAmbientSources;

        PooledSource lowestPriorityCandidate = null;
        PooledSource bestOverLimitCandidate = null;

        // Pass 2: Find best eviction candidate in a single pass
        for (PooledSource s : sources) {
            // Respect grace period
            if (now - s.createTime < EVICTION_GRACE_PERIOD_MS) continue;

            // Per-category limits check
            int limit;
            int count;
            if (s.priority == SourcePriority.AMBIENT || s.priority == SourcePriority.LOOP_FAR) {
                limit = ambientLoopFarLimit;
                count = ambientLoopFarCount;
            } else {
                limit = getCategoryLimit(s.priority, config);
                count = categoryCounts.getOrDefault(s.priority, 0);
            }

            // An over-limit candidate may have a higher priority than the incoming sound; its
            // priority is not compared with the request here.
            if (count >= limit) {
                if (bestOverLimitCandidate == null) {
                    bestOverLimitCandidate = s;
                } else if (compareForEviction(s, bestOverLimitCandidate, listenerPos) < 0) {
                    bestOverLimitCandidate = s;
                }
            }

            // Priority-based candidate (only if lower than requested)
            if (s.priority.evictionOrder > requestedPriority.evictionOrder) {
                if (lowestPriorityCandidate == null) {
                    lowestPriorityCandidate = s;
                } else if (s.priority.evictionOrder > lowestPriorityCandidate.priority.evictionOrder) {
                    lowestPriorityCandidate = s;
                } else if (s.priority.evictionOrder == lowestPriorityCandidate.priority.evictionOrder) {
                    if (compareForEviction(s, lowestPriorityCandidate, listenerPos) < 0) {
                        lowestPriorityCandidate = s;
                    }
                }
            }
        }

        // Preference: Over-limit category first, then globally lowest priority.
        if (bestOverLimitCandidate != null) {
            // Over-limit sources are preferred even when a lower-priority candidate also exists.
            return bestOverLimitCandidate;
        }

        return lowestPriorityCandidate;
    }

    /**
     * Comparator-style selection for eviction: orders by squared distance to the
     * listener, then by last-used time. Returns negative if 'a' is preferred over 'b'.
     */
    private static int compareForEviction(PooledSource a, PooledSource b, class_243 listenerPos) {
        // Squared distance is enough for ordering and avoids a square root. A relative sound's
        // position is its offset from the listener.
        double distA = a.position.method_1025(a.sound.method_4787() ? class_243.field_1353 : listenerPos);
        double distB = b.position.method_1025(b.sound.method_4787() ? class_243.field_1353 : listenerPos);
        
        // A larger distance sorts first, so the farthest source is the preferred victim.
        int distCmp = Double.compare(distB, distA);
        if (distCmp != 0) return distCmp;
        
        // If distance is equal, fall back to last-used time: the least recently used goes first
        return Long.compare(a.lastUsedTime, b.lastUsedTime);
    }

    /**
     * Gets the configured maximum number of sources for a given priority category.
     */
    public static int getCategoryLimit(SourcePriority priority, AEPConfig config) {
        return switch (priority) {
            // MAX_VALUE means the count never reaches the limit, so critical sources never count
            // as over-limit.
            case CRITICAL -> Integer.MAX_VALUE; // Never limited by category
            case AMBIENT -> config.phase1.maxAmbientSources;
            case HOSTILE -> config.phase1.maxHostileSources;
            case BLOCK -> config.phase1.maxBlockSources;
            case MUSIC -> config.phase1.maxMusicSources;
            case LOOP_FAR -> config.phase1.maxAmbientSources; // Far loops share ambient limit
        };
    }
}
