/*
 * Checks that the singleton pool can build a class_1109 without a no-argument constructor, and
 * that acquire hands back a released instance.
 */
package com.talnolor.pool;

import static org.junit.jupiter.api.Assertions.assertSame;

import net.minecraft.class_1109;

import org.junit.jupiter.api.Test;

class SoundInstancePoolTest {
    @Test
    void anInstanceTypeWithoutANoArgumentConstructorIsBuiltThenReused() {
        SoundInstancePool pool = SoundInstancePool.getInstance();
        class_1109 built = pool.acquire(class_1109.class);
        assertSame(class_1109.class, built.getClass());
        pool.release(built);
        assertSame(built, pool.acquire(class_1109.class));
    }
}
