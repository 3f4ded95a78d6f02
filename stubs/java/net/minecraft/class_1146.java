// Stand-in for Minecraft 1.21.3's WeightedSoundSet (intermediary class_1146), so TalnoLor runs here; not the game's
// code. It holds a single sound.
package net.minecraft;

public class class_1146 {
    private final class_1111 sound;

    public class_1146(class_1111 sound) { this.sound = sound; }
}
