/*
 * Checks selectEvictionCandidate, which picks the pooled source to stop for a new request, or null
 * when none qualifies. Sources still in their grace period are skipped. A source whose category is
 * over its limit goes first, then a source of lower priority than the request. Ties go to the
 * farthest source from the listener, then to the oldest time.
 */
package com.talnolor.pool;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.talnolor.config.AEPConfig;

import java.util.List;

import net.minecraft.class_1109;
import net.minecraft.class_243;

import org.junit.jupiter.api.Test;

class SourceEvictionPolicyTest {
    private static final class_243 LISTENER = class_243.field_1353;
    /**
     * Ten seconds back, well outside the grace period that a source made now still falls in.
     */
    private static final long OLD = System.currentTimeMillis() - 10_000;
    /**
     * JUnit makes a new instance for each test, so the limit changes below never reach the other
     * tests.
     */
    private final AEPConfig config = new AEPConfig();

    private static PooledSource source(SourcePriority priority, double distance, long time, boolean relative) {
        // The sound's x and the stored position are both set to the distance.
        return new PooledSource(new class_1109(null, null, null, 1f, 1f, false, distance, 0, 0, relative), priority, new class_243(distance, 0, 0), time);
    }

    private static PooledSource source(SourcePriority priority, double distance, long time) {
        return source(priority, distance, time, false);
    }

    @Test
    void sourcesInTheirGracePeriodAreNeverChosen() {
        PooledSource young = source(SourcePriority.LOOP_FAR, 5, System.currentTimeMillis());
        // A source made just now is not chosen, even for a CRITICAL request.
        assertNull(SourceEvictionPolicy.selectEvictionCandidate(List.of(young), SourcePriority.CRITICAL, LISTENER, config));
    }

    @Test
    void ambientAndFarLoopsShareTheAmbientLimitAndOverLimitComesBeforeLowerPriority() {
        config.phase1.maxAmbientSources = 2;
        PooledSource ambientFar = source(SourcePriority.AMBIENT, 40, OLD);
        PooledSource loopNear = source(SourcePriority.LOOP_FAR, 3, OLD);
        // Together they reach the shared limit, so the farthest of them goes before the lowest priority.
        assertSame(ambientFar, SourceEvictionPolicy.selectEvictionCandidate(List.of(loopNear, ambientFar), SourcePriority.MUSIC, LISTENER, config));

        config.phase1.maxAmbientSources = 3;
        // Nothing is over the limit of 3. loopNear is chosen although ambientFar is farther, so
        // LOOP_FAR ranks below AMBIENT.
        assertSame(loopNear, SourceEvictionPolicy.selectEvictionCandidate(List.of(loopNear, ambientFar), SourcePriority.MUSIC, LISTENER, config));
        // Nothing over its limit and nothing of lower priority than the request.
        assertNull(SourceEvictionPolicy.selectEvictionCandidate(List.of(loopNear, ambientFar), SourcePriority.LOOP_FAR, LISTENER, config));
    }

    @Test
    void tiesGoToTheFarthestThenTheLeastRecentlyUsed() {
        PooledSource near = source(SourcePriority.LOOP_FAR, 5, OLD - 1000);
        PooledSource farNewer = source(SourcePriority.LOOP_FAR, 20, OLD);
        PooledSource farOlder = source(SourcePriority.LOOP_FAR, 20, OLD - 500);
        assertSame(farOlder, SourceEvictionPolicy.selectEvictionCandidate(List.of(near, farNewer, farOlder), SourcePriority.CRITICAL, LISTENER, config));
        // The same choice comes back in either list order: both far sources are 20 away, and the
        // tie goes to the earlier time.
        assertSame(farOlder, SourceEvictionPolicy.selectEvictionCandidate(List.of(farOlder, farNewer, near), SourcePriority.CRITICAL, LISTENER, config));
        // A relative source 1 block from a listener at x=100 is nearer than a source at x=90.
        PooledSource relative = source(SourcePriority.LOOP_FAR, 1, OLD, true);
        PooledSource placed = source(SourcePriority.LOOP_FAR, 90, OLD);
        assertSame(placed, SourceEvictionPolicy.selectEvictionCandidate(List.of(relative, placed), SourcePriority.CRITICAL, new class_243(100, 0, 0), config));
    }
}
