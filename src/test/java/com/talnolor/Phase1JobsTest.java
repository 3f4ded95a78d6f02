/*
 * Three end-to-end runs of phase one. The first holds repeated sounds within a tick and replays
 * them at the tick as one merged source per cluster. The second applies a per-category source
 * limit that evicts or cancels. The third checks that a relative ambient loop counts as at the
 * player for that limit.
 */
package com.talnolor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class Phase1JobsTest {
    private static final String ZOMBIE = "play minecraft:entity.zombie.ambient minecraft:mob/zombie/say player ";

    @Test
    void heldSoundsComeBackAtTheTickMergedPerClusterAndAreDroppedWithDedupOff() throws Exception {
        GameRun game = new GameRun();
        // All plays have volume 0.5: four at (1,0,1), one each at x 5, 6 and 7 on z 1, and one
        // alone at (15,0,15).
        game.run("tick",
                ZOMBIE + "1 0 1 0.5", ZOMBIE + "1 0 1 0.5", ZOMBIE + "1 0 1 0.5", ZOMBIE + "1 0 1 0.5",
                ZOMBIE + "5 0 1 0.5", ZOMBIE + "6 0 1 0.5", ZOMBIE + "7 0 1 0.5", ZOMBIE + "15 0 15 0.5",
                "tick", "sources",
                ZOMBIE + "-20 0 1", ZOMBIE + "-20 0 1", ZOMBIE + "-20 0 1", ZOMBIE + "-20 0 1", ZOMBIE + "-20 0 1",
                "config phase1.enableDeduplication false", "tick", "sources", "quit");
        // The fourth play at (1,0,1) reports playing.
        assertEquals(List.of("play minecraft:entity.zombie.ambient: playing"), game.after(ZOMBIE + "1 0 1 0.5", 4));
        // The first play at x 5 is already held back.
        assertEquals(List.of("play minecraft:entity.zombie.ambient: not playing"), game.after(ZOMBIE + "5 0 1 0.5", 1));
        // Sorting as text puts the x 15 line first, since '1' comes before '6' after "pos=(".
        List<String> merged = game.sources(1).stream().filter(l -> l.contains("MergedSoundInstance")).sorted().toList();
        assertEquals(2, merged.size(), game.output);
        // Three held sounds: volume 0.5 * (1 + 0.3 log10 3), pitch 1 + 0.02 ln 3, at their centroid.
        assertTrue(merged.get(1).contains("pos=(6.00, 0.00, 1.00) gain=0.5716 pitch=1.0220"), merged.get(1));
        // A cluster of one keeps volume 0.5 and pitch 1, because log10 1 and ln 1 are both 0.
        assertTrue(merged.get(0).contains("pos=(15.00, 0.00, 15.00) gain=0.5000 pitch=1.0000"), merged.get(0));
        // The fifth play at x -20 is held, since dedup is still on when it is played.
        assertEquals(List.of("play minecraft:entity.zombie.ambient: not playing"), game.after(ZOMBIE + "-20 0 1", 5));
        // After dedup is switched off before the tick, those held plays come back as no merged
        // source at x -20.
        assertEquals(0, game.sources(2).stream().filter(l -> l.contains("pos=(-20.00")).filter(l -> l.contains("Merged")).count());
    }

    @Test
    void aSoundOverItsCategoryLimitEvictsAnOlderOneOrIsCancelled() throws Exception {
        // Music is capped at two sources, and the probe mod reports the channel's allocated source
        // count at stop.
        GameRun game = new GameRun().withMod("mods/probe").withConfig("{\"phase1\": {\"maxMusicSources\": 2}}");
        // Plays a and b fill the cap at once, so c is cancelled. Then d, played after a 600 ms
        // sleep, displaces b while a stays.
        String out = game.run(
                "play minecraft:music.a minecraft:music/game/calm music 5 0 0",
                "play minecraft:music.b minecraft:music/game/calm music 6 0 0",
                "play minecraft:music.c minecraft:music/game/calm music 7 0 0",
                "sleep 600",
                "play minecraft:music.d minecraft:music/game/calm music 7 0 0",
                "tick 2", "sources", "quit");
        assertEquals(List.of("play minecraft:music.c: not playing"), game.after("play minecraft:music.c minecraft:music/game/calm music 7 0 0", 1));
        assertEquals(List.of("play minecraft:music.d: playing"), game.after("play minecraft:music.d minecraft:music/game/calm music 7 0 0", 1));
        List<String> sources = game.sources(1);
        assertEquals(2, sources.size(), out);
        assertTrue(sources.stream().anyMatch(l -> l.startsWith("source minecraft:music.a ")), out);
        assertTrue(sources.stream().anyMatch(l -> l.startsWith("source minecraft:music.d ")), out);
        // The channel still held 3 allocated sources when the client stopped.
        assertTrue(out.contains("channel sources=3"), out);
    }

    @Test
    void aRelativeAmbientLoopCountsAsAtThePlayerFarFromTheWorldOrigin() throws Exception {
        // The ambient cap is 1 and the player stands at x 100, far from the origin where the
        // relative loop is placed.
        GameRun game = new GameRun().withConfig("{\"phase1\": {\"maxAmbientSources\": 1}}");
        // Ambient sounds are full, so a near ambient loop evicts the older music; a far one (LOOP_FAR) could not.
        game.run("player 100 0 0", "play minecraft:music.game minecraft:music/game/calm music 100 0 0", "sleep 600",
                "play minecraft:ambient.near minecraft:random/click ambient 101 0 0 1 1 static repeat",
                "play minecraft:ambient.cave minecraft:block/stone/break ambient 0 0 0 1 1 static repeat relative",
                "tick 2", "sources", "quit");
        // The relative cave loop at 0 0 0 still plays.
        assertEquals(List.of("play minecraft:ambient.cave: playing"), game.after("play minecraft:ambient.cave minecraft:block/stone/break ambient 0 0 0 1 1 static repeat relative", 1));
        // The music started at x 100 is gone from the listing.
        assertTrue(game.sources(1).stream().noneMatch(l -> l.contains("music.game")), game.output);
    }
}
