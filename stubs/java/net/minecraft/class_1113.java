// Stand-in for Minecraft 1.21.3's SoundInstance (intermediary class_1113), so TalnoLor runs here; not the game's code.
package net.minecraft;

public interface class_1113 {
    /** getId */
    class_2960 method_4775();

    /** getSoundSet */
    class_1146 method_4783(class_1144 soundManager);

    /** getSound */
    class_1111 method_4776();

    /** getCategory */
    class_3419 method_4774();

    /** isRepeatable */
    boolean method_4786();

    /** isRelative */
    boolean method_4787();

    /** getRepeatDelay */
    int method_4780();

    /** getVolume */
    float method_4781();

    /** getPitch */
    float method_4782();

    double method_4784();
    double method_4779();
    double method_4778();

    /** getAttenuationType */
    class_1114 method_4777();

    /** shouldAlwaysPlay */
    default boolean method_4785() { return false; }

    /** canPlay */
    default boolean method_26273() { return true; }

    /** AttenuationType */
    enum class_1114 {
        field_5478,
        field_5476
    }
}
