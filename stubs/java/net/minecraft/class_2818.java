// Stand-in for Minecraft 1.21.3's WorldChunk (intermediary class_2818), so TalnoLor runs here; not the game's code.
package net.minecraft;

public class class_2818 {
    private final class_1923 pos;

    public class_2818(class_1923 pos) { this.pos = pos; }

    /** getPos */
    public class_1923 method_12004() { return pos; }
}
