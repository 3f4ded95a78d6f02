// Stand-in for Minecraft 1.21.3's PlayerEntity (intermediary class_1657), so TalnoLor runs here; not the game's code.
package net.minecraft;

public class class_1657 {
    private static final double EYE_HEIGHT = 1.62;
    private volatile class_243 pos;

    public class_1657(class_243 pos) { this.pos = pos; }

    /** getPos */
    public class_243 method_19538() { return pos; }

    /** getEyePos */
    public class_243 method_33571() { return new class_243(pos.field_1352, pos.field_1351 + EYE_HEIGHT, pos.field_1350); }

    public double method_23317() { return pos.field_1352; }
    public double method_23318() { return pos.field_1351; }
    public double method_23321() { return pos.field_1350; }

    /** Stand-in only: moves the player. */
    public void setPos(class_243 pos) { this.pos = pos; }
}
