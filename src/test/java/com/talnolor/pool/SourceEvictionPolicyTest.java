package com.talnolor.pool;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.talnolor.config.AEPConfig;

import java.util.List;

import net.minecraft.class_243;

import org.junit.jupiter.api.Test;

class SourceEvictionPolicyTest {
    private static final class_243 LISTENER = class_243.field_1353;
    private static final long OLD = System.currentTimeMillis() - 10_000;
    private final AEPConfig config = new AEPConfig();

    private static PooledSource source(SourcePriority priority, double distance, long time) {
        return new PooledSource(null, priority, new class_243(distance, 0, 0), time);
    }

    @Test
    void sourcesInTheirGracePeriodAreNeverChosen() {
        PooledSource young = source(SourcePriority.LOOP_FAR, 5, System.currentTimeMillis());
        assertNull(SourceEvictionPolicy.selectEvictionCandidate(List.of(young), SourcePriority.CRITICAL, LISTENER, config));
    }

    @Test
    void ambientAndFarLoopsShareTheAmbientLimitAndOverLimitComesBeforeLowerPriority() {
        config.phase1.maxAmbientSources = 2;
        PooledSource ambientNear = source(SourcePriority.AMBIENT, 3, OLD);
        PooledSource loopFar = source(SourcePriority.LOOP_FAR, 40, OLD);
        // Together they reach the shared limit, so the nearest of them goes before the lowest priority.
        assertSame(ambientNear, SourceEvictionPolicy.selectEvictionCandidate(List.of(loopFar, ambientNear), SourcePriority.MUSIC, LISTENER, config));

        config.phase1.maxAmbientSources = 3;
        assertSame(loopFar, SourceEvictionPolicy.selectEvictionCandidate(List.of(loopFar, ambientNear), SourcePriority.MUSIC, LISTENER, config));
        // Nothing over its limit and nothing of lower priority than the request.
        assertNull(SourceEvictionPolicy.selectEvictionCandidate(List.of(loopFar, ambientNear), SourcePriority.LOOP_FAR, LISTENER, config));
    }

    @Test
    void tiesGoToTheNearestThenTheLeastRecentlyUsed() {
        PooledSource far = source(SourcePriority.LOOP_FAR, 20, OLD - 1000);
        PooledSource nearNewer = source(SourcePriority.LOOP_FAR, 5, OLD);
        PooledSource nearOlder = source(SourcePriority.LOOP_FAR, 5, OLD - 500);
        assertSame(nearOlder, SourceEvictionPolicy.selectEvictionCandidate(List.of(far, nearNewer, nearOlder), SourcePriority.CRITICAL, LISTENER, config));
        assertSame(nearOlder, SourceEvictionPolicy.selectEvictionCandidate(List.of(nearOlder, nearNewer, far), SourcePriority.CRITICAL, LISTENER, config));
    }
}
