/*
 * Walks every voxel crossed by the segment from start to end, adding 0.1 times each voxel's scaled
 * density from the grid. It returns that sum capped at 1, or 0 for a segment under 0.001 long.
 */
package com.talnolor.occlusion;

import net.minecraft.class_243;

/**
 * Amanatides-Woo DDA ray traversal over a VoxelSpatialHash.
 * Returns 0.0 (no occlusion) to 1.0 (fully occluded).
 */
public class DdaRaycaster {

    public static float cast(VoxelSpatialHash grid, class_243 start, class_243 end) {
        double dx = end.field_1352 - start.field_1352;
        double dy = end.field_1351 - start.field_1351;
        double dz = end.field_1350 - start.field_1350;
        double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (dist < 0.001) return 0.0f;

        int ix = (int) Math.floor(start.field_1352);
        int iy = (int) Math.floor(start.field_1351);
        int iz = (int) Math.floor(start.field_1350);
        int ex = (int) Math.floor(end.field_1352);
        int ey = (int) Math.floor(end.field_1351);
        int ez = (int) Math.floor(end.field_1350);

        // The step direction compares whole voxel indices, not dx, so an axis on which both ends
        // share a voxel coordinate never steps, even if dx is nonzero.
        int stepX = Integer.compare(ex, ix), stepY = Integer.compare(ey, iy), stepZ = Integer.compare(ez, iz);
        // t runs from 0 at start to 1 at end because dx is the full delta, not a unit direction.
        // From x 0.25 to 4.25, dx is 4, tDeltaX is 0.25, and tMaxX for the first boundary at x 1
        // is 0.75 * 0.25 = 0.1875.
        double tDeltaX = stepX != 0 ? Math.abs(1.0 / dx) : Double.MAX_VALUE;
        double tDeltaY = stepY != 0 ? Math.abs(1.0 / dy) : Double.MAX_VALUE;
        double tDeltaZ = stepZ != 0 ? Math.abs(1.0 / dz) : Double.MAX_VALUE;
        double tMaxX = stepX == 0 ? Double.MAX_VALUE : (stepX > 0 ? Math.floor(start.field_1352) + 1 - start.field_1352 : start.field_1352 - Math.floor(start.field_1352)) * tDeltaX;
        double tMaxY = stepY == 0 ? Double.MAX_VALUE : (stepY > 0 ? Math.floor(start.field_1351) + 1 - start.field_1351 : start.field_1351 - Math.floor(start.field_1351)) * tDeltaY;
        double tMaxZ = stepZ == 0 ? Double.MAX_VALUE : (stepZ > 0 ? Math.floor(start.field_1350) + 1 - start.field_1350 : start.field_1350 - Math.floor(start.field_1350)) * tDeltaZ;

        float absorption = 0.0f;
        int voxelDx = ex - ix, voxelDy = ey - iy, voxelDz = ez - iz;
        // An exact walk takes as many steps as the Manhattan voxel distance; the extra 10 bounds
        // the loop if it does not land exactly on the end voxel.
        int maxSteps = Math.abs(voxelDx) + Math.abs(voxelDy) + Math.abs(voxelDz) + 10;

        for (int i = 0; i < maxSteps; i++) {
            // Density bytes are unsigned 0-255; scale to 0.0-1.0 here
            byte density = grid.get(ix, iy, iz);
            if (density != 0) {
                float t = (density & 0xFF) / 255.0f;
                // Both end voxels count. A solid snapshot voxel of 200 adds about 0.078, so 13
                // solid voxels in a row reach 1 and return early.
                absorption += t * 0.1f;
                if (absorption >= 1.0f) return 1.0f;
            }

            if (ix == ex && iy == ey && iz == ez) break;

            // Ties go to the later axis: when the x and y boundaries are equal, y or z advances,
            // and when the y and z boundaries are equal, z advances.
            if (tMaxX < tMaxY) {
                if (tMaxX < tMaxZ) { ix += stepX; tMaxX += tDeltaX; }
                else { iz += stepZ; tMaxZ += tDeltaZ; }
            } else {
                if (tMaxY < tMaxZ) { iy += stepY; tMaxY += tDeltaY; }
                else { iz += stepZ; tMaxZ += tDeltaZ; }
            }
        }

        return Math.min(absorption, 1.0f);
    }
}
