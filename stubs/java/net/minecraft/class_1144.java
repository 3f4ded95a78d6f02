// Stand-in for Minecraft 1.21.3's SoundManager (intermediary class_1144), so TalnoLor runs here; not the game's code.
package net.minecraft;

public class class_1144 {
    private final class_1140 soundSystem;

    public class_1144(class_3300 resourceManager) { this.soundSystem = new class_1140(this, resourceManager); }

    /** play */
    public void method_4873(class_1113 sound) { soundSystem.method_4854(sound); }

    /** isPlaying */
    public boolean method_4877(class_1113 sound) { return soundSystem.method_4835(sound); }

    /** stopAll */
    public void method_4881() { soundSystem.method_4843(); }

    /** tick */
    public void method_18670(boolean paused) { soundSystem.method_20185(paused); }

    /** close */
    public void method_4882() { soundSystem.method_4856(); }

    public class_1140 getSoundSystem() { return soundSystem; }
}
