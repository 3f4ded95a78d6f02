package com.talnolor.mixin;

import com.talnolor.TalnoLorClient;
import com.talnolor.cache.OggDecoder;
import com.talnolor.cache.PcmBufferCache;
import com.talnolor.cache.SessionSoundCache;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.class_1111;
import net.minecraft.class_1113;
import net.minecraft.class_2960;
import net.minecraft.class_4231;
import net.minecraft.class_4234;
import net.minecraft.class_4237;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_4237.class)
public class SoundBufferLibraryMixinPhase2 {

    /** The loader's own cache of static sounds, closed with the loader. */
    @Shadow
    @Final
    private Map<class_2960, CompletableFuture<class_4231>> field_18944;

    @Unique
    private static final java.lang.ref.Cleaner aep$cleaner = java.lang.ref.Cleaner.create();

    /**
     * Clear the session sound cache when the buffer library is closed.
     */
    @Inject(method = "close", at = @At("HEAD"))
    private void aep$onClose(CallbackInfo ci) {
        // Runs at HEAD, so cached sounds are closed before the library itself releases anything.
        SessionSoundCache.clearAndCloseAll();
    }

    /**
     * Streaming optimization: ask the async streamer for a stream for the requested sound
     * and return it instead of the default load when one is available.
     */
    @Inject(
        method = "loadStreamed(Lnet/minecraft/util/Identifier;Z)Ljava/util/concurrent/CompletableFuture;",
        at = @At("HEAD"),
        cancellable = true
    )
    private void aep$streamingCacheLookup(
            class_2960 soundId, boolean repeatInstantly,
            CallbackInfoReturnable<CompletableFuture<class_4234>> cir) {
        // Returning without a value lets the vanilla streamed load run.
        if (!TalnoLorClient.getConfig().phase5.enableStreamingOptimization) return;
        class_4237 self = (class_4237)(Object)this;
        CompletableFuture<class_4234> result =
            com.talnolor.stream.AsyncStreamer.getInstance().getStreamForPlay(soundId, self, repeatInstantly);
        if (result != null) {
            // Only a non-null future overrides vanilla; null falls through to the default load.
            cir.setReturnValue(result);
        }
    }

    @Inject(method = "loadStatic(Lnet/minecraft/util/Identifier;)Ljava/util/concurrent/CompletableFuture;", at = @At("HEAD"), cancellable = true)
    private void aep$cacheLookup(class_2960 soundId, CallbackInfoReturnable<CompletableFuture<class_4231>> cir) {
        // Phase 5: check if a pre-decoded static sound is available for this sound
        if (TalnoLorClient.getConfig().phase5.enableStreamingOptimization
                && TalnoLorClient.getConfig().phase5.enableStaticCaching) {
            // Pre-decoded static sounds take precedence over both LOD and the decode cache.
            CompletableFuture<class_4231> staticResult =
                com.talnolor.stream.AsyncStreamer.getInstance().tryServeAsStatic(soundId);
            if (staticResult != null) {
                cir.setReturnValue(staticResult);
                return;
            }
        }
        // With the decode cache off, LOD is skipped as well, and the vanilla load runs.
        if (!TalnoLorClient.getConfig().phase2.enableDecodeCache) return;

        // ========== Phase 4: Audio LOD ==========
        if (TalnoLorClient.getConfig().phase4.enableAudioLod && !com.talnolor.lod.LodBufferLibrary.isRecursing()) {
            class_1113 instance = com.talnolor.lod.LodBufferLibrary.CURRENT_INSTANCE.get();
            if (instance != null) {
                // Skip LOD for streamed sounds
                boolean isStreamed = false;
                try {
                    // Any failure while reading the sound is treated as not streamed, so LOD still
                    // applies.
                    class_1111 sound = instance.method_4776();
                    if (sound != null) {
                        isStreamed = sound.method_4769();
                    }
                } catch (Exception ignored) {}
                
                if (!isStreamed) {
                    double distance = com.talnolor.lod.LodBufferLibrary.getDistanceToPlayer(instance);
                    com.talnolor.lod.AudioLodLevel level = com.talnolor.lod.AudioLodLevel.forDistance(distance);
                    
                    // Increment stats here for all LOD-eligible sounds
                    switch (level) {
                        case FULL -> com.talnolor.lod.LodBufferLibrary.incrementFullCount();
                        case MONO_MID -> com.talnolor.lod.LodBufferLibrary.incrementMonoMidCount();
                        case CULLED -> com.talnolor.lod.LodBufferLibrary.incrementCulledCount();
                        default -> {}
                    }

                    // Only MONO_MID substitutes a buffer; CULLED and FULL fall through to the
                    // normal cache path.
                    if (level == com.talnolor.lod.AudioLodLevel.MONO_MID) {
                        class_4237 self = (class_4237)(Object) this;
                        CompletableFuture<class_4231> lodFuture =
                            com.talnolor.lod.LodBufferLibrary.getLodBuffer(self, soundId, distance);
                        if (lodFuture != null) {
                            cir.setReturnValue(lodFuture);
                            return;
                        }
                    }
                }
            }
        }

        net.minecraft.class_3300 rm = net.minecraft.class_310.method_1551().method_1478();
        // With no resource manager, the vanilla load handles the request.
        if (rm == null) return;

        OggDecoder.DecodedPcm cached = PcmBufferCache.getInstance().getCached(soundId);
        if (cached != null) {
            // Use a copy of the cached buffer so that playback instances never
            // free the shared PCM buffer held by the cache. The copy goes into the loader's cache,
            // so later plays share it and the loader's close deletes its AL buffer.
            cir.setReturnValue(field_18944.computeIfAbsent(soundId, id -> CompletableFuture.completedFuture(createSafeStaticSound(cached))));
            return;
        }

        net.minecraft.class_3298 resource = rm.method_14486(soundId).orElse(null);
        // A missing resource leaves vanilla to report the failure.
        if (resource == null) return;

        try (InputStream stream = resource.method_14482()) {
            OggDecoder.DecodedPcm decoded = PcmBufferCache.getInstance().getOrDecode(soundId, stream);
            // A null decode result leaves the vanilla load to run.
            if (decoded != null) {
                cir.setReturnValue(field_18944.computeIfAbsent(soundId, id -> CompletableFuture.completedFuture(createSafeStaticSound(decoded))));
            }
        } catch (Exception e) {
            // Decode failures are logged, not rethrown, so vanilla still attempts the load.
            TalnoLorClient.LOGGER.warn("Failed to decode and cache sound {}", soundId, e);
        }
    }

    /**
     * Create a class_4231 for this playback instance backed by its own copy of the PCM data.
     */
    private class_4231 createSafeStaticSound(OggDecoder.DecodedPcm pcm) {
        // Defensive copy: the cache's buffer is shared, so each sound gets its own
        // buffer, which is freed once the sound becomes unreachable.
        ByteBuffer original = pcm.buffer();
        // Copies the whole capacity regardless of the cached buffer's position and limit.
        int capacity = original.capacity();
        ByteBuffer newBuffer = com.talnolor.memory.ByteBufferNativeAccess.allocateDirect(capacity);
        // The duplicate keeps the shared buffer's position and limit unchanged for other readers.
        ByteBuffer srcView = original.duplicate();
        srcView.position(0);
        srcView.limit(capacity);
        newBuffer.put(srcView);
        // Limit becomes the byte count copied, with position at 0, ready for the sound to read.
        newBuffer.flip();

        class_4231 sound = new class_4231(newBuffer, pcm.format());
        // The action captures only the buffer and not the sound; capturing the sound would keep it
        // reachable and the buffer would never be freed.
        aep$cleaner.register(sound, () -> com.talnolor.memory.ByteBufferNativeAccess.free(newBuffer));
        return sound;
    }
}
