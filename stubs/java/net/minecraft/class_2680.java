// Stand-in for Minecraft 1.21.3's BlockState (intermediary class_2680), so TalnoLor runs here; not the game's code.
// This world knows two states only: air and a solid block.
package net.minecraft;

public class class_2680 {
    public static final class_2680 AIR = new class_2680(true);
    public static final class_2680 SOLID = new class_2680(false);
    private final boolean air;

    private class_2680(boolean air) { this.air = air; }

    /** isAir */
    public boolean method_26215() { return air; }
}
