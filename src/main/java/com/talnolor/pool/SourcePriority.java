package com.talnolor.pool;

/**
 * Defines sound priorities for the Smart Source Pool.
 */
public enum SourcePriority {
    /**
     * A higher evictionOrder means a lower priority: LOOP_FAR (5) is evicted first and CRITICAL
     * (0) never through the priority path.
     */
    CRITICAL(0),
    HOSTILE(1),
    BLOCK(2),
    AMBIENT(3),
    MUSIC(4),
    LOOP_FAR(5);

    public final int evictionOrder;

    SourcePriority(int order) {
        this.evictionOrder = order;
    }
}
