// Stand-in for Minecraft 1.21.3's PositionedSoundInstance (intermediary class_1109), so TalnoLor runs here; not the
// game's code. Without the game's sound registry, each instance is built with the one Sound it plays.
package net.minecraft;

public class class_1109 implements class_1113 {
    private final class_2960 id;
    private final class_1111 sound;
    private final class_3419 category;
    private final float volume, pitch;
    private final boolean repeat, relative;
    private final double x, y, z;

    /** relative: the position is an offset from the listener, as the game's ambient loops are */
    public class_1109(class_2960 id, class_1111 sound, class_3419 category, float volume, float pitch,
                      boolean repeat, double x, double y, double z, boolean relative) {
        this.id = id;
        this.sound = sound;
        this.category = category;
        this.volume = volume;
        this.pitch = pitch;
        this.repeat = repeat;
        this.x = x;
        this.y = y;
        this.z = z;
        this.relative = relative;
    }

    public class_2960 method_4775() { return id; }
    /**
     * Never null, unlike the game's for an unregistered id.
     */
    public class_1146 method_4783(class_1144 soundManager) { return new class_1146(sound); }
    public class_1111 method_4776() { return sound; }
    public class_3419 method_4774() { return category; }
    public boolean method_4786() { return repeat; }
    public boolean method_4787() { return relative; }
    /**
     * Always 0, unlike the game's constructor argument.
     */
    public int method_4780() { return 0; }
    public float method_4781() { return volume; }
    public float method_4782() { return pitch; }
    public double method_4784() { return x; }
    public double method_4779() { return y; }
    public double method_4778() { return z; }
    public class_1113.class_1114 method_4777() { return class_1113.class_1114.field_5476; }
}
