/*
 * One play at volume 0.5, a tick and a listing, then quit. Checks the startup and reload log
 * lines, a single source at gain 0.5, and both shutdown lines.
 */
package com.talnolor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class StartTest {
    @Test
    void playedSoundIsListedWithItsGainAndQuitShutsTheModDown() throws Exception {
        GameRun game = new GameRun();
        String out = game.run(
                "play minecraft:entity.player.hurt minecraft:mob/zombie/say player 2 0 0 0.5",
                "tick",
                "sources",
                "quit");
        assertTrue(out.contains("TalnoLor initialized"), out);
        assertTrue(out.contains("TalnoLor sound reload listener triggered"), out);
        List<String> sources = game.sources(1);
        assertEquals(1, sources.size(), out);
        // The line names the id, then class_1109, then the player category.
        assertTrue(sources.get(0).startsWith("source minecraft:entity.player.hurt class_1109 player"), out);
        // The player category leaves volume 0.5 unscaled.
        assertEquals(0.5f, GameRun.gain(sources.get(0)), 0.001f);
        assertTrue(out.contains("Shutting down TalnoLor..."), out);
        assertTrue(out.contains("TalnoLor shutdown complete"), out);
    }
}
