/*
 * Holds shared occlusion state behind static accessors: class_1113-keyed VolumeState objects in a
 * synchronized weak-keyed map, pending occlusion futures in a concurrent map, and a generation
 * counter. Both clear methods increment the generation, cancel every pending future and empty the
 * pending map. clearAll also drops all volume states.
 */
package com.talnolor.occlusion;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1113;
import net.minecraft.class_2338;

/**
 * Runtime state containers used by occlusion systems.
 */
public final class OcclusionState {

    public static class VolumeState {
        public float baseVolume = 1.0f;
        public float targetGain = 1.0f;
        public float smoothedGain = 1.0f;
        public float lastAppliedVolume = -1.0f;
        public class_2338 lastOcclusionSourceBlock;
        public class_2338 lastOcclusionListenerBlock;
    }

    /**
     * Weak keys let an entry vanish once its key is no longer strongly referenced elsewhere.
     * Iterating the map returned by volumeStates requires synchronizing on the map itself.
     */
    private static final Map<class_1113, VolumeState> VOLUME_STATES =
            Collections.synchronizedMap(new WeakHashMap<>());

    public record PendingOcclusion(CompletableFuture<Float> future, long dispatchGen) {
    }

    private static final Map<class_1113, PendingOcclusion> PENDING_OCCLUSION =
            new ConcurrentHashMap<>();

    private static volatile long occlusionGeneration = 0L;

    private OcclusionState() {
    }

    public static Map<class_1113, VolumeState> volumeStates() {
        return VOLUME_STATES;
    }

    public static Map<class_1113, PendingOcclusion> pendingOcclusion() {
        return PENDING_OCCLUSION;
    }

    public static long generation() {
        return occlusionGeneration;
    }

    public static void clearAll() {
        occlusionGeneration++;
        VOLUME_STATES.clear();
        for (PendingOcclusion pending : PENDING_OCCLUSION.values()) {
            // cancel(false) completes the future with a CancellationException, so stages chained
            // on it see it as cancelled.
            pending.future().cancel(false);
        }
        PENDING_OCCLUSION.clear();
    }

    public static void advanceOcclusionGeneration() {
        occlusionGeneration++;
        for (PendingOcclusion pending : PENDING_OCCLUSION.values()) {
            pending.future().cancel(false);
        }
        PENDING_OCCLUSION.clear();
    }

}
