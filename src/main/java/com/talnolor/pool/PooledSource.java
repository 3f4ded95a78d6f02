package com.talnolor.pool;

import net.minecraft.class_1113;
import net.minecraft.class_243;

/**
 * Represents a single active sound source managed by the Smart Source Pool.
 */
public class PooledSource {
    /** The sound instance occupying this source slot. */
    public final class_1113 sound;
    
    /** The priority category for pool management. */
    public final SourcePriority priority;
    
    /** 
     * Position of the sound source. Volatile because it is updated on tick
     * and read during eviction decisions.
     */
    public volatile class_243 position;
    
    /** 
     * Timestamp used as a tie-breaker when distances are equal.
     * Volatile for consistent reads across threads during policy checks.
     */
    public volatile long lastUsedTime;
    
    /** 
     * Timestamp when the source was created. Used to calculate grace periods 
     * for eviction.
     */
    public final long createTime;

    /**
     * Both timestamps start equal, so a source that never moves keeps its creation time as its
     * last-used time and is ranked by that.
     */
    public PooledSource(class_1113 sound, SourcePriority priority, class_243 position, long time) {
        this.sound = sound;
        this.priority = priority;
        this.position = position;
        this.lastUsedTime = time;
        this.createTime = time;
    }
}
