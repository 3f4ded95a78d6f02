/*
 * Runs the client with deduplication threshold 2 and the sound blacklist on, then checks which
 * repeated plays are held back and which sources lose gain behind a wall. Two config commands then
 * change the blacklist mid-run.
 */
package com.talnolor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class BlacklistJobTest {
    /**
     * The hurt sound is never named in the config here, so any exemption it gets comes from the
     * default patterns.
     */
    private static final String HURT = "play minecraft:entity.player.hurt minecraft:mob/zombie/say player ";
    private static final String ZOMBIE = "play minecraft:entity.zombie.ambient minecraft:mob/zombie/say player ";

    @Test
    void listedIdsAreNeitherHeldNorOccludedEachContextByItsFlagAndSavedPatternsApplyAtOnce() throws Exception {
        GameRun game = new GameRun().withConfig("{\"phase1\": {\"dedupThreshold\": 2}, \"soundBlacklist\": {\"enableBlacklist\": true}}");
        // The solid block spans z 2 to 6, between the player at the origin and both sound pairs at
        // z 9.
        game.run("tick",
                "block -4 -3 2 4 5 6 solid",
                HURT + "0 1 9", HURT + "0 1 9",
                ZOMBIE + "1 1 9", ZOMBIE + "1 1 9",
                "tick 12", "sources",
                "config soundBlacklist.blacklistPatterns [\"minecraft:entity.zombie.*\"]",
                ZOMBIE + "0 1 -9", ZOMBIE + "0 1 -9",
                "config soundBlacklist.applyToDedup false",
                ZOMBIE + "0 1 -20", ZOMBIE + "0 1 -20",
                "quit");
        // The second hurt play in the tick still plays under threshold 2.
        assertEquals(List.of("play minecraft:entity.player.hurt: playing"), game.after(HURT + "0 1 9", 2));
        // The zombie's second identical play is held back.
        assertEquals(List.of("play minecraft:entity.zombie.ambient: not playing"), game.after(ZOMBIE + "1 1 9", 2));
        // The hurt source keeps gain 1 behind the wall, while every other listed source is lowered
        // below 0.8.
        for (String source : game.sources(1)) {
            float gain = GameRun.gain(source);
            if (source.contains("entity.player.hurt")) assertEquals(1.0f, gain, 0.001f, source);
            else assertTrue(gain < 0.8f, source);
        }
        // Once the zombie pattern is saved, its second play at z -9 goes through.
        assertEquals(List.of("play minecraft:entity.zombie.ambient: playing"), game.after(ZOMBIE + "0 1 -9", 2));
        // With applyToDedup false, the listed zombie is held again.
        assertEquals(List.of("play minecraft:entity.zombie.ambient: not playing"), game.after(ZOMBIE + "0 1 -20", 2));
    }
}
