// Stand-in for Minecraft 1.21.3's Sound (intermediary class_1111), so TalnoLor runs here; not the game's code.
package net.minecraft;

public class class_1111 {
    private final class_2960 id;
    private final boolean stream;
    private final int attenuation;

    public class_1111(class_2960 id, boolean stream, int attenuation) {
        this.id = id;
        this.stream = stream;
        this.attenuation = attenuation;
    }

    /** getLocation: the file, ns:sounds/path.ogg */
    public class_2960 method_4766() { return class_2960.method_60655(id.method_12836(), "sounds/" + id.method_12832() + ".ogg"); }

    /** isStreamed */
    public boolean method_4769() { return stream; }

    /** getAttenuation */
    public int method_4770() { return attenuation; }
}
