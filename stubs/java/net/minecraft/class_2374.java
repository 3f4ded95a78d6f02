// Stand-in for Minecraft 1.21.3's Position (intermediary class_2374), so TalnoLor runs here; not the game's code.
package net.minecraft;

public interface class_2374 {
    double method_10216();
    double method_10214();
    double method_10215();
}
