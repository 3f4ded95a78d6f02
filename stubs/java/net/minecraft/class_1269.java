// Stand-in for Minecraft 1.21.3's ActionResult (intermediary class_1269), so TalnoLor runs here; not the game's code.
package net.minecraft;

public interface class_1269 {
    /** SUCCESS */
    class_9860 field_5812 = new class_9860();

    /** Success */
    final class class_9860 implements class_1269 {
    }
}
