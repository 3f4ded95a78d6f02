/*
 * Checks the singleton deduplicator. onPlaySound returns true when it holds a sound back instead
 * of letting it play, counting plays per sound id within each 16-block section. flush returns the
 * held sounds merged into MergedSoundInstance clusters and starts the counts again. The state
 * outlives each test, so every test first clears and flushes it.
 */
package com.talnolor.dedup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Comparator;
import java.util.List;

import net.minecraft.class_1109;
import net.minecraft.class_1111;
import net.minecraft.class_1113;
import net.minecraft.class_2960;
import net.minecraft.class_3419;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SoundDeduplicatorTest {
    private final SoundDeduplicator dedup = SoundDeduplicator.getInstance();

    @BeforeEach
    void clear() {
        dedup.clear();
        // The flush is also what resets the per-section play counts, as the first test shows.
        dedup.flush();
    }

    private static class_1113 sound(String id, double x, double y, double z) {
        class_1111 file = new class_1111(class_2960.method_60654("minecraft:mob/zombie/say"), false, 16);
        // Every sound shares one file and a volume of 0.5; only the id and position change. The
        // merged-volume check depends on this 0.5.
        return new class_1109(class_2960.method_60654(id), file, class_3419.field_15251, 0.5f, 1f, false, x, y, z, false);
    }

    /** Plays n sounds and returns how many were held. */
    private int play(int n, String id, double x, double y, double z) {
        int held = 0;
        for (int i = 0; i < n; i++) if (dedup.onPlaySound(sound(id, x, y, z))) held++;
        return held;
    }

    @Test
    void theThresholdCountsPerIdAndSixteenBlockSection() {
        // The first four plays of an id in a section go through; from the fifth on they are held.
        assertEquals(0, play(4, "minecraft:entity.zombie.ambient", 0, 0, 0));
        // (15, 15, 15) lies in the same 0 to 15 section as the origin, so these are plays five and
        // six, and both are held.
        assertEquals(2, play(2, "minecraft:entity.zombie.ambient", 15, 15, 15));
        // x = -1 falls in the section below zero, so its count starts fresh.
        assertEquals(0, play(4, "minecraft:entity.zombie.ambient", -1, 0, 0));
        assertEquals(0, play(4, "minecraft:entity.skeleton.ambient", 0, 0, 0));
        // The two held sounds at (15, 15, 15) come back as one merged cluster.
        assertEquals(1, dedup.flush().size());
        // The flush ends the section's count: the next four play again.
        assertEquals(0, play(4, "minecraft:entity.zombie.ambient", 0, 0, 0));
    }

    @Test
    void exemptSegmentsMatchOnlyWholePathComponents() {
        // These three ids are never held, even after six plays.
        assertEquals(0, play(6, "minecraft:block.wood.break", 0, 0, 0));
        assertEquals(0, play(6, "minecraft:block.door_open", 0, 0, 0));
        assertEquals(0, play(6, "minecraft:weather.rain", 0, 0, 0));
        // woodpile and weathered only contain wood or weather inside a longer component, so the
        // fifth play is held.
        assertEquals(1, play(5, "minecraft:block.woodpile.step", 0, 0, 0));
        assertEquals(1, play(5, "minecraft:ambient.weathered", 0, 0, 0));
        // An already merged sound is never held again, so a flushed cluster that is played cannot
        // be merged a second time.
        assertFalse(dedup.onPlaySound(new MergedSoundInstance(sound("minecraft:x", 0, 0, 0), 0, 0, 0, 9, 1f)));
    }

    @Test
    void heldSoundsClusterAroundTheirCentroid() {
        play(4, "minecraft:entity.zombie.ambient", 0, 0, 0);
        play(1, "minecraft:entity.zombie.ambient", 0, 0, 0);
        play(1, "minecraft:entity.zombie.ambient", 6, 0, 0);
        // 7 blocks from the first, but within 8 of the centroid (3, 0, 0) once that has moved.
        play(1, "minecraft:entity.zombie.ambient", 10, 0, 0);
        // Distance from the centroid (16/3, 0, 0) is about 22, past 8, so this sound starts a
        // second cluster.
        play(1, "minecraft:entity.zombie.ambient", 15, 15, 15);
        List<class_1113> merged = dedup.flush().stream().sorted(Comparator.comparingDouble(class_1113::method_4784)).toList();
        assertEquals(2, merged.size());
        MergedSoundInstance near = (MergedSoundInstance) merged.get(0);
        assertEquals(3, near.getCount());
        // The centroid is the mean of 0, 6 and 10: 16/3.
        assertEquals(16.0 / 3, near.method_4784(), 1e-9);
        // The volume grows with the log of the count: 0.5 × (1 + 0.3 × log10 3) ≈ 0.5716.
        assertEquals(0.5f * (1 + 0.3 * Math.log10(3)), near.method_4781(), 1e-6);
        assertEquals(1, ((MergedSoundInstance) merged.get(1)).getCount());
        // A flush empties the held list, so a second one returns nothing.
        assertTrue(dedup.flush().isEmpty());
    }
}
