/*
 * Groups sounds by identifier and 16-block cell; SoundDeduplicator counts and queues under this
 * key.
 */
package com.talnolor.dedup;

import net.minecraft.class_2338;
import net.minecraft.class_2960;

/**
 * 音效事件键：用于增量去重，按音效 ID 和 16 方块区段分组
 *
 */
public record SoundEventKey(class_2960 soundId, class_2338 sectionPos) {

    /**
     * An arithmetic shift floors, so coordinate -1 maps to cell -1 and 15 maps to cell 0.
     */
    public static SoundEventKey of(class_2960 soundId, class_2338 pos) {
        return new SoundEventKey(soundId, new class_2338(
                pos.method_10263() >> 4, pos.method_10264() >> 4, pos.method_10260() >> 4));
    }
}
