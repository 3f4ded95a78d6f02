/*
 * At the end of each sound-engine tick, copies every active sound's position, volume, pitch,
 * attenuation and OpenAL source id into snapshots. It hands these snapshots to the async worker,
 * then feeds the worker's latest source updates into CategoryScaleHolder. When async processing or
 * per-category scaling is turned off, the holder is cleared instead, so no earlier scales stay in
 * effect.
 */
package com.talnolor.mixin;

import com.talnolor.async.ActiveSoundSnapshot;
import com.talnolor.async.AsyncAudioWorker;
import com.talnolor.async.AsyncAudioWorkerManager;
import com.talnolor.async.AudioState;
import com.talnolor.async.CategoryScaleHolder;
import com.talnolor.async.SourceUpdate;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1113;
import net.minecraft.class_243;
import net.minecraft.class_4235;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = net.minecraft.class_1140.class, priority = 1050)
public class SoundEngineMixinPhase3 {

    /**
     * The engine's live map from each playing sound instance to its channel entry. This mixin only
     * reads it.
     */
    @Shadow @Final private Map<class_1113, class_4235.class_4236> field_18950;

    /**
     * tick(): push a snapshot of active sources to the async worker and, if enabled,
     * update the per-category volume scales from the worker's latest state.
     */
    @Inject(method = "tick(Z)V", at = @At("TAIL"))
    private void aep$asyncTickAndCategoryScale(boolean paused, CallbackInfo ci) {
        // The holder is cleared before returning so that scales from earlier ticks are not left
        // applied after the feature is switched off.
        if (!com.talnolor.TalnoLorClient.getConfig().phase3.enableAsyncProcessing) {
            CategoryScaleHolder.clear();
            return;
        }

        AsyncAudioWorker worker = AsyncAudioWorkerManager.get();
        // With no worker, the method returns without clearing the holder, so any previously stored
        // scales remain.
        if (worker == null) return;

        // Build the snapshot inside tick()
        List<ActiveSoundSnapshot> snapshots = new ArrayList<>(field_18950.size());
        for (Map.Entry<class_1113, class_4235.class_4236> entry : field_18950.entrySet()) {
            class_1113 instance = entry.getKey();
            class_4235.class_4236 sourcePool = entry.getValue();

            // The value -1 marks an entry whose channel has no source attached.
            int sourceId = -1;
            net.minecraft.class_4224 source = sourcePool.field_18941;
            if (source != null) {
                sourceId = source.field_18893;
            }

            float volume = instance.method_4781();
            float pitch = instance.method_4782();
            // This value is kept when the sound is null or the attenuation lookup throws.
            float attenuationDistance = 16.0f; // default fallback
            try {
                net.minecraft.class_1111 sound = instance.method_4776();
                if (sound != null) {
                    attenuationDistance = sound.method_4770();
                }
            } catch (Exception e) {
                com.talnolor.TalnoLorClient.LOGGER.debug(
                    "Failed to get attenuation for sound {}: {}",
                    instance.method_4775(), e.getMessage());
            }

            // Velocity is always passed as the zero vector, so the worker receives no motion data.
            snapshots.add(new ActiveSoundSnapshot(
                    new class_243(instance.method_4784(), instance.method_4779(), instance.method_4778()),
                    class_243.field_1353, // zero velocity
                    volume,
                    pitch,
                    instance.method_4777(),
                    instance.method_4775(),
                    sourceId,
                    attenuationDistance,
                    instance.method_4774()
            ));
        }

        // The partial-tick argument is fixed at 1.0, and the client's field_1724 is passed through
        // as it stands, possibly null.
        worker.tick(snapshots, net.minecraft.class_310.method_1551().field_1724, 1.0f);

        // Per-category scaling off: leave the holder empty.
        if (!com.talnolor.TalnoLorClient.getConfig().phase3.enableCategoryVolumeScaling) {
            CategoryScaleHolder.clear();
            return;
        }

        // Uses whatever state the worker last published. Its update list replaces the holder's
        // per-category scales.
        AudioState state = worker.getLatest();
        List<SourceUpdate> updates = state.updates();
        CategoryScaleHolder.updateFrom(updates);
    }
}
