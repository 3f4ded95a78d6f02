/*
 * Plays two static sounds and a stream, advances ticks with a pause, then replays the stream and
 * quits. It checks the shutdown message, that the probe mod saw no native buffers left, and that
 * no ERROR line was printed.
 */
package com.talnolor;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ShutdownJobTest {
    @Test
    void quitStopsEverythingAndFreesEveryNativeBuffer() throws Exception {
        // The probe prints its counts at client stop, after the mod's own shutdown.
        GameRun game = new GameRun().withMod("mods/probe");
        String out = game.run(
                "play minecraft:entity.zombie.ambient minecraft:mob/zombie/say hostile 2 0 0",
                "play minecraft:block.stone.break minecraft:block/stone/break block 20 0 0",
                "play minecraft:random.click minecraft:random/click master 1 0 0 1 1 stream",
                "tick 3", "sleep 300", "tick",
                "play minecraft:random.click minecraft:random/click master 1 0 0 1 1 stream",
                "tick", "quit");
        assertTrue(out.contains("TalnoLor shutdown complete"), out);
        // No native buffers remain active, even though the second stream started only a tick
        // before quit.
        assertTrue(out.contains("probe: native buffers active=0"), out);
        assertFalse(out.contains("ERROR"), out);
    }
}
