/*
 * Runs the client with a second mod's folder on the class path, which prints two warnings. It
 * checks that neither the walled zombie nor the stone 20 blocks away is occluded or resampled,
 * before and after config commands try to turn occlusion and LOD on.
 */
package com.talnolor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class CompatJobTest {
    private static final String ZOMBIE = "play minecraft:entity.zombie.ambient minecraft:mob/zombie/say player 0 1 9 1 1 static repeat";
    private static final String STONE = "play minecraft:block.stone.break minecraft:block/stone/break player 20 1 0";

    @Test
    void withSoundPhysicsRemasteredOcclusionAndLodStayOffAfterASave() throws Exception {
        // Adding the folder is what makes the other mod present.
        GameRun game = new GameRun().withMod("mods/spr");
        String out = game.run("block -4 -3 2 4 5 6 solid", ZOMBIE, STONE, "tick 12", "sources",
                "config phase4.enableOcclusion true", "config phase4.enableAudioLod true",
                STONE, "tick 12", "sources", "quit");
        assertTrue(out.contains("Sound Physics Remastered detected! Both mods process audio occlusion"), out);
        assertTrue(out.contains("Sound Physics Remastered detected! Disabling TalnoLor Phase 4 (LOD)"), out);
        // Both listings are checked, so the config commands change nothing.
        for (int n = 1; n <= 2; n++) {
            List<String> sources = game.sources(n);
            assertEquals(2, sources.size(), out);
            for (String source : sources) {
                // Gain 1 shows that the wall between the zombie and the player has no effect.
                assertEquals(1.0f, GameRun.gain(source), 0.001f, source);
                // Rate 44100 shows that no half-rate buffer was made, even for the stone at 20
                // blocks.
                assertTrue(source.contains("rate=44100"), source);
            }
        }
    }
}
