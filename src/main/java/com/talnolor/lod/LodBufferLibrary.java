/*
 * Chooses which buffer a sound load gets from its distance to the player. Near sounds and
 * LOD-blacklisted identifiers get the delegate's own future. Far sounds get one shared
 * single-sample silent buffer. The middle band gets a mono 22050 Hz copy, resampled asynchronously
 * and cached by identifier and level in an access-ordered map. RECURSING routes nested loads on
 * the same thread straight to the delegate. The native memory of generated copies is freed by a
 * Cleaner; evicted or cleared entries are cancelled or closed with method_19687. The diagnostic
 * counters change only through their increment methods and resetLodCounters.
 */
package com.talnolor.lod;

import com.talnolor.TalnoLorClient;
import com.talnolor.config.SoundBlacklistManager;
import com.talnolor.memory.ByteBufferNativeAccess;

import java.lang.ref.Cleaner;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sound.sampled.AudioFormat;

import net.minecraft.class_1113;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4231;
import net.minecraft.class_4237;

/**
 * 音频 LOD 降级系统
 *
 * Supports three LOD levels based on distance:
 * - FULL: 0-8 blocks (original buffer)
 * - MONO_MID: 8-48 blocks (22050Hz mono)
 * - CULLED: >48 blocks (silent buffer)
 *
 */
public class LodBufferLibrary {

    /**
     * Every generated buffer shares this one Cleaner; its action runs after the registered
     * class_4231 becomes unreachable.
     */
    private static final Cleaner CLEANER = Cleaner.create();

    // Thread-local tracking of the sound instance currently being processed
    public static final ThreadLocal<class_1113> CURRENT_INSTANCE = new ThreadLocal<>();

    // ThreadLocal flag to prevent recursive getLodBuffer calls from delegation
    public static final ThreadLocal<Boolean> RECURSING =
            ThreadLocal.withInitial(() -> false);

    public static boolean isRecursing() {
        return RECURSING.get();
    }

    private static final int MAX_CACHE_SIZE = 128;

    /**
     * A LinkedHashMap is not synchronized, so every read, insert and eviction here happens inside
     * synchronized (CACHE).
     */
    private static final LinkedHashMap<class_2960, Map<AudioLodLevel, CompletableFuture<class_4231>>> CACHE =
        new LinkedHashMap<>(16, 0.75F, true); //true 启用LRU访问顺序模式，每次 get()/put() 操作会将条目移到链表末尾

    /* Per-tick LOD state counters for diagnostics */
    private static final AtomicInteger lodFullCount =
        new AtomicInteger(0);
    private static final AtomicInteger lodMonoMidCount =
        new AtomicInteger(0);
    private static final AtomicInteger lodCulledCount =
        new AtomicInteger(0);

    /**
     * Reset per-tick LOD state counters.
     */
    public static void resetLodCounters() {
        lodFullCount.set(0);
        lodMonoMidCount.set(0);
        lodCulledCount.set(0);
    }

    public static int getLodFullCount() { return lodFullCount.get(); }
    public static int getLodMonoMidCount() { return lodMonoMidCount.get(); }
    public static int getLodCulledCount() { return lodCulledCount.get(); }

     public static void incrementFullCount() { lodFullCount.incrementAndGet(); }
     public static void incrementMonoMidCount() { lodMonoMidCount.incrementAndGet(); }
     public static void incrementCulledCount() { lodCulledCount.incrementAndGet(); }

    /**
     * volatile so the double-checked read in getSilentBuffer sees a fully built buffer; clear()
     * nulls it under the same class lock so the next call rebuilds it.
     */
    private static volatile class_4231 SILENT_BUFFER;

    private static class_4231 getSilentBuffer() {
        if (SILENT_BUFFER == null) {
            synchronized (LodBufferLibrary.class) {
                if (SILENT_BUFFER == null) {
                    // One 16-bit zero sample: two bytes, flipped so the buffer reads from position
                    // 0 to limit 2.
                    ByteBuffer silent = ByteBufferNativeAccess.allocateDirect(2);
                    silent.putShort((short) 0);
                    silent.flip();
                    // 22050 Hz, 16-bit, mono, signed, little-endian; because the sample is zero,
                    // its byte order makes no difference.
                    AudioFormat fmt = new AudioFormat(22050, 16, 1, true, false);
                    SILENT_BUFFER = new class_4231(silent, fmt);
                }
            }
        }
        return SILENT_BUFFER;
    }

    /**
     * Checks run in this order: recursion guard, LOD blacklist, level. Only MONO_MID reaches the
     * cache, while FULL and blacklisted identifiers call the delegate each time. For example,
     * distance 20 gives MONO_MID, which returns the cached future or starts generating one.
     */
    public static CompletableFuture<class_4231> getLodBuffer(
            class_4237 delegate,
            class_2960 id,
            double distance) {

        // If a delegate load started below re-enters this method on the same thread, the flag
        // sends it straight to the delegate instead of applying LOD again.
        if (RECURSING.get()) {
            return delegate.method_19743(id);
        }

        // The flag is cleared in finally, so an exception from the blacklist check or the delegate
        // still leaves the thread unflagged.
        RECURSING.set(true);
        try {
            if (SoundBlacklistManager.getInstance().isBlacklisted(
                    id, SoundBlacklistManager.BlacklistContext.LOD)) {
                return delegate.method_19743(id);
            }

            AudioLodLevel level = AudioLodLevel.forDistance(distance);

            // FULL → return original buffer
            if (level == AudioLodLevel.FULL) {
                return delegate.method_19743(id);
            }

            // CULLED → return pre-allocated silent buffer
            if (level == AudioLodLevel.CULLED) {
                return CompletableFuture.completedFuture(getSilentBuffer());
            }

            // MONO_MID → check cache, generate if needed
            synchronized (CACHE) {
                // The size check runs before inserting, so the map can reach 129 identifiers. The
                // next MONO_MID call then sees 129 > 128 and trims the map to 102.
                if (CACHE.size() > MAX_CACHE_SIZE) evictOldestInternal();
                Map<AudioLodLevel, CompletableFuture<class_4231>> levelMap =
                    CACHE.computeIfAbsent(id, k -> new LinkedHashMap<>());
                // Lookup and creation both run under the CACHE lock, so concurrent callers asking
                // for the same identifier and level share one future.
                CompletableFuture<class_4231> existing = levelMap.get(level);
                if (existing != null) {
                    return existing;
                }
                // The future is stored before it completes. Every later caller gets that same
                // future, whether it ends in success or failure, until eviction or clear removes
                // it.
                return levelMap.computeIfAbsent(level, l -> generateAsync(delegate, id, l));
            }
        } finally {
            RECURSING.set(false);
        }
    }

    /**
     * Chains resampling onto the delegate's full-quality load. The target format keeps the input's
     * encoding, sample size and endianness but takes the level's rate and channel count. For
     * example, a 44100 Hz stereo 16-bit source becomes 22050 Hz mono with 2-byte frames.
     */
    private static CompletableFuture<class_4231> generateAsync(
            class_4237 delegate, class_2960 id, AudioLodLevel level) {
        return delegate.method_19743(id)
            .thenApply(original -> {
                ByteBuffer pcm = null;
                ByteBuffer downsampled = null;
                AudioFormat targetFormat = null;
                try {
                    pcm = extractPcm(original);
                    AudioFormat format = extractFormat(original);
                    // If the sample data or the format can't be read, the full-quality buffer is
                    // passed on unchanged.
                    if (pcm == null || format == null) {
                        return original;
                    }

                    int inputChannels = format.getChannels();
                    int inputRate = (int) format.getSampleRate();
                    // Bytes per sample, for example 2 for 16 bits. LodPcmGenerator resamples only
                    // when this is 2; otherwise it returns its input.
                    int sampleSize = format.getSampleSizeInBits() / 8;

                    targetFormat = new AudioFormat(
                        format.getEncoding(),
                        level.sampleRate,
                        format.getSampleSizeInBits(),
                        level.channels,
                        sampleSize * level.channels,
                        level.sampleRate,
                        format.isBigEndian());

                    downsampled = LodPcmGenerator.downsample(pcm, inputChannels,
                              inputRate, level.channels, level.sampleRate, sampleSize);

                    // Free the downsampled buffer once lodSound is garbage collected
                    class_4231 lodSound = new class_4231(downsampled, targetFormat);
                    // Captured in its own final local so the cleaning action holds the byte buffer
                    // but not lodSound; capturing lodSound would keep it reachable and the action
                    // would never run.
                    ByteBuffer bufToFree = downsampled;
                    CLEANER.register(lodSound, () ->
                        ByteBufferNativeAccess.free(bufToFree));

                    // Return to caller; cache is populated by generateAsync's caller
                    return lodSound;

                } catch (Exception e) {
                    TalnoLorClient.LOGGER.error(
                        "Failed to generate LOD buffer for {}", id, e);
                    // The resampled copy is freed only if it was made before the failure; the
                    // original buffer is returned to the caller untouched.
                    if (downsampled != null) {
                        ByteBufferNativeAccess.free(downsampled);
                    }
                    return original;
                }
            })
            .exceptionally(ex -> {
                // A failed load stays a failure, as the vanilla load reports it; no null sound
                TalnoLorClient.LOGGER.warn(
                    "LOD buffer generation cancelled/failed for {}", id);
                // Throwing instead of returning a value keeps the future failed for its
                // dependents; causes that are not already a CompletionException get wrapped in
                // one.
                throw ex instanceof CompletionException ce ? ce : new CompletionException(ex);
            });
    }

    /**
     * Removes least recently accessed identifiers until at most 102 remain (80% of 128).
     * Unfinished futures are cancelled; finished ones have their buffer closed with method_19687,
     * and exceptions from failed futures are swallowed. The caller must hold the CACHE lock.
     */
    private static void evictOldestInternal() {
        int targetSize = (int) (MAX_CACHE_SIZE * 0.8);
        while (CACHE.size() > targetSize && !CACHE.isEmpty()) {
            Map.Entry<class_2960, Map<AudioLodLevel, CompletableFuture<class_4231>>> eldest = null;
            Iterator<Map.Entry<class_2960, Map<AudioLodLevel, CompletableFuture<class_4231>>>> iterator = CACHE.entrySet().iterator();
            // In access order, the iterator's first entry is the one least recently read or
            // inserted.
            if (iterator.hasNext()) {
                eldest = iterator.next();
            }
            if (eldest != null) {
                for (CompletableFuture<class_4231> future : eldest.getValue().values()) {
                    if (!future.isDone()) {
                        future.cancel(true);
                    } else {
                        try {
                            class_4231 sound = future.getNow(null);
                            if (sound != null) {
                                sound.method_19687();
                            }
                        } catch (Exception ignored) { }
                    }
                }
                CACHE.remove(eldest.getKey());
            } else {
                break;
            }
        }
    }

    /**
     * Empties the cache the same way eviction does, then drops the silent buffer under the class
     * lock so getSilentBuffer rebuilds it on next use.
     */
    public static void clear() {
        synchronized (CACHE) {
            for (Map<AudioLodLevel, CompletableFuture<class_4231>> levelMap : CACHE.values()) {
                 for (CompletableFuture<class_4231> future : levelMap.values()) {
                     if (!future.isDone()) {
                         future.cancel(true);
                     } else {
                         try {
                             class_4231 sound = future.getNow(null);
                             if (sound != null) {
                                 sound.method_19687();
                             }
                         } catch (Exception ignored) { }
                     }
                 }
            }
            CACHE.clear();
        }
        class_4231 toClose;
        synchronized (LodBufferLibrary.class) {
            toClose = SILENT_BUFFER;
            SILENT_BUFFER = null;
        }
        // The silent buffer is never registered with the Cleaner, so its sample buffer is freed
        // here explicitly.
        if (toClose != null) {
            // Save sample reference before destroy() so it can be freed afterwards
            ByteBuffer sampleToFree = toClose.field_18916;
            toClose.method_19687();
            if (sampleToFree != null) {
                ByteBufferNativeAccess.free(sampleToFree);
            }
        }
    }

    /**
     * Returns 0.0 when client.field_1724 is null, which forDistance places in FULL.
     */
    public static double getDistanceToPlayer(class_1113 instance) {
        class_310 client = class_310.method_1551();
        if (client.field_1724 == null) {
            return 0.0;
        }
        // A relative sound's position is its offset from the player.
        class_243 playerPos = instance.method_4787() ? class_243.field_1353 : client.field_1724.method_19538();
        class_243 soundPos = new class_243(instance.method_4784(), instance.method_4779(), instance.method_4778());
        return playerPos.method_1022(soundPos);
    }

    // Read the buffer's sample data and format fields directly.
    private static ByteBuffer extractPcm(class_4231 sound) {
        // Returns the buffer object itself, not a copy; downsample reads through a duplicate, so
        // this buffer's position and limit are left alone.
        return sound.field_18916;
    }

    private static AudioFormat extractFormat(class_4231 sound) {
        return sound.field_18917;
    }
}
