/*
 * Unit tests of the shared PCM cache instance. They cover least-recently-used eviction at the
 * configured megabytes, a fixed 128 MB cap above any larger setting, and a repeat decode of one id
 * returning the same object. Each test leaves the cache empty and the limit at 64 MB, because the
 * instance and the config outlive a single test.
 */
package com.talnolor.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.talnolor.TalnoLorClient;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.sound.sampled.AudioFormat;

import net.minecraft.class_2960;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class PcmBufferCacheTest {
    /**
     * This format is 44.1 kHz, 16-bit, mono and signed little-endian, which is 2 bytes per frame.
     */
    private static final AudioFormat FORMAT = new AudioFormat(44100, 16, 1, true, false);
    private final PcmBufferCache cache = PcmBufferCache.getInstance();

    @AfterEach
    void clear() {
        cache.clear();
        TalnoLorClient.getConfig().phase2.maxCacheMemoryMB = 64;
    }

    private static class_2960 id(String path) {
        return class_2960.method_60655("test", path);
    }

    private static OggDecoder.DecodedPcm pcm(int megabytes) {
        // Only the buffer's size matters to these tests; its bytes stay zero.
        return new OggDecoder.DecodedPcm(ByteBuffer.allocate(megabytes * 1024 * 1024), FORMAT);
    }

    @Test
    void theLeastRecentlyUsedEntriesGoOnceTheConfiguredBytesArePassed() {
        TalnoLorClient.getConfig().phase2.maxCacheMemoryMB = 2;
        cache.put(id("a"), pcm(1));
        cache.put(id("b"), pcm(1));
        // Reading a marks it recent, so b is the oldest when c pushes the total past 2 MB.
        assertNotNull(cache.getCached(id("a")));
        cache.put(id("c"), pcm(1));
        assertNull(cache.getCached(id("b")));
        assertNotNull(cache.getCached(id("a")));
        // a and c remain, which makes 2 MB.
        assertEquals(2L * 1024 * 1024, cache.memoryUsed());
    }

    @Test
    void nothingAboveTheHardCapOf128MegabytesStays() {
        // The config allows 512 MB, but three 60 MB entries make 180 MB, over the 128 MB cap, so
        // the oldest entry, a, goes.
        TalnoLorClient.getConfig().phase2.maxCacheMemoryMB = 512;
        cache.put(id("a"), pcm(60));
        cache.put(id("b"), pcm(60));
        cache.put(id("c"), pcm(60));
        assertNull(cache.getCached(id("a")));
        assertEquals(2, cache.size());
    }

    @Test
    void aSecondDecodeOfOneIdIsAHit() throws Exception {
        Path file = Path.of("example/assets/minecraft/sounds/random/click.ogg");
        OggDecoder.DecodedPcm first;
        try (InputStream in = Files.newInputStream(file)) {
            first = cache.getOrDecode(id("click"), in);
        }
        try (InputStream in = Files.newInputStream(file)) {
            // A fresh stream under the same id returns the cached object.
            assertSame(first, cache.getOrDecode(id("click"), in));
        }
        // The cached buffer holds 88200 bytes of PCM for the click file.
        assertEquals(88200, first.buffer().capacity());
    }
}
