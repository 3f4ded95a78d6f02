/*
 * Adjusts the OpenAL gain of each playing sound in the class_1140 engine for occlusion between the
 * sound and the listener, and for per-category scaling. Each unpaused tick, with occlusion
 * enabled, playing entries from field_18950 are sorted nearest first. Each gets occlusion from a
 * finished async future, the exact cache, a provisional value or a synchronous compute, and its
 * gain is eased toward a target. Async refinements carry the generation they were dispatched in,
 * and results from another generation are dropped. Both gain passes share the per-sound
 * VolumeState in OcclusionState, and stop clears that state.
 */
package com.talnolor.mixin;

import com.talnolor.TalnoLorClient;
import com.talnolor.api.OcclusionApi;
import com.talnolor.async.CategoryScaleHolder;
import com.talnolor.config.SoundBlacklistManager;
import com.talnolor.lod.LodBufferLibrary;
import com.talnolor.occlusion.AsyncOcclusionEngine;
import com.talnolor.occlusion.GlobalRayBudget;
import com.talnolor.occlusion.IncrementalChunkSnapshot;
import com.talnolor.occlusion.OcclusionCache;
import com.talnolor.occlusion.OcclusionState;
import com.talnolor.occlusion.RayLodStrategy;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.class_1113;
import net.minecraft.class_1140;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3419;
import net.minecraft.class_4224;
import net.minecraft.class_4235;

import org.lwjgl.openal.AL10;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = class_1140.class, priority = 1040)
public class SoundEngineMixinPhase4 {

    /**
     * Cap on in-flight async occlusion futures: refinement is not dispatched once pendingOcclusion
     * holds 256 entries.
     */
    private static final int MAX_PENDING_OCCLUSION = 256;

    /**
     * Engine map from each playing sound to its channel handle; every pass here iterates or looks
     * up this map.
     */
    @Shadow
    @Final
    private Map<class_1113, class_4235.class_4236> field_18950;

    @Inject(method = "play(Lnet/minecraft/client/sound/SoundInstance;)V", at = @At("HEAD"))
    private void aep$beginLod(class_1113 sound, CallbackInfo ci) {
        // The sound is kept in CURRENT_INSTANCE only while play runs, so code reached from inside
        // play can tell which sound it is serving.
        if (TalnoLorClient.getConfig().phase4.enableAudioLod) {
            LodBufferLibrary.CURRENT_INSTANCE.set(sound);
        }
    }

    @Inject(method = "play(Lnet/minecraft/client/sound/SoundInstance;)V", at = @At("TAIL"))
    private void aep$endLod(class_1113 sound, CallbackInfo ci) {
        // Cleared without checking the LOD flag, so a value set before the flag was turned off
        // still gets removed.
        LodBufferLibrary.CURRENT_INSTANCE.remove();
        LodBufferLibrary.RECURSING.remove();
    }

    /**
     * Runs at HEAD, so the handle lookup below happens before the original stop body runs.
     * cancel(false) asks the future to stop without interrupting a running worker.
     */
    @Inject(method = "stop(Lnet/minecraft/client/sound/SoundInstance;)V", at = @At("HEAD"))
    private void aep$cleanupLodOnStop(class_1113 sound, CallbackInfo ci) {
        OcclusionState.volumeStates().remove(sound);
        OcclusionState.PendingOcclusion pending = OcclusionState.pendingOcclusion().remove(sound);
        if (pending != null) {
            pending.future().cancel(false);
        }
        class_4235.class_4236 handle = field_18950 != null ? field_18950.get(sound) : null;
        // Category scales are keyed by OpenAL source id, and only positive ids are looked up.
        if (handle != null && handle.field_18941 != null && handle.field_18941.field_18893 > 0) {
            CategoryScaleHolder.remove(handle.field_18941.field_18893);
        }
    }

    @Inject(method = "tick(Z)V", at = @At("TAIL"))
    private void aep$applyOcclusion(boolean paused, CallbackInfo ci) {
        if (!TalnoLorClient.getConfig().phase4.enableOcclusion) return;
        if (paused) return;

        // Tick counters advance before the early returns, so cache aging and the ray budget move
        // on even when no sounds are playing.
        OcclusionCache.advanceTick();
        GlobalRayBudget.getInstance().advanceTick();

        if (field_18950 == null || field_18950.isEmpty()) {
            OcclusionCache.resetCounters();
            return;
        }

        class_310 client = class_310.method_1551();
        if (client.field_1724 == null || client.field_1687 == null) {
            OcclusionCache.resetCounters();
            return;
        }

        class_243 listener = client.field_1724.method_33571();
        class_2338 listenerPos = class_2338.method_49638(listener);
        boolean playerCentric = TalnoLorClient.getConfig().phase4.playerCentricRaycasting;

        // One snapshot per tick, shared by the synchronous fallback and every async dispatch this
        // tick.
        IncrementalChunkSnapshot snapshot = IncrementalChunkSnapshot.getOrCreate(client.field_1687, listenerPos);

        // Nearest sounds first so they get the ray budget
        List<Map.Entry<class_1113, class_4235.class_4236>> entries = collectEntries();
        // Squared distance is enough for ordering. For example, an offset of (3, 4, 0) gives 25
        // and sorts ahead of (6, 0, 0), which gives 36.
        entries.sort(Comparator.comparingDouble(e -> {
            class_1113 s = e.getKey();
            double dx = s.method_4784() - listener.field_1352;
            double dy = s.method_4779() - listener.field_1351;
            double dz = s.method_4778() - listener.field_1350;
            return dx * dx + dy * dy + dz * dz;
        }));

        GlobalRayBudget budget = GlobalRayBudget.getInstance();
        // Captured once per tick. Any pending future stamped with a different generation is
        // cancelled rather than read.
        long currentGen = OcclusionState.generation();

        for (Map.Entry<class_1113, class_4235.class_4236> entry : entries) {
            class_1113 sound = entry.getKey();
            class_4235.class_4236 handle = entry.getValue();

            class_243 sourcePos3d = new class_243(sound.method_4784(), sound.method_4779(), sound.method_4778());
            class_2338 sourcePos = class_2338.method_49638(sourcePos3d);

            Float occlusion = null;
            boolean needRefine = false;

            OcclusionState.VolumeState existingVol = OcclusionState.volumeStates().get(sound);
            // The sound or listener has entered a different block since the last applied
            // occlusion, so an in-flight result would describe old positions and is cancelled.
            if (existingVol != null && existingVol.lastOcclusionSourceBlock != null &&
                    (!existingVol.lastOcclusionSourceBlock.equals(sourcePos) ||
                     !existingVol.lastOcclusionListenerBlock.equals(listenerPos))) {
                OcclusionState.PendingOcclusion stale = OcclusionState.pendingOcclusion().remove(sound);
                if (stale != null) stale.future().cancel(false);
            }

            OcclusionState.PendingOcclusion pending = OcclusionState.pendingOcclusion().get(sound);
            if (pending != null) {
                if (pending.dispatchGen() != currentGen) {
                    OcclusionState.pendingOcclusion().remove(sound);
                    pending.future().cancel(false);
                } else if (pending.future().isDone()) {
                    OcclusionState.pendingOcclusion().remove(sound);
                    if (!pending.future().isCompletedExceptionally()) {
                        try {
                            Float result = pending.future().getNow(null);
                            if (result != null && !Float.isNaN(result)) {
                                occlusion = result;
                            }
                        } catch (Exception e) {
                            TalnoLorClient.LOGGER.debug("Occlusion result read failed", e);
                        }
                    }
                }
            }

            if (occlusion == null) {
                OcclusionState.VolumeState volState = OcclusionState.volumeStates().get(sound);
                // After a block change the exact cache is skipped, and only the provisional lookup
                // is tried.
                boolean movedSinceCache = volState != null &&
                        volState.lastOcclusionSourceBlock != null &&
                        (!volState.lastOcclusionSourceBlock.equals(sourcePos) ||
                         !volState.lastOcclusionListenerBlock.equals(listenerPos));

                float cached = Float.NaN;
                if (!movedSinceCache) {
                    // playerCentric selects the normalized cache variants here, and the matching
                    // put calls below.
                    cached = playerCentric
                            ? OcclusionCache.getNormalized(sourcePos, listenerPos, false)
                            : OcclusionCache.get(sourcePos, listenerPos, false);
                }

                if (Float.isNaN(cached)) {
                    cached = playerCentric
                            ? OcclusionCache.getProvisionalNormalized(sourcePos, listenerPos)
                            : OcclusionCache.getProvisional(sourcePos, listenerPos);
                }

                if (!Float.isNaN(cached)) {
                    occlusion = cached;
                } else {
                    // This is the fallback when there is no cached or provisional value. The
                    // result is stored as provisional and marked for refinement by an async pass
                    // with more rays. A NaN is no result: nothing is stored and the gain is smoothed.
                    float syncOcclusion = computeSyncOcclusion(snapshot, sourcePos3d, listener, playerCentric);
                    // Set even when the sync result is NaN, so a refinement can still be
                    // dispatched for this sound.
                    needRefine = true;
                    if (!Float.isNaN(syncOcclusion)) {
                        occlusion = syncOcclusion;
                        if (playerCentric) {
                            OcclusionCache.putProvisionalNormalized(sourcePos, listenerPos, occlusion);
                        } else {
                            OcclusionCache.putProvisional(sourcePos, listenerPos, occlusion);
                        }
                    }
                }
            }

            if (occlusion != null) {
                OcclusionState.VolumeState volState = OcclusionState.volumeStates()
                        .computeIfAbsent(sound, k -> new OcclusionState.VolumeState());
                // Records the block pair this occlusion belongs to, for the movement check on the
                // next tick.
                volState.lastOcclusionSourceBlock = sourcePos;
                volState.lastOcclusionListenerBlock = listenerPos;

                // Fully occluded sounds keep at least 15% of their volume
                float target = occlusion > 0.0f ? Math.max(0.15f, 1.0f - occlusion * 0.7f) : 1.0f;
                handle.method_19735(src -> applyOcclusionGain(sound, src, target));
            } else {
                // With no value this tick, the gain keeps easing toward the last stored target.
                // This does nothing for a sound with no VolumeState.
                handle.method_19735(src -> smoothOcclusionGain(sound, src));
            }

            if (needRefine) {
                int desiredRays = RayLodStrategy.getRayCount(sourcePos3d.method_1022(listener));
                // Refinement needs a ray count above one at this distance, remaining budget, and
                // room under the pending cap.
                if (desiredRays > 1
                    && budget.hasRemainingBudget()
                    && OcclusionState.pendingOcclusion().size() < MAX_PENDING_OCCLUSION) {
                    dispatchOcclusionFuture(sound, snapshot, sourcePos3d, listener, sourcePos, listenerPos, playerCentric, budget, currentGen);
                }
            }
        }

        LodBufferLibrary.resetLodCounters();
        OcclusionCache.resetCounters();
    }

    @Inject(method = "tick(Z)V", at = @At("TAIL"))
    private void aep$applyCategoryScaling(boolean paused, CallbackInfo ci) {
        if (paused) return;
        if (!TalnoLorClient.getConfig().phase3.enableCategoryVolumeScaling) {
            return;
        }
        if (field_18950 == null || field_18950.isEmpty()) {
            return;
        }
        for (Map.Entry<class_1113, class_4235.class_4236> entry : field_18950.entrySet()) {
            class_4235.class_4236 handle = entry.getValue();
            // Handles for which method_19732 is true are skipped, the same test used to drop
            // entries before occlusion.
            if (handle != null && !handle.method_19732()) {
                handle.method_19735(src -> aep$applyCategoryScaleToSource(entry.getKey(), src));
            }
        }
    }

    @Unique
    private static float computeSyncOcclusion(
            IncrementalChunkSnapshot snapshot, class_243 source, class_243 listener, boolean playerCentric) {
        float fromProvider = OcclusionApi.getOcclusionFromProvider(source, listener);
        if (!Float.isNaN(fromProvider)) return fromProvider;
        return AsyncOcclusionEngine.computeSync(snapshot, source, listener, playerCentric);
    }

    @Unique
    private void dispatchOcclusionFuture(class_1113 sound, IncrementalChunkSnapshot snapshot,
                                          class_243 sourcePos3d, class_243 listener,
                                          class_2338 sourcePos, class_2338 listenerPos,
                                          boolean playerCentric,
                                          GlobalRayBudget budget, long dispatchGen) {
        // At most one future per sound. A second dispatch waits until the tick loop removes the
        // first.
        if (OcclusionState.pendingOcclusion().containsKey(sound)) return;

        double distance = sourcePos3d.method_1022(listener);
        // Priority falls linearly with distance: 1.0 at 0 blocks, 0.5 at 32, and clamped to 0.1
        // from 57.6 on.
        float priority = (float) Math.max(0.1, Math.min(1.0, 1.0 - distance / 64.0));
        int desiredRays = RayLodStrategy.getRayCount(distance);
        // The budget may grant fewer rays than asked. Zero leaves no pending entry, so nothing is
        // recorded for this sound.
        int allocatedRays = budget.consumeRays(desiredRays, priority);

        if (allocatedRays <= 0) return;

        CompletableFuture<Float> future;
        if (playerCentric) {
            future = AsyncOcclusionEngine.computeWithBudget(snapshot, sourcePos3d, listener, allocatedRays, true);
        } else {
            future = AsyncOcclusionEngine.computeWithBudget(snapshot, sourcePos3d, listener, allocatedRays);
        }
        OcclusionState.pendingOcclusion().put(sound, new OcclusionState.PendingOcclusion(future, dispatchGen));

        // The callback can run on a worker thread, so the gain update is posted to the client
        // thread with execute. Failed, null or NaN results are dropped there without touching the
        // cache.
        future.whenComplete((occlusion, ex) -> {
            if (ex != null || occlusion == null || Float.isNaN(occlusion)) return;
            float clamped = Math.clamp(occlusion, 0.0f, 1.0f);
            class_310.method_1551().execute(
                    () -> aep$onOcclusionComplete(sound, dispatchGen, sourcePos, listenerPos, playerCentric, clamped));
        });
    }

    @Unique
    private void aep$onOcclusionComplete(class_1113 sound,
                                          long dispatchGen,
                                          class_2338 sourcePos,
                                          class_2338 listenerPos,
                                          boolean playerCentric,
                                          float occlusion) {
        if (dispatchGen != OcclusionState.generation()) return;
        if (Float.isNaN(occlusion)) return;
        if (field_18950 == null || !field_18950.containsKey(sound)) return;

        class_4235.class_4236 handle = field_18950.get(sound);
        if (handle == null || handle.method_19732()) return;

        if (playerCentric) {
            OcclusionCache.putNormalized(sourcePos, listenerPos, false, occlusion);
        } else {
            OcclusionCache.put(sourcePos, listenerPos, false, occlusion);
        }

        float target = occlusion > 0.0f ? Math.max(0.15f, 1.0f - occlusion * 0.7f) : 1.0f;
        handle.method_19735(src -> applyOcclusionGain(sound, src, target));
    }

    /**
     * Each write moves smoothedGain 30% of the way to its target. From 1.0 toward 0.65 this gives
     * 0.895, then 0.8215, and it snaps once within 0.001.
     */
    @Unique
    private static final float AEP_GAIN_SMOOTHING = 0.3f;

    @Unique
    private List<Map.Entry<class_1113, class_4235.class_4236>> collectEntries() {
        List<Map.Entry<class_1113, class_4235.class_4236>> entries = new ArrayList<>(field_18950.entrySet());
        entries.removeIf(entry -> {
            class_4235.class_4236 handle = entry.getValue();
            if (handle == null || handle.method_19732()) return true;
            class_1113 soundCandidate = entry.getKey();
            if (soundCandidate.method_4774() == class_3419.field_15252) return true;
            if (soundCandidate.method_4787()) return true;
            return soundCandidate.method_4775() != null
                    && SoundBlacklistManager.getInstance().isBlacklisted(soundCandidate.method_4775().toString(), SoundBlacklistManager.BlacklistContext.OCCLUSION);
        });
        return entries;
    }

    @Unique
    private static void aep$applyCategoryScaleToSource(class_1113 soundInstance, class_4224 source) {
        int sourceId = source.field_18893;
        if (sourceId <= 0 || !AL10.alIsSource(sourceId)) return;

        float scale = CategoryScaleHolder.getScale(sourceId);
        if (Math.abs(scale - 1.0f) < 0.0001f) return;

        OcclusionState.VolumeState state = OcclusionState.volumeStates()
                .computeIfAbsent(soundInstance, k -> new OcclusionState.VolumeState());

        float current = AL10.alGetSourcef(sourceId, AL10.AL_GAIN);

        // A negative lastAppliedVolume is treated as never written. A gain that differs from our
        // last write was set elsewhere and becomes the new base.
        if (state.lastAppliedVolume < 0.0f) {
            state.baseVolume = current;
        } else if (Math.abs(current - state.lastAppliedVolume) > 0.0001f) {
            state.baseVolume = current;
        }

        // Example: base 0.8, smoothedGain 0.65 and scale 0.5 give 0.26. Storing it as
        // lastAppliedVolume keeps the next occlusion write from mistaking it for an outside
        // change.
        float newVolume = state.baseVolume * state.smoothedGain * scale;
        AL10.alSourcef(sourceId, AL10.AL_GAIN, newVolume);
        state.lastAppliedVolume = newVolume;
    }

    @Unique
    private static void applyOcclusionGain(class_1113 soundInstance, class_4224 source, float targetGain) {
        OcclusionState.VolumeState state = OcclusionState.volumeStates().get(soundInstance);
        if (state == null) {
            state = new OcclusionState.VolumeState();
            OcclusionState.volumeStates().put(soundInstance, state);
        }
        state.targetGain = targetGain;
        writeSmoothedGain(soundInstance, source, state);
    }

    @Unique
    private static void smoothOcclusionGain(class_1113 soundInstance, class_4224 source) {
        OcclusionState.VolumeState state = OcclusionState.volumeStates().get(soundInstance);
        if (state == null) return;
        writeSmoothedGain(soundInstance, source, state);
    }

    @Unique
    private static void writeSmoothedGain(class_1113 soundInstance, class_4224 source, OcclusionState.VolumeState state) {
        int sourceId = source.field_18893;
        if (sourceId <= 0 || !AL10.alIsSource(sourceId)) return;

        float current = AL10.alGetSourcef(sourceId, AL10.AL_GAIN);

        // Volume changed by someone else since our last write: take it as the new base
        if (state.lastAppliedVolume < 0.0f) {
            state.baseVolume = current;
        } else if (Math.abs(current - state.lastAppliedVolume) > 0.0001f) {
            state.baseVolume = current;
        }

        state.smoothedGain += (state.targetGain - state.smoothedGain) * AEP_GAIN_SMOOTHING;
        if (Math.abs(state.smoothedGain - state.targetGain) < 0.001f) {
            state.smoothedGain = state.targetGain;
        }

        // Category scale is not part of this product. The category pass multiplies it in
        // afterwards and records its own write as lastAppliedVolume.
        float newVolume = state.baseVolume * state.smoothedGain;
        AL10.alSourcef(sourceId, AL10.AL_GAIN, newVolume);
        state.lastAppliedVolume = newVolume;
    }
}
