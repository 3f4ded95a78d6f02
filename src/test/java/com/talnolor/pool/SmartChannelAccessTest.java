/*
 * Checks the singleton channel pool's canPlay. It refuses a priority when that priority's category
 * is at its limit, or when the pool is fuller than the priority's fill threshold. Registrations
 * and the dynamic-threshold flag are reset after each test.
 */
package com.talnolor.pool;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talnolor.TalnoLorClient;

import net.minecraft.class_1109;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3419;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SmartChannelAccessTest {
    private final SmartChannelAccess pool = SmartChannelAccess.getInstance();

    @AfterEach
    void clear() {
        pool.clear();
        TalnoLorClient.getConfig().phase1.enableDynamicThresholds = true;
    }

    private void register(int n, SourcePriority priority) {
        for (int i = 0; i < n; i++) {
            // Each source gets its own id and x, so every one is registered separately.
            pool.register(new class_1109(class_2960.method_60654("minecraft:s" + i), null, class_3419.field_15250, 1f, 1f, false, i, 0, 0, false),
                    priority, class_243.field_1353);
        }
    }

    @Test
    void aCategoryAtItsLimitCannotPlayAndAmbientCountsWithFarLoops() {
        register(4, SourcePriority.MUSIC);
        // Four music sources reach music's limit; hostile sounds are counted apart.
        assertFalse(pool.canPlay(SourcePriority.MUSIC));
        assertTrue(pool.canPlay(SourcePriority.HOSTILE));
        register(49, SourcePriority.LOOP_FAR);
        assertTrue(pool.canPlay(SourcePriority.AMBIENT));
        register(1, SourcePriority.AMBIENT);
        // 49 far loops plus one ambient sound make 50, which fills the limit they share; at 49,
        // ambient sounds could still play.
        assertFalse(pool.canPlay(SourcePriority.LOOP_FAR));
    }

    @Test
    void theFillThresholdDependsOnPriority() {
        // 124 of 247 sources is 50 percent full: too full for ambient sounds, not for hostile ones.
        register(124, SourcePriority.CRITICAL);
        assertFalse(pool.canPlay(SourcePriority.AMBIENT));
        assertTrue(pool.canPlay(SourcePriority.HOSTILE));
        TalnoLorClient.getConfig().phase1.enableDynamicThresholds = false;
        // With the flag off, the fill threshold is not applied, and 124 critical sources leave
        // ambient free to play.
        assertTrue(pool.canPlay(SourcePriority.AMBIENT));
    }
}
