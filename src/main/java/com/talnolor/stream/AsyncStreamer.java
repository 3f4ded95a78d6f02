package com.talnolor.stream;

import com.talnolor.TalnoLorClient;
import com.talnolor.cache.OggDecoder;
import com.talnolor.cache.PcmBufferCache;
import com.talnolor.cache.SessionSoundCache;
import com.talnolor.config.AEPConfig;
import com.talnolor.memory.ByteBufferNativeAccess;

import java.io.InputStream;
import java.lang.ref.Cleaner;
import java.nio.ByteBuffer;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ForkJoinPool;

import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3298;
import net.minecraft.class_3300;
import net.minecraft.class_4231;
import net.minecraft.class_4234;
import net.minecraft.class_4237;

/**
 * Manages async PCM caching and in-memory streaming for small sounds.
 * Decoding for the cache runs off the calling thread.
 */
public class AsyncStreamer {

    /**
     * Volatile, as the double-checked locking in getInstance requires to publish a fully built
     * instance.
     */
    private static volatile AsyncStreamer INSTANCE;

    /**
     * Generation counter bumped on resource reload. Async workers check this
     * before populating the cache to avoid stale entries from old resource packs.
     */
    public static volatile int reloadGeneration = 0;

    private static final Cleaner CLEANER = Cleaner.create();

    private AsyncStreamer() {}

    public static AsyncStreamer getInstance() {
        // Double-checked locking: the unlocked check skips the lock once the instance exists, and
        // the second check inside the lock stops two threads from each creating one.
        if (INSTANCE == null) {
            synchronized (AsyncStreamer.class) {
                if (INSTANCE == null) {
                    INSTANCE = new AsyncStreamer();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Returns true if the sound is a continuous ambient stream that should never
     * be preloaded or cached; these always stream from the OGG source on demand.
     */
    public static boolean isContinuousAmbientStream(class_2960 soundId) {
        if (soundId == null) return false;
        String path = soundId.method_12832();
        // Any path containing weather or ambient/cave (file ids read sounds/ambient/cave/...) is
        // excluded from both caching and cache lookups.
        return path.contains("weather")
            || path.contains("ambient/cave");
    }

    /**
     * Returns a cached PCM stream if available, or null to fall back to Vanilla. The stream loops
     * only when the sound repeats instantly, so a one-shot sound ends as it does from the file.
     *
     * <p>Only returns cache hits — never loads or preloads. Sounds only become
     * cached via {@link #preloadIfSmall}.
     */
    public CompletableFuture<class_4234> getStreamForPlay(class_2960 soundId, class_4237 loader, boolean repeatInstantly) {
        // Returning null rather than a future means the caller must use the normal streaming path.
        if (!TalnoLorClient.getConfig().phase5.enableStreamingOptimization) return null;
        if (isContinuousAmbientStream(soundId)) return null;

        OggDecoder.DecodedPcm cached = PcmBufferCache.getInstance().getCached(soundId);
        if (cached != null) {
            return CompletableFuture.completedFuture(
                    new MemoryAudioStream(cached.buffer(), cached.format(), repeatInstantly));
        }

        return null; // fall back to Vanilla streaming
    }

    /**
     * Asynchronously pre-loads a sound into the PCM cache if it is small enough
     * and shorter than two seconds.
     */
    public void preloadIfSmall(class_2960 soundId, class_4237 loader) {
        if (!TalnoLorClient.getConfig().phase5.enableStreamingOptimization) return;
        if (isContinuousAmbientStream(soundId)) return;

        // A duplicate request for an already cached sound returns before any task is submitted.
        if (PcmBufferCache.getInstance().getCached(soundId) != null) return;

        // The generation is captured on the calling thread, so a reload that happens before the
        // task runs or finishes discards the result.
        final int generation = reloadGeneration;

        CompletableFuture.runAsync(() -> {
            try {
                // Checked before the resource lookup to skip work that a reload has already made
                // stale.
                if (generation != reloadGeneration) return;

                class_3300 rm = class_310.method_1551().method_1478();
                if (rm == null) return;

                class_3298 resource = rm.method_14486(soundId).orElse(null);
                if (resource == null) return;

                int threshold = TalnoLorClient.getConfig().phase5.streamingThresholdBytes;

                try (InputStream stream = resource.method_14482()) {
                    OggDecoder.DecodedPcm pcm = OggDecoder.decode(soundId, stream);
                    if (pcm == null) return;

                    // The size limit is applied after a full decode, so large sounds are still
                    // decoded once and then discarded.
                    if (pcm.buffer().capacity() > threshold) return;

                    // Bytes per second = rate * channels * bytes per sample; for example, 44100 Hz
                    // stereo 16-bit gives 176400, so 352800 bytes or more is two seconds and is
                    // not cached.
                    int bytesPerSecond = (int) (pcm.format().getSampleRate()
                            * pcm.format().getChannels()
                            * (pcm.format().getSampleSizeInBits() / 8.0));
                    // If the rate cannot be derived the duration check is skipped and only the
                    // byte threshold applies.
                    if (bytesPerSecond > 0) {
                        float duration = (float) pcm.buffer().capacity() / bytesPerSecond;
                        if (duration >= 2.0f) return;
                    }

                    // Checked again after decoding, because a reload may have happened during the
                    // decode.
                    if (generation != reloadGeneration) return;

                    PcmBufferCache.getInstance().put(soundId, pcm);
                }
            } catch (OutOfMemoryError e) {
                TalnoLorClient.LOGGER.warn("OOM preloading stream sound {}", soundId);
            } catch (Exception e) {
                // Silently ignore; Vanilla streaming is the fallback.
            }
        }, ForkJoinPool.commonPool());
    }

    /**
     * Attempts to serve the sound as an in-memory static buffer from cache.
     * If the sound is small enough and already decoded, returns a future that completes
     * immediately with the cached static sound.
     */
    public CompletableFuture<class_4231> tryServeAsStatic(class_2960 soundId) {
        AEPConfig.Phase5 config = TalnoLorClient.getConfig().phase5;
        if (!config.enableStreamingOptimization || !config.enableStaticCaching) return null;

        OggDecoder.DecodedPcm cached = PcmBufferCache.getInstance().getCached(soundId);
        if (cached == null) return null;

        // Exceeding this threshold returns null even though the PCM is cached.
        if (cached.buffer().capacity() > config.staticCacheThresholdBytes) return null;

        // The compute step runs only when the session cache has no entry, so the native copy is
        // made at most once per entry.
        return SessionSoundCache.getOrCompute(soundId, id ->
                CompletableFuture.completedFuture(createStaticSoundFromPcm(cached)));
    }

    /**
     * Copies cached PCM into a native direct {@link ByteBuffer} for
     * {@link class_4231}; the buffer is freed once the sound is collected.
     */
    private static class_4231 createStaticSoundFromPcm(OggDecoder.DecodedPcm pcm) {
        ByteBuffer heapBuf = pcm.buffer();
        int capacity = heapBuf.capacity();
        ByteBuffer nativeBuf = ByteBufferNativeAccess.allocateDirect(capacity);
        // A duplicate is used so the shared cached buffer's position and limit are not changed by
        // this copy.
        ByteBuffer srcView = heapBuf.duplicate();
        srcView.position(0);
        srcView.limit(capacity);
        nativeBuf.put(srcView);
        // Flip sets the limit to the copied length and the position to zero, as the static sound
        // needs.
        nativeBuf.flip();
        class_4231 sound = new class_4231(nativeBuf, pcm.format());
        // The cleanup action captures only the buffer and not the sound, because capturing the
        // sound would keep it reachable and the Cleaner would never run.
        CLEANER.register(sound, () -> ByteBufferNativeAccess.free(nativeBuf));
        return sound;
    }

    public int getCacheSize() {
        return PcmBufferCache.getInstance().size();
    }

    public void clear() {
        PcmBufferCache.getInstance().clear();
    }

    /**
     * Logs and clears the PCM cache.
     */
    public void shutdown() {
        TalnoLorClient.LOGGER.info("AsyncStreamer shutting down, clearing {} cached PCM entries",
                PcmBufferCache.getInstance().size());
        PcmBufferCache.getInstance().clear();
    }

    /**
     * Bumps the generation counter on resource reload. In-flight async work
     * checks this before populating the cache, dropping stale results.
     */
    public static void onReloadGenerationBump() {
        // Not atomic; two bumps racing can count as one, but any change still differs from the
        // generations already captured.
        reloadGeneration++;
    }

    /**
     * Invalidates in-flight preloads, shuts down and discards the singleton.
     */
    public static synchronized void reset() {
        // Bumped before shutdown, so preloads still in flight drop their results instead of
        // refilling the cleared cache.
        reloadGeneration++;
        if (INSTANCE != null) {
            INSTANCE.shutdown();
            INSTANCE = null;
        }
    }
}
