/*
 * Per-source result of a worker tick. CategoryScaleHolder keys categoryVolumeScale by sourceId and
 * skips ids at or below zero.
 */
package com.talnolor.async;

import net.minecraft.class_243;
import net.minecraft.class_2960;

public record SourceUpdate(
        class_2960 soundId,
        int sourceId,
        class_243 position,
        float gain,
        float pitch,
        int priority,
        boolean shouldStop,
        float categoryVolumeScale
) {}
