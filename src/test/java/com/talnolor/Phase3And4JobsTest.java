/*
 * Runs the client to check four things: category volume scaling, occlusion by blocks between a
 * sound and the player, an occlusion provider set through the API by another mod, and a half-rate
 * mono buffer for static sounds at mid distance. The helpers build looping static plays of one
 * file and pick a source line or its gain by id.
 */
package com.talnolor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class Phase3And4JobsTest {
    /**
     * The wall spans x -4..4, y -3..25 and z 2..6, so it lies between the origin and sounds at z
     * 9; the appended word makes it solid or air.
     */
    private static final String WALL = "block -4 -3 2 4 25 6 ";

    private static String play(String id, String category, String where) {
        // Every play uses the zombie say file with the same trailing numbers and flags; only id,
        // category and position vary.
        return "play minecraft:" + id + " minecraft:mob/zombie/say " + category + " " + where + " 1 1 static repeat";
    }

    private static float gainOf(List<String> sources, String id) {
        // Matching the id plus a space keeps "h" from matching "h2".
        return GameRun.gain(sources.stream().filter(l -> l.startsWith("source minecraft:" + id + " ")).findFirst()
                .orElseThrow(() -> new AssertionError(id + " not in " + sources)));
    }

    @Test
    void eachSourcePlaysAtItsVolumeTimesItsCategoryScaleTickAfterTick() throws Exception {
        GameRun game = new GameRun();
        // The volumes are 0.8 hostile, 1 block, 0.5 ambient and 1 voice.
        game.run("play minecraft:h minecraft:mob/zombie/say hostile 2 1 0 0.8 1 static repeat",
                "play minecraft:b minecraft:mob/zombie/say block -2 1 0 1 1 static repeat",
                "play minecraft:a minecraft:mob/zombie/say ambient 0 1 2 0.5 1 static repeat",
                "play minecraft:v minecraft:mob/zombie/say voice 0 1 -2 1 1 static repeat",
                "tick 2", "sources", "tick 30", "sources",
                "config phase3.enableCategoryVolumeScaling false",
                "play minecraft:h2 minecraft:mob/zombie/say hostile 3 1 0 0.8 1 static repeat", "tick 2", "sources", "quit");
        for (int n = 1; n <= 2; n++) {
            List<String> sources = game.sources(n);
            // The expected gains are 0.68 = 0.8 * 0.85, 0.8 = 1 * 0.8, 0.35 = 0.5 * 0.7 and 1.0
            // for voice, the same in both listings 30 ticks apart.
            assertEquals(0.68f, gainOf(sources, "h"), 0.001f);
            assertEquals(0.8f, gainOf(sources, "b"), 0.001f);
            assertEquals(0.35f, gainOf(sources, "a"), 0.001f);
            assertEquals(1.0f, gainOf(sources, "v"), 0.001f);
        }
        // With scaling off, a new hostile source plays at its plain volume of 0.8.
        assertEquals(0.8f, gainOf(game.sources(3), "h2"), 0.001f);
    }

    @Test
    void aWallBetweenSoundAndPlayerLowersTheGainUntilItIsGoneAndTheChunkReloads() throws Exception {
        GameRun game = new GameRun();
        // This produces seven listings: wall solid, wall set to air, chunk 0 0 unloaded, wall
        // solid again, player raised to y 21, a new world with a fresh sound, and occlusion off.
        game.run(WALL + "solid",
                play("behind", "player", "0 1 9"), play("open", "player", "0 1 -9"), play("rain", "weather", "1 1 9"),
                "tick 20", "sources",
                WALL + "air", "tick 10", "sources",
                "unload 0 0", "tick 20", "sources",
                WALL + "solid", "tick 10", "sources",
                "player 0 21 0", "tick 20", "sources",
                "player 0 0 0", "tick", "world", play("fresh", "player", "0 1 9"), "tick 20", "sources",
                "config phase4.enableOcclusion false", WALL + "solid",
                play("late", "player", "0 1 9"), "tick 20", "sources", "quit");
        // Five solid blocks on the ray: occlusion about 5 * 0.078, gain about 1 - 0.7 * 0.39.
        List<String> walled = game.sources(1);
        // The estimate 1 - 0.7 * 0.39 = 0.727 lies inside the tolerance 0.04 around 0.73.
        assertEquals(0.73f, gainOf(walled, "behind"), 0.04f);
        // The source at z -9 has nothing between it and the player.
        assertEquals(1.0f, gainOf(walled, "open"), 0.001f);
        // The weather source behind the wall reads exactly 0.7, not an occluded value.
        assertEquals(0.7f, gainOf(walled, "rain"), 0.001f);
        // Blocks changed in a loaded chunk are not seen until it unloads.
        assertTrue(gainOf(game.sources(2), "behind") < 0.8f, game.output);
        // After the unload, the air set earlier is seen.
        assertTrue(gainOf(game.sources(3), "behind") > 0.98f, game.output);
        // Making the wall solid again in the reloaded chunk is not seen yet.
        assertTrue(gainOf(game.sources(4), "behind") > 0.98f, game.output);
        // Moving more than 20 blocks rebuilds the snapshot, and the wall is seen from above.
        assertTrue(gainOf(game.sources(5), "behind") < 0.8f, game.output);
        // A new world resets it all: its first sound behind where the wall stood is in the open.
        assertEquals(1.0f, gainOf(game.sources(6), "fresh"), 0.001f);
        // With occlusion off, a source behind the solid wall plays at full gain.
        assertEquals(1.0f, gainOf(game.sources(7), "late"), 0.001f);
    }

    @Test
    void aProviderRegisteredByAnotherModDecidesTheOcclusionUntilItIsCleared() throws Exception {
        // The provider answers 1.5 for sounds with field_1352 above 50 and NaN elsewhere.
        GameRun game = new GameRun().withMod("mods/provider");
        // The "far" source at x 60 is answered by the provider; the "behind" source at x 0 gets
        // NaN.
        game.run(WALL + "solid",
                play("far", "player", "60 1 0"), play("behind", "player", "0 1 9"),
                "tick 20", "sources",
                "unload 99 99", play("later", "player", "60 1 10"), "tick 20", "sources", "quit");
        // 1.5 is clamped to 1: the gain floors at max(0.15, 1 - 0.7).
        assertEquals(0.3f, gainOf(game.sources(1), "far"), 0.01f);
        // NaN leaves "behind" at the same gain as with no provider.
        assertEquals(0.73f, gainOf(game.sources(1), "behind"), 0.04f);
        // Unloading any chunk clears the provider, so "later" at x 60 plays at full gain.
        assertEquals(1.0f, gainOf(game.sources(2), "later"), 0.001f);
    }

    @Test
    void staticSoundsBetween8And48BlocksPlayFromAHalfRateMonoBuffer() throws Exception {
        // The blacklist is applied to LOD with a pattern matching the entity sound paths.
        GameRun game = new GameRun().withConfig("{\"soundBlacklist\": {\"enableBlacklist\": true, \"applyToLod\": true,"
                + " \"blacklistPatterns\": [\"minecraft:sounds/entity/.*\"]}}");
        String calm = "play minecraft:%s minecraft:music/game/calm master %s";
        // Distances from the player are: near 5, mid 20, far 60, streamed 20 but streaming, and
        // listed 25 but blacklisted.
        game.run(calm.formatted("near", "5 0 0"), calm.formatted("mid", "20 0 0"), calm.formatted("far", "0 0 60"),
                calm.formatted("streamed", "0 20 0 1 1 stream"),
                "play minecraft:listed minecraft:entity/zombie/hurt master 0 0 25",
                "tick", "sources", "player 0 0 -20", calm.formatted("relative", "1 0 0 1 1 static once relative"), "tick", "sources",
                "config phase4.enableAudioLod false", calm.formatted("off", "0 0 30"), "tick", "sources", "quit");
        List<String> sources = game.sources(1);
        // Only mid, static and within 8 to 48 blocks, gets the 22050 Hz mono buffer.
        assertTrue(line(sources, "mid").contains("rate=22050 channels=1 static"), game.output);
        assertTrue(line(sources, "near").contains("rate=44100 channels=2 static"), game.output);
        assertTrue(line(sources, "far").contains("rate=44100 channels=2 static"), game.output);
        assertTrue(line(sources, "streamed").contains("rate=44100 channels=2 stream"), game.output);
        // The listed file is mono already, so channels=1 here says nothing about LOD; its full
        // rate does.
        assertTrue(line(sources, "listed").contains("rate=44100 channels=1 static"), game.output);
        // A relative sound 1 block from the player, who is 20 blocks from the world origin, is near.
        assertTrue(line(game.sources(2), "relative").contains("rate=44100 channels=2 static"), game.output);
        // With LOD off, a static source 30 blocks away keeps full rate and stereo.
        assertTrue(line(game.sources(3), "off").contains("rate=44100 channels=2 static"), game.output);
    }

    private static String line(List<String> sources, String id) {
        // Uses the same id-plus-space match as gainOf.
        return sources.stream().filter(l -> l.startsWith("source minecraft:" + id + " ")).findFirst()
                .orElseThrow(() -> new AssertionError(id + " not in " + sources));
    }
}
