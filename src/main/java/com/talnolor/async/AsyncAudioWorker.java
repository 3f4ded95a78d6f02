package com.talnolor.async;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.class_1657;
import net.minecraft.class_3419;

/**
 * Builds per-tick source updates on the tick thread and publishes them through a volatile
 * reference; generation counters let readers detect new states.
 */
public class AsyncAudioWorker {

    private volatile AudioState nextState;
    private volatile long lastTickTime;
    private final AtomicLong totalLagNanos = new AtomicLong(0);
    private final AtomicLong lagSampleCount = new AtomicLong(0);
    private final AtomicLong generation = new AtomicLong(0);
    /**
     * Starts at -1 while generation starts at 0, so isFresh can tell that nothing has been
     * consumed yet.
     */
    private final AtomicLong consumedGeneration = new AtomicLong(-1);

    public AsyncAudioWorker() {
        nextState = new AudioState(List.of(), 0L);
        lastTickTime = 0L;
    }

    /**
     * Called on client tick thread. Processes active sounds and updates nextState.
     */
    public void tick(List<ActiveSoundSnapshot> activeSounds, class_1657 player, float tickDelta) {
        lastTickTime = System.nanoTime();

        if (activeSounds == null || activeSounds.isEmpty()) {
            nextState = new AudioState(List.of(), System.nanoTime());
            // Bumped even for an empty tick, so consumers see the empty state as fresh and can drop
            // stale updates. Each bump follows its state, so a consumed generation never names a
            // newer state than the one returned.
            generation.incrementAndGet();
            return;
        }

        List<SourceUpdate> updates = new ArrayList<>(activeSounds.size());

        for (ActiveSoundSnapshot sound : activeSounds) {
            float gain = sound.volume();
            int priority = computePriority(sound.category());
            float categoryVolumeScale = computeCategoryVolumeScale(sound.category());

            updates.add(new SourceUpdate(
                    sound.soundId(),
                    sound.sourceId(),
                    sound.position(),
                    gain,
                    sound.pitch(),
                    priority,
                    false, // shouldStop
                    categoryVolumeScale
            ));
        }

        nextState = new AudioState(updates, System.nanoTime());
        generation.incrementAndGet();
    }

    /**
     * Assigns priority based on sound category.
     */
    public static int computePriority(class_3419 category) {
        // A null category gets the same middle priority, 3, as the default branch.
        if (category == null) return 3;
        return switch (category) {
            case field_15250, field_15248, field_15246 -> 0;
            case field_15247, field_15251 -> 1;
            case field_15245, field_15254 -> 2;
            case field_15252, field_15256 -> 3;
            case field_15253 -> 4;
            default -> 3;
        };
    }

    /**
     * Assigns a per-category volume scaling factor.
     */
    public static float computeCategoryVolumeScale(class_3419 category) {
        if (category == null) return 1.0f;
        return switch (category) {
            case field_15250, field_15248, field_15246 -> 1.0f;
            case field_15247, field_15253 -> 0.9f;
            case field_15251, field_15254 -> 0.85f;
            case field_15245 -> 0.8f;
            case field_15252, field_15256 -> 0.7f;
            default -> 1.0f;
        };
    }

    /**
     * Returns the latest computed audio state. Sets isFresh to false.
     * Record timestamp of when this state was consumed for lag measurement.
     *
     * @return current AudioState
     */
    public AudioState getLatest() {
        long now = System.nanoTime();
        // Measures time since the last tick; before the first tick lastTickTime is 0 and no sample
        // is taken.
        if (lastTickTime != 0L) {
            long lag = now - lastTickTime;
            totalLagNanos.addAndGet(lag);
            lagSampleCount.incrementAndGet();
        }
        // Generation and state are read separately; a tick landing in between has already stored
        // its state, so the newer state is returned and stays fresh until read again.
        consumedGeneration.set(generation.get());
        return nextState;
    }

    /**
     * Returns true if new state is available since last getLatest() call.
     */
    public boolean isFresh() {
        return generation.get() != consumedGeneration.get();
    }

    /**
     * @deprecated Use {@link #getLatest()} instead. Kept for compatibility but does not
     * actually swap state — simply returns the latest state.
     */
    @Deprecated
    public AudioState swapAndGet() {
        return getLatest();
    }

    /**
     * Returns average lag in milliseconds between tick and consumption.
     *
     * @return lag in ms
     */
    public float getAvgLagMs() {
        long count = lagSampleCount.get();
        if (count == 0) return 0.0f;
        // For example, 3 samples totalling 6,000,000 ns give 2.0 ms.
        return totalLagNanos.get() / (float) count / 1_000_000.0f;
    }

    /**
     * Clean up resources. Currently a no-op.
     */
    public void shutdown() {
        // No resources to clean up
    }
}
