package com.talnolor.pool;

import com.talnolor.TalnoLorClient;
import com.talnolor.config.AEPConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.class_1113;
import net.minecraft.class_1144;
import net.minecraft.class_243;
import net.minecraft.class_310;

/**
 * Smart Source Pool — tracks active sound sources and implements
 * priority-based eviction. When a category limit or fill threshold is
 * reached, a lower-priority source can be evicted to make room for a
 * higher-priority sound instead of dropping the incoming sound silently.
 *
 * <p>This class acts as the central registry for the pool package and
 * delegates candidate selection to {@link SourceEvictionPolicy}.
 */
public class SmartChannelAccess {

    /** Source cap used to compute the pool fill percentage. */
    public static final int AEP_MAX_SOURCES = 247;

    /** Distance threshold for position updates (avoid jitter on micro moves). */
    private static final double POSITION_UPDATE_EPSILON_SQ = 0.0001;

    private static final SmartChannelAccess INSTANCE = new SmartChannelAccess();

    public static SmartChannelAccess getInstance() {
        return INSTANCE;
    }

    /**
     * Active sources managed by the pool, keyed by their sound instance.
     */
    private final Map<class_1113, PooledSource> activeSources = new ConcurrentHashMap<>();

    /** Pending evictions — sources claimed for eviction but not yet released. */
    private final AtomicInteger pendingEvictionCount = new AtomicInteger(0);

    /** Sources the channel has handed out, counted by ChannelAccessMixin. */
    private final AtomicInteger allocatedSourceCount = new AtomicInteger(0);

    private SmartChannelAccess() {
    }

    // ---------------------------------------------------------------------------
    // Registration
    // ---------------------------------------------------------------------------

    /**
     * Records a newly-started sound for pool accounting.
     *
     * @param sound    the sound instance occupying the source
     * @param priority the categorized priority
     * @param position current world position
     */
    public void register(class_1113 sound, SourcePriority priority, class_243 position) {
        long time = System.currentTimeMillis();
        // A second register for the same sound replaces the entry and restarts its grace period
        // and timestamps.
        activeSources.put(sound, new PooledSource(sound, priority, position, time));
    }

    /**
     * Removes a sound from pool tracking when it stops naturally.
     */
    public void unregister(class_1113 sound) {
        activeSources.remove(sound);
    }

    public void clear() {
        activeSources.clear();
        // Pending evictions are forgotten here, so a later release cannot drive the count below
        // zero; the clamp in releasePendingEviction also guards that.
        pendingEvictionCount.set(0);
    }

    /**
     * Periodic tick: updates positions and prunes the active map.
     */
    public void tick() {
        long now = System.currentTimeMillis();
        
        // Snapshot for position updates to avoid iterating the live map
        List<PooledSource> snapshot = new ArrayList<>(activeSources.values());
        for (PooledSource source : snapshot) {
            // A new vector is read from the sound every tick; only moves larger than 0.01 blocks
            // (squared 0.0001) replace the stored position.
            class_243 newPos = new class_243(source.sound.method_4784(), source.sound.method_4779(), source.sound.method_4778());
            if (source.position.method_1025(newPos) > POSITION_UPDATE_EPSILON_SQ) {
                source.position = newPos;
                // Movement refreshes the tie-break timestamp, so a moving source counts as more
                // recently used than a still one at the same distance.
                source.lastUsedTime = now;
            }
        }

        // Prune stopped sources
        class_1144 soundManager = class_310.method_1551().method_1483();
        activeSources.entrySet().removeIf(e -> {
            // Sounds the manager still reports as active are kept whatever their age.
            if (soundManager.method_4877(e.getKey())) {
                return false;
            }
            
            // Repeating sounds get a longer grace period (2s) before being pruned.
            long graceMs = e.getKey().method_4786() ? 2000L : 250L;
            return now - e.getValue().createTime > graceMs;
        });
    }

    /**
     * Selects a source to evict to free a slot.
     * Delegates selection to the SourceEvictionPolicy.
     */
    public class_1113 findEvictionCandidate(SourcePriority incomingPriority) {
        AEPConfig config = TalnoLorClient.getConfig();
        // A disabled pool or an absent config yields no candidate, so callers drop nothing to make
        // room.
        if (config == null || !config.phase1.enableSmartPool) return null;

        class_243 listenerPos = getListenerPos();
        
        var candidate = SourceEvictionPolicy.selectEvictionCandidate(
            activeSources.values(), 
            incomingPriority, 
            listenerPos, 
            config
        );

        return (candidate != null) ? candidate.sound : null;
    }

    /**
     * Finds and removes an eviction candidate. Returns the sound 
     * to be stopped by the caller, or null if no suitable candidate exists.
     */
    public class_1113 claimEvictionCandidate(SourcePriority incomingPriority) {
        class_1113 victim = findEvictionCandidate(incomingPriority);
        if (victim != null) {
            // The victim leaves the map at once so a concurrent claim cannot pick it again; the
            // pending count keeps its slot counted until releasePendingEviction is called.
            activeSources.remove(victim);
            pendingEvictionCount.incrementAndGet();
        }
        return victim;
    }

    public void releasePendingEviction() {
        // Clamped at zero, so extra releases after clear cannot make the count negative.
        pendingEvictionCount.updateAndGet(c -> Math.max(0, c - 1));
    }

    // ---------------------------------------------------------------------------
    // Metrics
    // ---------------------------------------------------------------------------

    public int getActiveCount() { return activeSources.size(); }
    public void onSourceAllocated() { allocatedSourceCount.incrementAndGet(); }
    public int getAllocatedSourceCount() { return allocatedSourceCount.get(); }
    public int getPendingEvictionCount() { return pendingEvictionCount.get(); }
    /**
     * Includes claimed-but-not-yet-released sources, so the fill check does not admit new sounds
     * into slots that are still being freed.
     */
    public int getEffectiveCount() { return activeSources.size() + pendingEvictionCount.get(); }

    public int getCountByPriority(SourcePriority priority) {
        int count = 0;
        for (PooledSource s : activeSources.values()) {
            if (s.priority == priority) count++;
        }
        return count;
    }

    public int getAmbientLoopFarCount() {
        int count = 0;
        for (PooledSource s : activeSources.values()) {
            if (s.priority == SourcePriority.AMBIENT || s.priority == SourcePriority.LOOP_FAR) count++;
        }
        return count;
    }

    /**
     * Returns null both when the sound may play without eviction and when no victim exists;
     * callers need canPlay to tell these apart.
     */
    public class_1113 tryMakeRoom(SourcePriority incoming) {
        if (canPlay(incoming)) {
            return null;
        }
        return claimEvictionCandidate(incoming);
    }

    /**
     * Policy gate: checks category limits and the fill-percentage threshold
     * for the given priority.
     */
    public boolean canPlay(SourcePriority priority) {
        AEPConfig config = TalnoLorClient.getConfig();
        // Without a config every sound is allowed.
        if (config == null) return true;

        if (config.phase1.enableSmartPool) {
            int count;
            int limit;
            // Ambient and far loops are counted together against the ambient limit, matching the
            // shared limit in SourceEvictionPolicy.
            if (priority == SourcePriority.AMBIENT || priority == SourcePriority.LOOP_FAR) {
                count = getAmbientLoopFarCount();
                limit = SourceEvictionPolicy.getCategoryLimit(SourcePriority.AMBIENT, config);
            } else {
                count = getCountByPriority(priority);
                limit = SourceEvictionPolicy.getCategoryLimit(priority, config);
            }
            if (count >= limit) return false;
        }

        if (!config.phase1.enableDynamicThresholds) return true;

        // Integer division rounds down; for example, 123 effective sources give 123 * 100 / 247 =
        // 49 percent, still under the ambient threshold of 50.
        int fillPercent = getEffectiveCount() * 100 / AEP_MAX_SOURCES;
        int threshold = getFillThreshold(priority);
        return fillPercent < threshold;
    }

    private static int getFillThreshold(SourcePriority priority) {
        return switch (priority) {
            // At 100 a critical sound passes this check until the effective count reaches the full
            // 247 sources.
            case CRITICAL -> 100;
            case HOSTILE -> 90;
            case BLOCK -> 80;
            case MUSIC -> 70;
            case AMBIENT, LOOP_FAR -> 50;
        };
    }

    private static class_243 getListenerPos() {
        class_310 client = class_310.method_1551();
        if (client.field_1724 != null) return client.field_1724.method_19538();
        // Without a player the listener is taken to be at the origin, so distance tie-breaks are
        // measured from there.
        return class_243.field_1353;
    }
}
