// Stand-in for Minecraft 1.21.3's SynchronousResourceReloader (intermediary class_4013), so TalnoLor runs here; not
// the game's code.
package net.minecraft;

public interface class_4013 {
    /** reload */
    void method_14491(class_3300 manager);
}
