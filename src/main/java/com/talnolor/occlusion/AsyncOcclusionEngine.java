/*
 * Turns a source and a listener position into an occlusion value by tracing rays through a
 * VoxelSpatialHash built from a ChunkSnapshot or an IncrementalChunkSnapshot. Every path except
 * the raw computeRays variants first asks OcclusionApi for a provider value and traces rays only
 * when that value is NaN. The computeAsync and computeWithBudget overloads run the matching
 * synchronous path on one shared static pool and turn any exception into a logged NaN result. The
 * ray count comes from RayLodStrategy by distance, optionally capped by a caller's budget, and
 * castRays then fires one direct ray or a cone of rays and averages them.
 */
package com.talnolor.occlusion;

import com.talnolor.TalnoLorClient;
import com.talnolor.api.OcclusionApi;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.class_243;

/**
 * Occlusion computation, either synchronous or on a small daemon thread pool.
 */
public class AsyncOcclusionEngine {
    private static final AtomicInteger threadCounter = new AtomicInteger(0);
    /**
     * Pool size is half the available processors, kept between 1 and 4: 8 cores give 4 threads, 6
     * give 3, and 1 core gives 0 from the division, which is raised to 1. The pool is created once
     * when the class loads and is shared by every async overload.
     */
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(
            Math.min(4, Math.max(1, Runtime.getRuntime().availableProcessors() / 2)),
            r -> {
                // threadCounter gives each worker a distinct numbered name in creation order, and
                // marking the thread as daemon lets the JVM exit without waiting for workers still
                // tracing rays.
                Thread t = new Thread(r, "AEP-Occlusion-" + threadCounter.getAndIncrement());
                t.setDaemon(true);
                return t;
            }
    );

    /**
     * Runs compute on the shared pool. If the computation throws, the failure is logged and the
     * future completes normally with NaN instead of exceptionally, so a NaN here marks a failed
     * computation rather than a measured value.
     */
    public static CompletableFuture<Float> computeAsync(ChunkSnapshot snapshot, class_243 source, class_243 listener) {
        return CompletableFuture.supplyAsync(() -> compute(snapshot, source, listener), EXECUTOR)
                .exceptionally(ex -> {
                    TalnoLorClient.LOGGER.error("Occlusion computation failed", ex);
                    return Float.NaN;
                });
    }

    /**
     * Same as the ChunkSnapshot version, but the grid is built from an IncrementalChunkSnapshot.
     */
    public static CompletableFuture<Float> computeAsync(IncrementalChunkSnapshot snapshot, class_243 source, class_243 listener) {
        return CompletableFuture.supplyAsync(() -> compute(snapshot, source, listener), EXECUTOR)
                .exceptionally(ex -> {
                    TalnoLorClient.LOGGER.error("Occlusion computation failed", ex);
                    return Float.NaN;
                });
    }

    /**
     * playerCentric is passed through to compute, where it reverses which end the rays start from.
     */
    public static CompletableFuture<Float> computeAsync(ChunkSnapshot snapshot, class_243 source, class_243 listener, boolean playerCentric) {
        return CompletableFuture.supplyAsync(() -> compute(snapshot, source, listener, playerCentric), EXECUTOR)
                .exceptionally(ex -> {
                    TalnoLorClient.LOGGER.error("Occlusion computation failed", ex);
                    return Float.NaN;
                });
    }

    public static CompletableFuture<Float> computeAsync(IncrementalChunkSnapshot snapshot, class_243 source, class_243 listener, boolean playerCentric) {
        return CompletableFuture.supplyAsync(() -> compute(snapshot, source, listener, playerCentric), EXECUTOR)
                .exceptionally(ex -> {
                    TalnoLorClient.LOGGER.error("Occlusion computation failed", ex);
                    return Float.NaN;
                });
    }

    /**
     * Occlusion with a pre-allocated ray budget.
     */
    public static CompletableFuture<Float> computeWithBudget(ChunkSnapshot snapshot, class_243 source, class_243 listener, int allocatedRays) {
        // Goes through computeWithBudgetSync with playerCentric false, so rays run from source to
        // listener.
        return CompletableFuture.supplyAsync(() -> computeWithBudgetSync(snapshot, source, listener, allocatedRays, false), EXECUTOR)
                .exceptionally(ex -> {
                    TalnoLorClient.LOGGER.error("Occlusion computation failed", ex);
                    return Float.NaN;
                });
    }

    public static CompletableFuture<Float> computeWithBudget(IncrementalChunkSnapshot snapshot, class_243 source, class_243 listener, int allocatedRays) {
        return CompletableFuture.supplyAsync(() -> computeWithBudgetSync(snapshot, source, listener, allocatedRays, false), EXECUTOR)
                .exceptionally(ex -> {
                    TalnoLorClient.LOGGER.error("Occlusion computation failed", ex);
                    return Float.NaN;
                });
    }

    public static CompletableFuture<Float> computeWithBudget(ChunkSnapshot snapshot, class_243 source, class_243 listener, int allocatedRays, boolean playerCentric) {
        return CompletableFuture.supplyAsync(() -> computeWithBudgetSync(snapshot, source, listener, allocatedRays, playerCentric), EXECUTOR)
                .exceptionally(ex -> {
                    TalnoLorClient.LOGGER.error("Occlusion computation failed", ex);
                    return Float.NaN;
                });
    }

    public static CompletableFuture<Float> computeWithBudget(IncrementalChunkSnapshot snapshot, class_243 source, class_243 listener, int allocatedRays, boolean playerCentric) {
        return CompletableFuture.supplyAsync(() -> computeWithBudgetSync(snapshot, source, listener, allocatedRays, playerCentric), EXECUTOR)
                .exceptionally(ex -> {
                    TalnoLorClient.LOGGER.error("Occlusion computation failed", ex);
                    return Float.NaN;
                });
    }

    /**
     * Works like compute, but the LOD ray count is capped by the caller's allocation. The provider
     * lookup always uses the original source and listener, even when playerCentric later swaps the
     * ray ends inside computeRays.
     */
    private static float computeWithBudgetSync(ChunkSnapshot snapshot, class_243 source, class_243 listener, int allocatedRays, boolean playerCentric) {
        float fromProvider = OcclusionApi.getOcclusionFromProvider(source, listener);
        if (!Float.isNaN(fromProvider)) return fromProvider;
        double distance = source.method_1022(listener);
        // Use both the allocated budget AND the LOD-appropriate ray count
        int rays = Math.min(Math.max(1, allocatedRays), RayLodStrategy.getRayCount(distance));
        return computeRays(snapshot, source, listener, rays, playerCentric);
    }

    private static float computeWithBudgetSync(IncrementalChunkSnapshot snapshot, class_243 source, class_243 listener, int allocatedRays, boolean playerCentric) {
        float fromProvider = OcclusionApi.getOcclusionFromProvider(source, listener);
        if (!Float.isNaN(fromProvider)) return fromProvider;
        double distance = source.method_1022(listener);
        // Same clamp as the ChunkSnapshot version: the allocation is floored at 1, then capped by
        // the LOD count.
        int rays = Math.min(Math.max(1, allocatedRays), RayLodStrategy.getRayCount(distance));
        return computeRays(snapshot, source, listener, rays, playerCentric);
    }

    // --- Core implementation ---

    public static float compute(ChunkSnapshot snapshot, class_243 source, class_243 listener) {
        // A provider value that is not NaN is returned as is and skips the grid build and all ray
        // casting; NaN means no provider answered.
        float fromProvider = OcclusionApi.getOcclusionFromProvider(source, listener);
        if (!Float.isNaN(fromProvider)) {
            return fromProvider;
        }

        // Each call builds its own VoxelSpatialHash from the snapshot; no grid is cached across
        // calls.
        VoxelSpatialHash grid = new VoxelSpatialHash(snapshot);
        double distance = source.method_1022(listener);
        int rays = RayLodStrategy.getRayCount(distance);

        return castRays(grid, source, listener, distance, rays);
    }

    public static float compute(IncrementalChunkSnapshot snapshot, class_243 source, class_243 listener) {
        float fromProvider = OcclusionApi.getOcclusionFromProvider(source, listener);
        if (!Float.isNaN(fromProvider)) {
            return fromProvider;
        }

        VoxelSpatialHash grid = new VoxelSpatialHash(snapshot);
        double distance = source.method_1022(listener);
        int rays = RayLodStrategy.getRayCount(distance);

        return castRays(grid, source, listener, distance, rays);
    }

    public static float compute(ChunkSnapshot snapshot, class_243 source, class_243 listener, boolean playerCentric) {
        float fromProvider = OcclusionApi.getOcclusionFromProvider(source, listener);
        if (!Float.isNaN(fromProvider)) {
            return fromProvider;
        }

        // With playerCentric the rays start at the listener and end at the source. The cone spread
        // in castRays is then applied around the source instead of the listener, and the DDA walk
        // begins in the listener's voxel.
        class_243 rayStart = playerCentric ? listener : source;
        class_243 rayEnd = playerCentric ? source : listener;

        VoxelSpatialHash grid = new VoxelSpatialHash(snapshot);
        double distance = rayStart.method_1022(rayEnd);
        int rays = RayLodStrategy.getRayCount(distance);

        return castRays(grid, rayStart, rayEnd, distance, rays);
    }

    public static float compute(IncrementalChunkSnapshot snapshot, class_243 source, class_243 listener, boolean playerCentric) {
        float fromProvider = OcclusionApi.getOcclusionFromProvider(source, listener);
        if (!Float.isNaN(fromProvider)) {
            return fromProvider;
        }

        class_243 rayStart = playerCentric ? listener : source;
        class_243 rayEnd = playerCentric ? source : listener;

        VoxelSpatialHash grid = new VoxelSpatialHash(snapshot);
        double distance = rayStart.method_1022(rayEnd);
        int rays = RayLodStrategy.getRayCount(distance);

        return castRays(grid, rayStart, rayEnd, distance, rays);
    }

    /**
     * Skips both the provider lookup and the LOD strategy and casts exactly the ray count given.
     */
    public static float computeRays(ChunkSnapshot snapshot, class_243 source, class_243 listener, int rays) {
        VoxelSpatialHash grid = new VoxelSpatialHash(snapshot);
        double distance = source.method_1022(listener);
        return castRays(grid, source, listener, distance, rays);
    }

    public static float computeRays(IncrementalChunkSnapshot snapshot, class_243 source, class_243 listener, int rays) {
        VoxelSpatialHash grid = new VoxelSpatialHash(snapshot);
        double distance = source.method_1022(listener);
        return castRays(grid, source, listener, distance, rays);
    }

    public static float computeRays(ChunkSnapshot snapshot, class_243 source, class_243 listener, int rays, boolean playerCentric) {
        class_243 rayStart = playerCentric ? listener : source;
        class_243 rayEnd = playerCentric ? source : listener;

        VoxelSpatialHash grid = new VoxelSpatialHash(snapshot);
        double distance = rayStart.method_1022(rayEnd);
        return castRays(grid, rayStart, rayEnd, distance, rays);
    }

    public static float computeRays(IncrementalChunkSnapshot snapshot, class_243 source, class_243 listener, int rays, boolean playerCentric) {
        class_243 rayStart = playerCentric ? listener : source;
        class_243 rayEnd = playerCentric ? source : listener;

        VoxelSpatialHash grid = new VoxelSpatialHash(snapshot);
        double distance = rayStart.method_1022(rayEnd);
        return castRays(grid, rayStart, rayEnd, distance, rays);
    }

    /**
     * Returns the mean of the DdaRaycaster.cast results over all rays, capped at 1.0.
     */
    private static float castRays(VoxelSpatialHash grid, class_243 rayStart, class_243 rayEnd, double distance, int rays) {
        // A single ray is just the direct path from rayStart to rayEnd, with no cone.
        if (rays == 1) {
            return Math.min(DdaRaycaster.cast(grid, rayStart, rayEnd), 1.0f);
        }

        // Endpoints under 0.01 apart fall back to the direct ray, because a cone spread of 15% of
        // that distance would be narrower than 0.0015.
        if (distance < 0.01) {
            return Math.min(DdaRaycaster.cast(grid, rayStart, rayEnd), 1.0f);
        }

        // Multi-ray: spray rays in a cone around the direct path
        class_243 dir = rayEnd.method_1020(rayStart).method_1029();
        // The first offset is the center, so one ray is always the direct path and the remaining
        // rays form a ring around it.
        class_243[] offsets = generateConeOffsets(dir, rays);
        // The ring radius grows with distance: at a distance of 20 the spread is 3, so ring rays
        // end 3 units away from rayEnd, while every ray keeps the same start point.
        float spread = (float) (distance * 0.15); // 15% cone spread

        float occlusion = 0f;
        for (class_243 offset : offsets) {
            // Only the end point is shifted; each ray still leaves from rayStart, so the bundle
            // fans out toward rayEnd.
            class_243 end = rayEnd.method_1019(offset.method_1021(spread));
            occlusion += DdaRaycaster.cast(grid, rayStart, end);
        }

        // Averaging gives partial values for partly blocked paths: 5 rays returning 1, 0, 0, 0.5
        // and 0.5 give 2 / 5 = 0.4.
        return Math.min(occlusion / rays, 1.0f);
    }

    /**
     * Generate evenly-spaced cone offsets around a forward direction.
     * Always includes center ray [0,0,0].
     */
    private static class_243[] generateConeOffsets(class_243 dir, int count) {
        // Build perpendicular basis
        class_243 up = Math.abs(dir.field_1351) < 0.9 ? new class_243(0, 1, 0) : new class_243(1, 0, 0);
        // Switching to (1, 0, 0) when the y component of dir has a magnitude of 0.9 or more keeps
        // up from lying almost along dir, which would leave right close to zero length before
        // normalization.
        class_243 right = dir.method_1036(up).method_1029();
        class_243 forwardUp = dir.method_1036(right).method_1029();

        class_243[] offsets = new class_243[count];
        offsets[0] = class_243.field_1353; // center

        // A count of 1 or less returns only the center slot. castRays never reaches this with a
        // count of 1, because it takes the single-ray path first.
        if (count <= 1) return offsets;

        // The count - 1 ring rays are spaced evenly around a full circle: a count of 5 gives a
        // step of pi/2, placing ring rays at 0, 90, 180 and 270 degrees, along right, forwardUp,
        // minus right and minus forwardUp.
        double angleStep = (2.0 * Math.PI) / (count - 1);
        for (int i = 1; i < count; i++) {
            double angle = angleStep * (i - 1);
            // Each ring offset is cos(angle) times right plus sin(angle) times forwardUp, a point
            // on a unit circle in the plane across dir, which castRays then scales by spread.
            offsets[i] = right.method_1021(Math.cos(angle)).method_1019(forwardUp.method_1021(Math.sin(angle)));
        }

        return offsets;
    }

    /**
     * A cheap single-ray path: after the provider check it casts one direct ray, with no LOD
     * lookup and no cone, whatever the distance.
     */
    public static float computeSync(IncrementalChunkSnapshot snapshot, class_243 source, class_243 listener, boolean playerCentric) {
        float fromProvider = OcclusionApi.getOcclusionFromProvider(source, listener);
        if (!Float.isNaN(fromProvider)) {
            return fromProvider;
        }

        VoxelSpatialHash grid = new VoxelSpatialHash(snapshot);
        class_243 rayStart = playerCentric ? listener : source;
        class_243 rayEnd = playerCentric ? source : listener;
        float occlusion = DdaRaycaster.cast(grid, rayStart, rayEnd);
        return Math.min(occlusion, 1.0f);
    }

    /**
     * Waits up to 2 seconds for running computations, then interrupts any that are left. The pool
     * is static final and is not recreated, so the executor rejects any computeAsync or
     * computeWithBudget call made after this.
     */
    public static void shutdown() {
        EXECUTOR.shutdown();
        try {
            if (!EXECUTOR.awaitTermination(2, TimeUnit.SECONDS)) {
                EXECUTOR.shutdownNow();
            }
        } catch (InterruptedException e) {
            EXECUTOR.shutdownNow();
            // Restores the interrupt flag that catching InterruptedException cleared, so the
            // calling thread can still see it.
            Thread.currentThread().interrupt();
        }
    }
}
