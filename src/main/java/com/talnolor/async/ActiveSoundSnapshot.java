/*
 * Per-tick capture of one playing sound. AsyncAudioWorker.tick copies its ids, position, volume
 * and pitch, and derives priority and scale from its category.
 */
package com.talnolor.async;

import net.minecraft.class_1113;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3419;

public record ActiveSoundSnapshot(
        class_243 position,
        class_243 velocity,
        float volume,
        float pitch,
        class_1113.class_1114 attenuationType,
        class_2960 soundId,
        int sourceId,
        float attenuationDistance,
        class_3419 category
) {}
