/*
 * Runs the client to check the decode cache. A static sound is decoded once and shared by later
 * plays, a reload preloads sounds, and small sounds are served from memory after a first play.
 * Sound files are deleted mid-run from the output callback, so a later play can only succeed from
 * a copy already in memory.
 */
package com.talnolor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class Phase2And5JobsTest {
    private static final String HURT = "play minecraft:entity.zombie.hurt minecraft:entity/zombie/hurt master ";
    private static final String SAY = "play minecraft:entity.zombie.ambient minecraft:mob/zombie/say master ";
    private static final String CLICK = "play minecraft:random.click minecraft:random/click master ";
    private static final String CAVE = "play minecraft:ambient.cave minecraft:ambient/cave/cave1 ambient ";

    /** Deletes the sound file when the program prints a line that contains the marker. */
    private static java.util.function.Consumer<String> deleteAt(String marker, GameRun game, String file) {
        // The callback runs on the test's reading thread for each printed line, so the deletion
        // follows the marker's printing as closely as reading allows.
        return line -> {
            if (line.contains(marker)) {
                try {
                    // Deletes under the run's temporary copy of the assets, so the example folder
                    // is never changed.
                    Files.deleteIfExists(game.dir.resolve("assets/minecraft/sounds/" + file));
                } catch (IOException e) {
                    // The exception is wrapped because a Consumer cannot throw a checked
                    // IOException.
                    throw new UncheckedIOException(e);
                }
            }
        };
    }

    private static int buffer(String sourceLine) {
        // Equal buffer ids on two source lines mean the two plays share one decoded buffer.
        Matcher m = Pattern.compile("buffer=(\\d+)").matcher(sourceLine);
        assertTrue(m.find(), sourceLine);
        return Integer.parseInt(m.group(1));
    }

    @Test
    void aStaticSoundIsDecodedOnceAndItsPlaysShareOneBufferEvenAfterTheFileIsGone() throws Exception {
        // Preloading is off, so the first play is what decodes the file.
        GameRun game = new GameRun().withConfig("{\"phase2\": {\"preloadCriticalSounds\": false}}");
        // The file is deleted at the echo of the sleep command, and the 100 ms pause lets that
        // happen before the second play loads.
        game.run(deleteAt("> sleep", game, "entity/zombie/hurt.ogg"), HURT + "1 0 0", "tick", "sleep 100", HURT + "2 0 0", "tick", "sources", "quit");
        List<String> sources = game.sources(1);
        assertEquals(2, sources.size(), game.output);
        assertTrue(sources.stream().allMatch(l -> l.contains("rate=44100 channels=1 static")), game.output);
        // The second play, made after the file was gone, has the same buffer as the first.
        assertEquals(buffer(sources.get(0)), buffer(sources.get(1)));

        // With the decode cache off, two plays in one tick still share a buffer id, so sharing
        // alone does not prove the cache.
        GameRun vanilla = new GameRun().withConfig("{\"phase2\": {\"preloadCriticalSounds\": false, \"enableDecodeCache\": false}}");
        vanilla.run(HURT + "1 0 0", HURT + "2 0 0", "tick", "sources", "quit");
        assertEquals(buffer(vanilla.sources(1).get(0)), buffer(vanilla.sources(1).get(1)), vanilla.output);
    }

    @Test
    void aReloadStopsTheSoundsAndPreloadsCriticalAndShortSoundsWhichThenPlayFromTheCache() throws Exception {
        // An empty config leaves critical-sound preloading on.
        GameRun game = new GameRun().withConfig("{}");
        // The hurt file is deleted once the first preload finishes, and the 1500 ms sleep gives
        // that time before the hurt sound plays.
        String out = game.run(deleteAt("Sound preloading complete", game, "entity/zombie/hurt.ogg"), "sleep 1500", HURT + "1 0 0",
                CLICK + "1 0 0 1 1 static repeat", "tick", "sources", "reload", "sources", "sleep 1000",
                "config phase2.preloadCriticalSounds false", "reload", "sleep 500", "quit");
        // The startup preload caches 4 sounds and skips 1.
        assertTrue(out.contains("Sound preloading complete: 4 cached, 1 skipped"), out);
        // The hurt sound plays at full gain and rate although its file is gone.
        assertTrue(game.sources(1).stream().anyMatch(l -> l.contains("entity.zombie.hurt class_1109 master pos=(1.00, 0.00, 0.00) gain=1.0000 pitch=1.0000 rate=44100")), out);
        assertEquals(2, game.sources(1).size(), out);
        // The reload stops every sound, so the second listing is empty.
        assertEquals(List.of("0 sources"), game.after("sources", 2));
        // The reload after the deletion caches one fewer sound.
        assertTrue(out.contains("Sound preloading complete: 3 cached, 1 skipped"), out);
        // There are exactly two completions, because the last reload, with preloading off, prints
        // none.
        assertEquals(2, out.split("Sound preloading complete", -1).length - 1, out);
    }

    @Test
    void smallSoundsAreServedFromMemoryAfterTheirFirstPlay() throws Exception {
        GameRun game = new GameRun().withConfig("{\"phase2\": {\"preloadCriticalSounds\": false}}");
        Path cave = game.dir.resolve("assets/minecraft/sounds/ambient/cave/cave1.ogg");
        Files.createDirectories(cave.getParent());
        // The cave path gets the click file's bytes, so both sounds have the same small data.
        Files.copy(game.dir.resolve("assets/minecraft/sounds/random/click.ogg"), cave);
        // The first round streams click and cave. After 500 ms both stream again and the zombie
        // say plays three times.
        game.run(CLICK + "1 0 0 1 1 stream", CAVE + "1 0 0 1 1 stream", "tick", "sources", "sleep 500",
                CLICK + "2 0 0 1 1 stream", CAVE + "2 0 0 1 1 stream", SAY + "1 0 0", SAY + "2 0 0", SAY + "3 0 0",
                "tick", "sources", "tick 20", "sources", "quit");
        // Every first play shows the class_4228 stream.
        assertTrue(game.sources(1).stream().allMatch(l -> l.contains("stream=class_4228")), game.output);
        List<String> second = game.sources(2);
        // The second click is served from MemoryAudioStream, while the cave with the same bytes
        // still shows class_4228.
        assertTrue(second.stream().anyMatch(l -> l.startsWith("source minecraft:random.click class_1109 master pos=(2.00") && l.contains("stream=MemoryAudioStream")), game.output);
        assertTrue(second.stream().anyMatch(l -> l.startsWith("source minecraft:ambient.cave class_1109 ambient pos=(2.00") && l.contains("stream=class_4228")), game.output);
        // These are the buffer ids of the three zombie plays, sorted so the two shared ones sit
        // together at the end.
        List<Integer> says = second.stream().filter(l -> l.contains("zombie.ambient")).map(Phase2And5JobsTest::buffer).sorted().toList();
        // The first play decodes into the cache; the next ones share one static sound from the session cache.
        assertEquals(3, says.size(), game.output);
        assertEquals(says.get(1), says.get(2));
        assertNotEquals(says.get(0), says.get(1));
        // A one-shot sound from memory ends as it does from the file.
        assertTrue(game.sources(3).stream().noneMatch(l -> l.contains("random.click")), game.output);
    }
}
