/*
 * Checks that an out-of-range dedup threshold is clamped and used, and that a config command takes
 * effect on the next plays and is saved to the config file.
 */
package com.talnolor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

class SettingsJobTest {
    private static final String ZOMBIE = "play minecraft:entity.zombie.ambient minecraft:mob/zombie/say hostile ";

    @Test
    void clampedValuesTakeEffectAndASavedChangeShowsOnTheNextSounds() throws Exception {
        // A threshold of 0 is below the accepted range.
        GameRun game = new GameRun().withConfig("{\"phase1\": {\"dedupThreshold\": 0}}");
        game.run("tick",
                ZOMBIE + "4 0 0", ZOMBIE + "4 0 0",
                "config phase1.enableDeduplication false",
                ZOMBIE + "-4 0 0", ZOMBIE + "-4 0 0",
                "quit");
        // Threshold 0 acts as 2: the second identical sound in the tick is already held back.
        assertEquals(List.of("play minecraft:entity.zombie.ambient: playing"), game.after(ZOMBIE + "4 0 0", 1));
        assertEquals(List.of("play minecraft:entity.zombie.ambient: not playing"), game.after(ZOMBIE + "4 0 0", 2));
        // After dedup is turned off, the second play at x -4 is no longer held.
        assertEquals(List.of("play minecraft:entity.zombie.ambient: playing"), game.after(ZOMBIE + "-4 0 0", 2));
        // The file that withConfig wrote is rewritten with the change and with 2 in place of 0.
        String saved = Files.readString(game.dir.resolve("config/talnolor.json"));
        assertTrue(saved.contains("\"enableDeduplication\": false"), saved);
        assertTrue(saved.contains("\"dedupThreshold\": 2"), saved);
    }
}
