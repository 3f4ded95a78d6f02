/*
 * Copies a 48-block cube of a client world into a byte array on the client main thread. Each block
 * whose state reports method_26215 true is stored as 0 and every other block as 200, so other
 * threads can read the copy later through getDensity.
 */
package com.talnolor.occlusion;

import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_638;

/**
 * Captures a 48x48x48 block region around a world position as density[] bytes.
 * MUST be created on Client Main Thread — enforced by isMainThread() check.
 */
public class ChunkSnapshot {
    private final int minBlockX, minBlockY, minBlockZ;
    private static final int SIZE = 48;
    /**
     * 48 cubed is 110,592 bytes, one per block.
     */
    private final byte[] density = new byte[SIZE * SIZE * SIZE];

    public ChunkSnapshot(class_638 world, class_2338 center) {
        if (!isMainThread()) throw new IllegalStateException("ChunkSnapshot must be created on the main thread");
        // Subtracting 24 puts the center at local index 24, so the cube covers center - 24 through
        // center + 23 on each axis.
        this.minBlockX = center.method_10263() - 24;
        this.minBlockY = center.method_10264() - 24;
        this.minBlockZ = center.method_10260() - 24;
        copy(world);
    }

    private static boolean isMainThread() {
        class_310 client = class_310.method_1551();
        return client != null && client.method_18854();
    }

    private void copy(class_638 world) {
        class_2338.class_2339 mutablePos = new class_2338.class_2339();
        for (int x = 0; x < SIZE; x++) {
            for (int y = 0; y < SIZE; y++) {
                for (int z = 0; z < SIZE; z++) {
                    mutablePos.method_10103(minBlockX + x, minBlockY + y, minBlockZ + z);
                    class_2680 state = world.method_8320(mutablePos);
                    density[index(x, y, z)] = computeDensity(state);
                }
            }
        }
    }

    /**
     * As a signed byte, 200 is stored as -56. DdaRaycaster masks it with 0xFF to get 200 back,
     * which is about 0.78 after its divide by 255.
     */
    private static byte computeDensity(class_2680 state) {
        return state.method_26215() ? 0 : (byte) 200; // 200 for solid so DDA can use unsigned [0-255] mapping
    }

    private int index(int x, int y, int z) {
        // x varies fastest: local (1, 2, 3) maps to (3 * 48 + 2) * 48 + 1 = 7009.
        return (z * SIZE + y) * SIZE + x;
    }

    public byte getDensity(int x, int y, int z) {
        int lx = x - minBlockX, ly = y - minBlockY, lz = z - minBlockZ;
        // Blocks outside the copied cube read as 0, the same as an empty block.
        if (lx < 0 || ly < 0 || lz < 0 || lx >= SIZE || ly >= SIZE || lz >= SIZE) return 0;
        return density[index(lx, ly, lz)];
    }

    public int getMinX() { return minBlockX; }
    public int getMinY() { return minBlockY; }
    public int getMinZ() { return minBlockZ; }
    public int getSize() { return SIZE; }
}
