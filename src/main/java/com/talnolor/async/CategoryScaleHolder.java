package com.talnolor.async;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Thread-safe holder for per-source category volume scales.
 * Uses immutable map + AtomicReference to avoid lock contention.
 */
public final class CategoryScaleHolder {

    private static final AtomicReference<Map<Integer, Float>> scales =
            new AtomicReference<>(Map.of());

    private CategoryScaleHolder() {}

    /**
     * Returns the category volume scale for the given OpenAL source ID.
     * Defaults to 1.0F if not found.
     *
     * @param sourceId the OpenAL source ID
     * @return the category volume scale (1.0F if not found)
     */
    public static float getScale(int sourceId) {
        return scales.get().getOrDefault(sourceId, 1.0F);
    }

    /**
     * Updates the scales map from the given list of source updates.
     * Creates a new HashMap snapshot and sets via AtomicReference.
     *
     * @param updates the list of source updates containing category volume scales
     */
    public static void updateFrom(List<SourceUpdate> updates) {
        // The map is presized to twice the update count to avoid rehashing.
        Map<Integer, Float> newScales = new HashMap<>(updates.size() * 2);
        for (SourceUpdate update : updates) {
            int sourceId = update.sourceId();
            // Source IDs of 0 or below are skipped; getScale then returns 1.0 for them.
            if (sourceId > 0) {
                newScales.put(sourceId, update.categoryVolumeScale());
            }
        }
        // Replaces the whole map, so sources missing from this update drop back to the 1.0
        // default.
        scales.set(Map.copyOf(newScales));
    }

    /**
     * Removes a single source's entry from the scales map.
     * Uses copy-on-write to remain thread-safe.
     *
     * @param sourceId the OpenAL source ID to remove
     */
    public static void remove(int sourceId) {
        if (sourceId <= 0) return;
        Map<Integer, Float> current;
        Map<Integer, Float> next;
        // Compare-and-set loop: if updateFrom or clear swaps the map mid-copy, the removal retries
        // against the newer map instead of overwriting it.
        do {
            current = scales.get();
            if (!current.containsKey(sourceId)) return;
            Map<Integer, Float> copy = new HashMap<>(current);
            copy.remove(sourceId);
            next = Map.copyOf(copy);
        } while (!scales.compareAndSet(current, next));
    }

    /**
     * Clears all cached scales.
     */
    public static void clear() {
        scales.set(Map.of());
    }
}
