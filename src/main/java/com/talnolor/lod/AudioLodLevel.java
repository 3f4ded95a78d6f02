/*
 * Maps listener distance to one of three quality tiers, each carrying the sample rate and channel
 * count used for its buffer.
 */
package com.talnolor.lod;

/**
 * Distance-based audio LOD level enumeration.
 */
public enum AudioLodLevel {
    FULL          (0,   8,  48000, 2),
    MONO_MID      (8,   48, 22050, 1),
    CULLED        (48,  Integer.MAX_VALUE, 0, 0);

    public final int minDist;
    public final int maxDist;
    public final int sampleRate;
    public final int channels;

    AudioLodLevel(int min, int max, int rate, int ch) {
        this.minDist = min;
        this.maxDist = max;
        this.sampleRate = rate;
        this.channels = ch;
    }

    /**
     * Only maxDist is compared, inclusively: 8.0 is FULL, 48.0 is MONO_MID, and NaN fails both
     * tests and becomes CULLED.
     */
    public static AudioLodLevel forDistance(double distance) {
        if (distance <= FULL.maxDist) {
            return FULL;
        }
        if (distance <= MONO_MID.maxDist) {
            return MONO_MID;
        }
        return CULLED;
    }
}
