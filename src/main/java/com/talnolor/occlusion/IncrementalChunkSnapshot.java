/*
 * Keeps a cube of block samples, 48 blocks on a side and centred on a given position. It stores
 * one byte per block and one fraction per 16-block section, and publishes the latest cube through
 * a shared static reference. A snapshot is filled from the world when constructed. Later block
 * changes only flag the affected sections; updateDirtySections or rebuildSectionAtBlockIfPresent
 * then resample those sections into a fresh copy instead of altering the published density arrays.
 * getOrCreate is the main entry: it builds a first snapshot, rebuilds around a new centre after a
 * move of more than 20 blocks, and otherwise folds flagged sections into a copy.
 */
package com.talnolor.occlusion;

import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_638;

public class IncrementalChunkSnapshot {
	/**
	 * Edge length of the cube in blocks; 48 gives three 16-block sections per axis, 27 sections in
	 * all, and 110592 fine entries.
	 */
	public static final int FINE_SIZE = 48;
	private static final int SECTION_SIZE = 16;
	private static final int SECTIONS_PER_AXIS = FINE_SIZE / SECTION_SIZE;
	private static final int TOTAL_SECTIONS = SECTIONS_PER_AXIS * SECTIONS_PER_AXIS * SECTIONS_PER_AXIS;
	/**
	 * Coarse sampling takes every second block on each axis, which is 8 samples per axis and 512
	 * per section.
	 */
	private static final int COARSE_STEP = 2;
	private static final int COARSE_SAMPLES_PER_AXIS = SECTION_SIZE / COARSE_STEP;
	private static final int COARSE_SAMPLES_PER_SECTION = COARSE_SAMPLES_PER_AXIS * COARSE_SAMPLES_PER_AXIS * COARSE_SAMPLES_PER_AXIS;
	/**
	 * Thresholds are compared as squares (400) against the squared centre offset, so no square
	 * root is needed.
	 */
	private static final double REBUILD_DISTANCE_THRESHOLD = 20.0;
	private static final double REBUILD_DISTANCE_SQ = REBUILD_DISTANCE_THRESHOLD * REBUILD_DISTANCE_THRESHOLD;
	/**
	 * Equal to the rebuild threshold, so in getOrCreate every move that triggers a rebuild also
	 * passes this check.
	 */
	private static final double LARGE_MOVE_THRESHOLD = 20.0;
	private static final double LARGE_MOVE_DISTANCE_SQ = LARGE_MOVE_THRESHOLD * LARGE_MOVE_THRESHOLD;

	/**
	 * One byte per block, laid out by fineIndex, holding 0 or 200 as chosen by computeDensity.
	 */
	private final byte[] fineDensity;
	/**
	 * Per section, the fraction of the 512 coarse samples for which method_26215 is false, from
	 * 0.0 to 1.0.
	 */
	private final float[] coarseDensity;
	/**
	 * Per-section flags set by the mark-dirty methods and cleared once that section is resampled;
	 * on a published snapshot only this array is changed in place.
	 */
	private final boolean[] dirty;
	private int originX;
	private int originY;
	private int originZ;
	/**
	 * Minimum corner of the cube, always the origin minus 24 on each axis.
	 */
	private int minBlockX;
	private int minBlockY;
	private int minBlockZ;

	/**
	 * Volatile, so a replacement written by one thread is visible to readers on others; updaters
	 * swap in a new object rather than editing density arrays.
	 */
	private static volatile IncrementalChunkSnapshot currentSnapshot;

	public IncrementalChunkSnapshot(class_638 world, class_2338 center) {
		this.fineDensity = new byte[FINE_SIZE * FINE_SIZE * FINE_SIZE];
		this.coarseDensity = new float[TOTAL_SECTIONS];
		this.dirty = new boolean[TOTAL_SECTIONS];
		rebuild(world, center);
	}

	/**
	 * Empty shell for the copy-on-update paths, which fill every field themselves before any
	 * sampling.
	 */
	private IncrementalChunkSnapshot() {
		this.fineDensity = new byte[FINE_SIZE * FINE_SIZE * FINE_SIZE];
		this.coarseDensity = new float[TOTAL_SECTIONS];
		this.dirty = new boolean[TOTAL_SECTIONS];
	}

	/**
	 * Example: centre (100, 64, -20) gives minimum corner (76, 40, -44), so x spans 76..123.
	 * Coarse sections are sampled from the world, not from the fine array, and every dirty flag
	 * ends up cleared.
	 */
	private void rebuild(class_638 world, class_2338 center) {
		this.originX = center.method_10263();
		this.originY = center.method_10264();
		this.originZ = center.method_10260();
		this.minBlockX = originX - FINE_SIZE / 2;
		this.minBlockY = originY - FINE_SIZE / 2;
		this.minBlockZ = originZ - FINE_SIZE / 2;

		class_2338.class_2339 mutablePos = new class_2338.class_2339();

		for (int x = 0; x < FINE_SIZE; x++) {
			for (int y = 0; y < FINE_SIZE; y++) {
				for (int z = 0; z < FINE_SIZE; z++) {
					mutablePos.method_10103(minBlockX + x, minBlockY + y, minBlockZ + z);
					class_2680 state = world.method_8320(mutablePos);
					fineDensity[fineIndex(x, y, z)] = computeDensity(state);
				}
			}
		}

		for (int si = 0; si < TOTAL_SECTIONS; si++) {
			rebuildCoarseSection(world, si);
			dirty[si] = false;
		}
	}

	/**
	 * The index is decoded with x fastest, then y, then z: index 14 gives sx 2, sy 1, sz 1 and
	 * base (32, 16, 16). Example: 128 of 512 samples failing method_26215 gives 0.25.
	 */
	private void rebuildCoarseSection(class_638 world, int sectionIndex) {
		int sx = sectionIndex % SECTIONS_PER_AXIS;
		int sy = (sectionIndex / SECTIONS_PER_AXIS) % SECTIONS_PER_AXIS;
		int sz = sectionIndex / (SECTIONS_PER_AXIS * SECTIONS_PER_AXIS);
		int baseX = sx * SECTION_SIZE;
		int baseY = sy * SECTION_SIZE;
		int baseZ = sz * SECTION_SIZE;

		class_2338.class_2339 mutablePos = new class_2338.class_2339();
		int solidCount = 0;

		for (int lx = 0; lx < SECTION_SIZE; lx += COARSE_STEP) {
			for (int ly = 0; ly < SECTION_SIZE; ly += COARSE_STEP) {
				for (int lz = 0; lz < SECTION_SIZE; lz += COARSE_STEP) {
					mutablePos.method_10103(minBlockX + baseX + lx, minBlockY + baseY + ly, minBlockZ + baseZ + lz);
					class_2680 state = world.method_8320(mutablePos);
					if (!state.method_26215()) {
						solidCount++;
					}
				}
			}
		}

		coarseDensity[sectionIndex] = (float) solidCount / COARSE_SAMPLES_PER_SECTION;
	}

	/**
	 * Resamples every block of one section into the fine array; coarse data and the dirty flag are
	 * left to the caller.
	 */
	private void rebuildFineSection(class_638 world, int sectionIndex) {
		int sx = sectionIndex % SECTIONS_PER_AXIS;
		int sy = (sectionIndex / SECTIONS_PER_AXIS) % SECTIONS_PER_AXIS;
		int sz = sectionIndex / (SECTIONS_PER_AXIS * SECTIONS_PER_AXIS);
		int baseX = sx * SECTION_SIZE;
		int baseY = sy * SECTION_SIZE;
		int baseZ = sz * SECTION_SIZE;

		class_2338.class_2339 mutablePos = new class_2338.class_2339();

		for (int lx = 0; lx < SECTION_SIZE; lx++) {
			for (int ly = 0; ly < SECTION_SIZE; ly++) {
				for (int lz = 0; lz < SECTION_SIZE; lz++) {
					mutablePos.method_10103(minBlockX + baseX + lx, minBlockY + baseY + ly, minBlockZ + baseZ + lz);
					class_2680 state = world.method_8320(mutablePos);
					fineDensity[fineIndex(baseX + lx, baseY + ly, baseZ + lz)] = computeDensity(state);
				}
			}
		}
	}

	/**
	 * Positions outside the cube are ignored. The flag is set on this object, so a flag set on the
	 * published snapshot is picked up by the next updateDirtySections.
	 */
	public void markDirty(int blockX, int blockY, int blockZ) {
		int localX = blockX - minBlockX;
		int localY = blockY - minBlockY;
		int localZ = blockZ - minBlockZ;

		int si = sectionIndex(localX, localY, localZ);
		if (si >= 0) {
			dirty[si] = true;
		}
	}

	/**
	 * Treats the region's max as inclusive and the cube as the half-open range min to min+48, so a
	 * region ending exactly at minBlockX still overlaps.
	 */
	public boolean overlapsRegion(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
		return maxX >= minBlockX && minX < minBlockX + FINE_SIZE
			&& maxY >= minBlockY && minY < minBlockY + FINE_SIZE
			&& maxZ >= minBlockZ && minZ < minBlockZ + FINE_SIZE;
	}

	public void markDirtyInRegion(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
		if (!overlapsRegion(minX, minY, minZ, maxX, maxY, maxZ)) return;

		// Example: with minBlockX 76, x from 70 to 95 clamps to local 0..19, which covers sections
		// 0 and 1.
		int clampMinX = Math.max(minX - minBlockX, 0);
		int clampMinY = Math.max(minY - minBlockY, 0);
		int clampMinZ = Math.max(minZ - minBlockZ, 0);
		int clampMaxX = Math.min(maxX - minBlockX, FINE_SIZE - 1);
		int clampMaxY = Math.min(maxY - minBlockY, FINE_SIZE - 1);
		int clampMaxZ = Math.min(maxZ - minBlockZ, FINE_SIZE - 1);

		int minSX = clampMinX / SECTION_SIZE;
		int minSY = clampMinY / SECTION_SIZE;
		int minSZ = clampMinZ / SECTION_SIZE;
		int maxSX = clampMaxX / SECTION_SIZE;
		int maxSY = clampMaxY / SECTION_SIZE;
		int maxSZ = clampMaxZ / SECTION_SIZE;

		for (int sx = minSX; sx <= maxSX; sx++) {
			for (int sy = minSY; sy <= maxSY; sy++) {
				for (int sz = minSZ; sz <= maxSZ; sz++) {
					int si = sz * SECTIONS_PER_AXIS * SECTIONS_PER_AXIS + sy * SECTIONS_PER_AXIS + sx;
					dirty[si] = true;
				}
			}
		}
	}

	/**
	 * Returns this when nothing is flagged, so callers detect an update by reference comparison.
	 * Otherwise only the copy gets rebuilt sections, and readers still holding this object keep a
	 * consistent cube.
	 */
	public IncrementalChunkSnapshot updateDirtySections(class_638 world) {
		boolean anyDirty = false;
		for (boolean d : dirty) {
			if (d) {
				anyDirty = true;
				break;
			}
		}
		if (!anyDirty) return this;

		IncrementalChunkSnapshot updated = new IncrementalChunkSnapshot();
		System.arraycopy(fineDensity, 0, updated.fineDensity, 0, fineDensity.length);
		System.arraycopy(coarseDensity, 0, updated.coarseDensity, 0, coarseDensity.length);
		// Flags are copied, then cleared on the copy only for the sections rebuilt below.
		System.arraycopy(dirty, 0, updated.dirty, 0, dirty.length);
		updated.originX = originX;
		updated.originY = originY;
		updated.originZ = originZ;
		updated.minBlockX = minBlockX;
		updated.minBlockY = minBlockY;
		updated.minBlockZ = minBlockZ;

		for (int si = 0; si < TOTAL_SECTIONS; si++) {
			if (dirty[si]) {
				updated.rebuildFineSection(world, si);
				updated.rebuildCoarseSection(world, si);
				updated.dirty[si] = false;
			}
		}

		return updated;
	}

	/**
	 * Takes world block coordinates; outside the cube the result is 0, the same as a block for
	 * which method_26215 is true.
	 */
	public byte getDensity(int x, int y, int z) {
		int lx = x - minBlockX;
		int ly = y - minBlockY;
		int lz = z - minBlockZ;

		if (lx < 0 || ly < 0 || lz < 0 || lx >= FINE_SIZE || ly >= FINE_SIZE || lz >= FINE_SIZE) {
			return 0;
		}

		return fineDensity[fineIndex(lx, ly, lz)];
	}

	public float getCoarseDensity(int blockX, int blockY, int blockZ) {
		int localX = blockX - minBlockX;
		int localY = blockY - minBlockY;
		int localZ = blockZ - minBlockZ;

		int si = sectionIndex(localX, localY, localZ);
		if (si < 0) return 0;

		return coarseDensity[si];
	}

	/**
	 * Also true for any position outside the cube, because getCoarseDensity returns 0 there.
	 */
	public boolean isSectionEmpty(int blockX, int blockY, int blockZ) {
		return getCoarseDensity(blockX, blockY, blockZ) == 0.0f;
	}

	public int getOriginX() { return originX; }
	public int getOriginY() { return originY; }
	public int getOriginZ() { return originZ; }
	public int getMinX() { return minBlockX; }
	public int getMinY() { return minBlockY; }
	public int getMinZ() { return minBlockZ; }
	public int getSize() { return FINE_SIZE; }

	public static IncrementalChunkSnapshot getCurrentSnapshot() {
		return currentSnapshot;
	}

	/**
	 * Example: moving the centre from (0, 64, 0) to (21, 64, 0) gives 441 > 400, so a new snapshot
	 * is built; a 10-block move only merges flagged sections into a copy.
	 */
	public static IncrementalChunkSnapshot getOrCreate(class_638 world, class_2338 center) {
		IncrementalChunkSnapshot snapshot = currentSnapshot;

		if (snapshot == null) {
			snapshot = new IncrementalChunkSnapshot(world, center);
			currentSnapshot = snapshot;
			return snapshot;
		}

		double dx = center.method_10263() - snapshot.getOriginX();
		double dy = center.method_10264() - snapshot.getOriginY();
		double dz = center.method_10260() - snapshot.getOriginZ();
		double distSq = dx * dx + dy * dy + dz * dz;

		if (distSq > REBUILD_DISTANCE_SQ) {
			if (distSq > LARGE_MOVE_DISTANCE_SQ) {
				OcclusionState.advanceOcclusionGeneration();
			}
			snapshot = new IncrementalChunkSnapshot(world, center);
			currentSnapshot = snapshot;
		} else {
			IncrementalChunkSnapshot updated = snapshot.updateDirtySections(world);
			if (updated != snapshot) {
				currentSnapshot = updated;
				snapshot = updated;
			}
		}

		return snapshot;
	}

	/**
	 * Resamples one section into a copy and publishes it at once, whether or not that section was
	 * flagged; the other sections keep their flags.
	 */
	public static void rebuildSectionAtBlockIfPresent(class_638 world, int blockX, int blockY, int blockZ) {
		IncrementalChunkSnapshot snap = currentSnapshot;
		if (snap == null) return;

		int localX = blockX - snap.minBlockX;
		int localY = blockY - snap.minBlockY;
		int localZ = blockZ - snap.minBlockZ;
		int si = snap.sectionIndex(localX, localY, localZ);
		if (si < 0) return;

		IncrementalChunkSnapshot updated = new IncrementalChunkSnapshot();
		System.arraycopy(snap.fineDensity, 0, updated.fineDensity, 0, snap.fineDensity.length);
		System.arraycopy(snap.coarseDensity, 0, updated.coarseDensity, 0, snap.coarseDensity.length);
		System.arraycopy(snap.dirty, 0, updated.dirty, 0, snap.dirty.length);
		updated.originX = snap.originX;
		updated.originY = snap.originY;
		updated.originZ = snap.originZ;
		updated.minBlockX = snap.minBlockX;
		updated.minBlockY = snap.minBlockY;
		updated.minBlockZ = snap.minBlockZ;

		updated.rebuildFineSection(world, si);
		updated.rebuildCoarseSection(world, si);
		updated.dirty[si] = false;
		currentSnapshot = updated;
	}

	public static void markDirtyInCurrentSnapshot(int blockX, int blockY, int blockZ) {
		IncrementalChunkSnapshot snap = currentSnapshot;
		if (snap != null) {
			snap.markDirty(blockX, blockY, blockZ);
		}
	}

	public static void markDirtyInCurrentSnapshotRegion(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
		IncrementalChunkSnapshot snap = currentSnapshot;
		if (snap != null) {
			snap.markDirtyInRegion(minX, minY, minZ, maxX, maxY, maxZ);
		}
	}

	/**
	 * After this the next getOrCreate builds from scratch, and the static mark-dirty helpers do
	 * nothing until then.
	 */
	public static void reset() {
		currentSnapshot = null;
	}

	/**
	 * Binary density: 0 when method_26215 is true, otherwise 200, which as a signed byte reads
	 * back as -56.
	 */
	private static byte computeDensity(class_2680 state) {
		if (state.method_26215()) return 0;
		return (byte) 200;
	}

	/**
	 * x varies fastest: (1, 2, 3) maps to (3*48+2)*48+1 = 7009.
	 */
	private int fineIndex(int x, int y, int z) {
		return (z * FINE_SIZE + y) * FINE_SIZE + x;
	}

	/**
	 * Returns -1 for local coordinates outside 0..47, and every caller treats that as not present.
	 */
	private int sectionIndex(int localX, int localY, int localZ) {
		if (localX < 0 || localY < 0 || localZ < 0 || localX >= FINE_SIZE || localY >= FINE_SIZE || localZ >= FINE_SIZE) {
			return -1;
		}
		int sx = localX / SECTION_SIZE;
		int sy = localY / SECTION_SIZE;
		int sz = localZ / SECTION_SIZE;
		if (sx >= SECTIONS_PER_AXIS || sy >= SECTIONS_PER_AXIS || sz >= SECTIONS_PER_AXIS) {
			return -1;
		}
		return sz * SECTIONS_PER_AXIS * SECTIONS_PER_AXIS + sy * SECTIONS_PER_AXIS + sx;
	}
}
