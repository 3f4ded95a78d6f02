// Stand-in for Minecraft 1.21.3's ResourceType (intermediary class_3264), so TalnoLor runs here; not the game's code.
package net.minecraft;

public enum class_3264 {
    field_14188,
    field_14190
}
