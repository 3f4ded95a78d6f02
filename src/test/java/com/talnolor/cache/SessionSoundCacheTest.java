/*
 * Checks the session-wide sound cache, which getOrCompute fills from a loader function. Failed
 * loads are not kept, and a completed load is handed to every later caller. Entries go oldest
 * first once the entry count or the total buffer bytes pass their limits. The cache is static, so
 * the @AfterEach step empties it between tests.
 */
package com.talnolor.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.nio.ByteBuffer;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sound.sampled.AudioFormat;

import net.minecraft.class_2960;
import net.minecraft.class_4231;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SessionSoundCacheTest {
    /**
     * The format is only carried along; the usage asserted below equals the buffer's byte count,
     * so a 4-byte sound counts as 4.
     */
    private static final AudioFormat FORMAT = new AudioFormat(44100, 16, 1, true, false);

    @AfterEach
    void clear() {
        // Without this, one test's entries and byte total would stay in the static cache and break
        // the next test's size and usage asserts.
        SessionSoundCache.clearAndCloseAll();
    }

    private static CompletableFuture<class_4231> sound(int bytes) {
        return CompletableFuture.completedFuture(new class_4231(ByteBuffer.allocate(bytes), FORMAT));
    }

    @Test
    void aFailedLoadIsComputedAgainAndALoadedOneIsShared() {
        class_2960 id = class_2960.method_60655("test", "a");
        // The failed future still reaches its caller but is not kept, so the next call runs its
        // own loader and returns a different future.
        CompletableFuture<class_4231> failed = SessionSoundCache.getOrCompute(id, k -> CompletableFuture.failedFuture(new Exception("gone")));
        CompletableFuture<class_4231> loaded = SessionSoundCache.getOrCompute(id, k -> sound(4));
        assertNotSame(failed, loaded);
        // The third loader never runs: the completed future from the second call comes back as the
        // same object.
        assertSame(loaded, SessionSoundCache.getOrCompute(id, k -> sound(4)));
        assertEquals(4, SessionSoundCache.currentNativeUsage());
    }

    @Test
    void theEldestGoPastTwoHundredFiftySixEntriesOrPast128Megabytes() {
        AtomicInteger computed = new AtomicInteger();
        // The eldest is still loading when it is evicted.
        SessionSoundCache.getOrCompute(class_2960.method_60655("test", "s0"), k -> new CompletableFuture<>());
        // With s0 this makes 257 entries, one past the 256 limit, so s0 is dropped while its load
        // is still pending.
        for (int i = 1; i <= 256; i++) SessionSoundCache.getOrCompute(class_2960.method_60655("test", "s" + i), k -> sound(1));
        assertEquals(256, SessionSoundCache.size());
        SessionSoundCache.getOrCompute(class_2960.method_60655("test", "s0"), k -> {
            computed.incrementAndGet();
            return sound(1);
        });
        // The loader ran once, which shows s0 was gone and that its old, never-finished future did
        // not block a new load.
        assertEquals(1, computed.get());

        SessionSoundCache.clearAndCloseAll();
        SessionSoundCache.getOrCompute(class_2960.method_60655("test", "big1"), k -> sound(100 * 1024 * 1024));
        // Two 100 MiB buffers make 200 MiB, past the 128 MiB limit, so the eldest, big1, is
        // dropped.
        SessionSoundCache.getOrCompute(class_2960.method_60655("test", "big2"), k -> sound(100 * 1024 * 1024));
        SessionSoundCache.getOrCompute(class_2960.method_60655("test", "small"), k -> sound(1));
        assertEquals(2, SessionSoundCache.size());
        // big2 plus the 1-byte small sound gives 104857600 + 1 bytes in two entries.
        assertEquals(100L * 1024 * 1024 + 1, SessionSoundCache.currentNativeUsage());
    }
}
