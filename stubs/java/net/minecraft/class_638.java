// Stand-in for Minecraft 1.21.3's ClientWorld (intermediary class_638), so TalnoLor runs here; not the game's code.
// The world is a set of solid blocks; everything else is air.
package net.minecraft;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class class_638 {
    private final Set<Long> solid = ConcurrentHashMap.newKeySet();

    /** getBlockState: air outside the height limit */
    public class_2680 method_8320(class_2338 pos) {
        // The height limits are fixed here; the game takes them from the dimension.
        if (pos.method_10264() < method_31607() || pos.method_10264() >= method_31607() + method_31605()) return class_2680.AIR;
        return solid.contains(pos.method_10063()) ? class_2680.SOLID : class_2680.AIR;
    }

    /** getBottomY */
    public int method_31607() { return -64; }

    /** getHeight */
    public int method_31605() { return 384; }

    /** Stand-in only: what the game's block updates would do. */
    public void setBlock(int x, int y, int z, boolean isSolid) {
        long key = new class_2338(x, y, z).method_10063();
        if (isSolid) solid.add(key); else solid.remove(key);
    }
}
