/*
 * Holds one class_1113 reference and an in-use flag so a pool can reuse the handle.
 */
package com.talnolor.pool;

import net.minecraft.class_1113;

public class PooledSoundHandle {

    private class_1113 instance;
    private boolean inUse;

    public void acquire(class_1113 instance) {
        this.instance = instance;
        this.inUse = true;
    }

    public class_1113 get() {
        return this.instance;
    }

    public boolean isInUse() {
        return inUse;
    }

    /**
     * Clears only the flag; get still returns the instance until reset.
     */
    public void release() {
        this.inUse = false;
    }

    public void reset() {
        this.instance = null;
        this.inUse = false;
    }
}
