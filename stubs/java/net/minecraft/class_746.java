// Stand-in for Minecraft 1.21.3's ClientPlayerEntity (intermediary class_746), so TalnoLor runs here; not the game's code.
package net.minecraft;

public class class_746 extends class_1657 {
    public class_746(class_243 pos) { super(pos); }
}
