package com.talnolor.occlusion;

/**
 * Density lookup that DdaRaycaster walks, built over a ChunkSnapshot or an IncrementalChunkSnapshot.
 * A block reads as that snapshot's density byte: 0 for air and outside the snapshot, 200 read as
 * unsigned for a solid block.
 */
public class VoxelSpatialHash {

    private interface DensitySource {
        byte getDensity(int x, int y, int z);
    }

    /**
     * Both snapshot kinds are read through this one interface, so a lookup costs the same single
     * call whichever snapshot the hash was built over.
     */
    private final DensitySource source;

    public VoxelSpatialHash(ChunkSnapshot snapshot) {
        this.source = snapshot::getDensity;
    }

    public VoxelSpatialHash(IncrementalChunkSnapshot snapshot) {
        this.source = snapshot::getDensity;
    }

    public byte get(int x, int y, int z) {
        return source.getDensity(x, y, z);
    }
}
