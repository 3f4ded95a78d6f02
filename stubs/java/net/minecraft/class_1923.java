// Stand-in for Minecraft 1.21.3's ChunkPos (intermediary class_1923), so TalnoLor runs here; not the game's code.
package net.minecraft;

public class class_1923 {
    private final int x;
    private final int z;

    public class_1923(int x, int z) {
        this.x = x;
        this.z = z;
    }

    /** getStartX */
    public int method_8326() { return x << 4; }

    /** getStartZ */
    public int method_8328() { return z << 4; }
}
