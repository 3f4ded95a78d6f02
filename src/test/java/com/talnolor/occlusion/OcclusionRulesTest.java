/*
 * Checks occlusion. DdaRaycaster sums block density along a ray through a VoxelSpatialHash built
 * on an IncrementalChunkSnapshot of the world. The tests also cover how snapshots rebuild dirty
 * sections into new copies and how the static OcclusionCache keys, expires and invalidates
 * entries. The class_638 here exposes setBlock for placing solid blocks.
 */
package com.talnolor.occlusion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_638;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class OcclusionRulesTest {
    /**
     * A solid block's density byte, 200, scales to about 0.0784 per block on the ray.
     */
    private static final float SOLID = 200 / 255f * 0.1f;
    private final class_638 world = new class_638();

    @AfterEach
    void reset() {
        OcclusionCache.reset();
    }

    private float cast(double x1, double y1, double z1, double x2, double y2, double z2) {
        // A fresh snapshot on each cast, so blocks placed just before are seen.
        VoxelSpatialHash grid = new VoxelSpatialHash(new IncrementalChunkSnapshot(world, new class_2338(0, 0, 0)));
        return DdaRaycaster.cast(grid, new class_243(x1, y1, z1), new class_243(x2, y2, z2));
    }

    @Test
    void eachSolidBlockOnTheRayAddsItsDensityUpToOne() {
        assertEquals(0f, cast(0.5, 0.5, 0.5, 9.5, 0.5, 0.5));
        for (int x = 3; x <= 5; x++) world.setBlock(x, 0, 0, true);
        // The ray along x from 0.5 to 9.5 crosses blocks 3, 4 and 5.
        assertEquals(3 * SOLID, cast(0.5, 0.5, 0.5, 9.5, 0.5, 0.5), 1e-6);
        for (int i = 1; i <= 4; i++) world.setBlock(-i, i, 0, true);
        // The ray runs at 45 degrees through cell corners, and each of the four stair blocks
        // counts once.
        assertEquals(4 * SOLID, cast(0.5, 0.5, 0.5, -4.5, 5.5, 0.5), 1e-6);
        for (int z = 1; z <= 20; z++) world.setBlock(0, 0, z, true);
        // Twenty blocks would sum to about 1.57; the result is clamped to 1.
        assertEquals(1f, cast(0.5, 0.5, 0.5, 0.5, 0.5, 21.5));
    }

    @Test
    void aDirtySectionIsRebuiltIntoANewSnapshotAndTheOldOneStaysAsItWas() {
        IncrementalChunkSnapshot old = new IncrementalChunkSnapshot(world, new class_2338(0, 0, 0));
        world.setBlock(5, 5, 5, true);
        // Without markDirty the snapshot does not see the new block and returns itself.
        assertSame(old, old.updateDirtySections(world));
        old.markDirty(5, 5, 5);
        IncrementalChunkSnapshot updated = old.updateDirtySections(world);
        assertNotSame(old, updated);
        // The rebuild leaves the old snapshot unchanged, so code holding it keeps a consistent
        // view.
        assertEquals(0, old.getDensity(5, 5, 5));
        assertEquals((byte) 200, updated.getDensity(5, 5, 5));
        // No section is dirty after the rebuild, so no new copy is made.
        assertSame(updated, updated.updateDirtySections(world));
    }

    @Test
    void dynamicEntriesLiveForTheConfiguredTicksAndNormalizedKeysIgnoreDirection() {
        class_2338 a = new class_2338(1, 2, 3);
        class_2338 b = new class_2338(-7, 60, 9);
        OcclusionCache.putNormalized(a, b, false, 0.4f);
        OcclusionCache.put(a, b, false, 0.6f);
        // Normalized keys ignore which end comes first, and they are kept apart from plain put
        // entries: 0.4 and 0.6 both survive.
        assertEquals(0.4f, OcclusionCache.getNormalized(b, a, false));
        assertEquals(0.6f, OcclusionCache.get(a, b, false));
        for (int i = 0; i < 4; i++) OcclusionCache.advanceTick();
        assertEquals(0.6f, OcclusionCache.get(a, b, false));
        OcclusionCache.advanceTick();
        // An entry survives four ticks and is gone at the fifth; NaN marks a miss.
        assertTrue(Float.isNaN(OcclusionCache.get(a, b, false)));
        assertTrue(Float.isNaN(OcclusionCache.getNormalized(a, b, false)));
    }

    @Test
    void invalidatingARegionWithNegativeCoordinatesDropsTheEntriesWithAnEndInside() {
        class_2338 listener = new class_2338(100, 64, 100);
        OcclusionCache.put(new class_2338(-5, -40, -12), listener, false, 0.5f);
        OcclusionCache.put(new class_2338(5, -40, -12), listener, false, 0.5f);
        // The region spans x and z from -16 to -1, so (-5, -40, -12) is inside and (5, -40, -12)
        // is not. An entry goes if either end is inside.
        OcclusionCache.invalidateDynamicInRegion(-16, -64, -16, -1, 319, -1);
        assertTrue(Float.isNaN(OcclusionCache.get(new class_2338(-5, -40, -12), listener, false)));
        assertEquals(0.5f, OcclusionCache.get(new class_2338(5, -40, -12), listener, false));
    }
}
