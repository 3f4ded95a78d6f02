package com.talnolor.mixin;

import com.talnolor.dedup.SoundDeduplicator;
import com.talnolor.pool.SmartChannelAccess;
import com.talnolor.pool.SourcePriority;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1113;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_4235;
import net.minecraft.class_4237;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Priority 1000 is below Phase3's 1050, so the two TAIL tick injections run in a fixed relative
 * order.
 */
@Mixin(value = net.minecraft.class_1140.class, priority = 1000)
public class SoundEngineMixinPhase1 {

    @Shadow
    @Final
    private Map<class_1113, class_4235.class_4236> field_18950;

    @Shadow
    @Final
    private class_4237 field_18947;

    @Unique
    private static final int AEP_MAX_SOURCES = 247;

    @Unique
    private static int getMaxSources() {
        return AEP_MAX_SOURCES;
    }

    /** Squared distance beyond which ambient sounds are classified as LOOP_FAR (32 blocks). */
    @Unique
    private static final double LOOP_FAR_DISTANCE_SQ = 32.0 * 32.0;

    /**
     * Evictions deferred from play() and flushed in tick().
     */
    @Unique
    private final List<class_1113> aep$deferredEvictions = new ArrayList<>();

    // -------------------------------------------------------------------------
    // play(): deduplication, smart pool and streaming preload
    // -------------------------------------------------------------------------

    @Inject(
            method = "play(Lnet/minecraft/client/sound/SoundInstance;)V",
            at = @At("HEAD"),
            cancellable = true
    )
    private void aep$dedupAndSmartPool(class_1113 sound, CallbackInfo ci) {
        // Deduplication (runs first — cheapest filter)
        if (com.talnolor.TalnoLorClient.getConfig().phase1.enableDeduplication) {
            // Deduplication runs before pool registration, so a cancelled sound never takes a pool
            // slot.
            if (SoundDeduplicator.getInstance().onPlaySound(sound)) {
                ci.cancel();
                return;
            }
        }

        // Smart Channel Pool
        if (com.talnolor.TalnoLorClient.getConfig().phase1.enableSmartPool) {
            SourcePriority priority = determinePriority(sound);

            class_1113 victim = SmartChannelAccess.getInstance().tryMakeRoom(priority);
            if (victim != null) {
                // Defer the actual eviction to tick()
                aep$deferredEvictions.add(victim);
            } else if (!SmartChannelAccess.getInstance().canPlay(priority)) {
                // Pool full, nothing to evict for this priority — cancel the sound
                SoundDeduplicator.getInstance().recordSmartPoolBlocked();
                ci.cancel();
                return;
            }

            class_243 pos = new class_243(sound.method_4784(),
                    sound.method_4779(),
                    sound.method_4778());
            // Registration only happens once the sound is allowed to play.
            SmartChannelAccess.getInstance().register(sound, priority, pos);
        }

        // Streaming optimization: ask the streamer to preload streamed sounds if small enough
        if (com.talnolor.TalnoLorClient.getConfig().phase5.enableStreamingOptimization) {
            // A failure here must not cancel or break play().
            try {
                net.minecraft.class_1111 snd = sound.method_4776();
                if (snd != null && snd.method_4769()) {
                    com.talnolor.stream.AsyncStreamer.getInstance()
                        .preloadIfSmall(snd.method_4766(), field_18947);
                }
            } catch (Exception ignored) {}
        }
    }

    // -------------------------------------------------------------------------
    // tick(): deferred engine mutations land here.
    // -------------------------------------------------------------------------

    @Inject(method = "tick(Z)V", at = @At("TAIL"))
    private void aep$flushDedupAndSmartPool(boolean paused, CallbackInfo ci) {
        // Step 1: flush deferred smart pool evictions
        List<class_1113> toEvict = new ArrayList<>(aep$deferredEvictions);
        aep$deferredEvictions.clear();
        var self = (net.minecraft.class_1140) (Object) this;
        for (class_1113 evict : toEvict) {
            self.method_19753(evict);
            // Each stop pairs with one release of the pending count reserved when the victim was
            // chosen.
            SmartChannelAccess.getInstance().releasePendingEviction();
        }

        SoundDeduplicator dedup = SoundDeduplicator.getInstance();

        // Step 2: if dedup is off, clear the pending queue
        if (!com.talnolor.TalnoLorClient.getConfig().phase1.enableDeduplication) {
            // Pending sounds are dropped rather than replayed once deduplication is off.
            dedup.clear();
        } else {
        // Step 3: re-inject the sounds released by the deduplicator
            List<class_1113> toPlay = dedup.flush();
            for (class_1113 sound : toPlay) {
                // This re-enters play(), so the dedup and pool checks run again for these sounds.
                self.method_4854(sound);
            }

            // Step 3b: advance the dedup tick
            dedup.tick();

            // Step 3c: queue further evictions if the re-injected sounds pushed us over the cap
            if (com.talnolor.TalnoLorClient.getConfig().phase1.enableSmartPool) {
                // Re-injected sounds can push the count past the cap, so candidates are queued and
                // stopped on the next tick's flush.
                aep$runEvictionIfNeeded();
            }
        }

        // Step 4: advance the smart-pool tick
        if (com.talnolor.TalnoLorClient.getConfig().phase1.enableSmartPool) {
            SmartChannelAccess.getInstance().tick();

            // Same check for fresh plays from the normal play() path (not via dedup).
            aep$runEvictionIfNeeded();
        }
    }

    /**
     * Queues eviction candidates while the engine's source map or the pool's effective
     * count is at the source cap, with at most 10 pending evictions.
     */
    @Unique
    private void aep$runEvictionIfNeeded() {
        int maxSrc = getMaxSources();
        boolean atOpenAlCap = field_18950 != null
                && field_18950.size() >= maxSrc;

        // Loops until below the cap, no candidate remains, or 10 evictions are pending.
        while (atOpenAlCap
                || SmartChannelAccess.getInstance().getEffectiveCount() >= maxSrc) {
            class_1113 toEvict = SmartChannelAccess.getInstance().claimEvictionCandidate(SourcePriority.CRITICAL);
            if (toEvict == null) break;
            aep$deferredEvictions.add(toEvict);
            if (aep$deferredEvictions.size() >= 10) break;
            // The map size does not change until the deferred stops run, so in practice the pool's
            // effective count is what ends the loop.
            atOpenAlCap = field_18950 != null
                    && field_18950.size() >= maxSrc;
        }
    }

    // -------------------------------------------------------------------------
    // stop(): release pending eviction slot + remove from pool
    // -------------------------------------------------------------------------

    @Inject(method = "stop(Lnet/minecraft/client/sound/SoundInstance;)V", at = @At("HEAD"))
    private void aep$onStop(class_1113 sound, CallbackInfo ci) {
        // If this sound was queued for deferred eviction, release its pending count
        if (aep$deferredEvictions.remove(sound)) {
            SmartChannelAccess.getInstance().releasePendingEviction();
        }
        if (com.talnolor.TalnoLorClient.getConfig().phase1.enableSmartPool) {
            SmartChannelAccess.getInstance().unregister(sound);
        }
    }

    // -------------------------------------------------------------------------
    // stopAll(): clear everything
    // -------------------------------------------------------------------------

    @Inject(method = "stopAll", at = @At("HEAD"))
    private void aep$onStopAll(CallbackInfo ci) {
        // Dropped without releasing pending counts; the pool is cleared next when it is enabled.
        aep$deferredEvictions.clear();
        if (com.talnolor.TalnoLorClient.getConfig().phase1.enableSmartPool) {
            SmartChannelAccess.getInstance().clear();
        }
    }

    // -------------------------------------------------------------------------
    // determinePriority
    // -------------------------------------------------------------------------

    private static SourcePriority determinePriority(class_1113 sound) {
        net.minecraft.class_3419 category = sound.method_4774();

        // A sound with no category is treated as ambient.
        if (category == null) return SourcePriority.AMBIENT;

        return switch (category) {
            case field_15250, field_15248, field_15246 -> SourcePriority.CRITICAL;
            case field_15251, field_15254              -> SourcePriority.HOSTILE;
            case field_15245                           -> SourcePriority.BLOCK;
            case field_15256, field_15252             -> resolveAmbientPriority(sound);
            case field_15253, field_15247             -> SourcePriority.MUSIC;
            default -> {
                // Matched by name, so this case depends on the enum constant being named exactly
                // "UI".
                if ("UI".equals(category.name())) yield SourcePriority.CRITICAL;
                yield SourcePriority.AMBIENT;
            }
        };
    }

    /**
     * Classifies ambient sounds as LOOP_FAR when beyond 32 blocks from the player.
     */
    @Unique
    private static SourcePriority resolveAmbientPriority(class_1113 sound) {
        class_310 client = class_310.method_1551();
        // Without a player, distance is unknown, so the sound stays AMBIENT; a relative sound plays
        // at the player.
        if (client.field_1724 != null && !sound.method_4787()) {
            double dx = sound.method_4784() - client.field_1724.method_23317();
            double dy = sound.method_4779() - client.field_1724.method_23318();
            double dz = sound.method_4778() - client.field_1724.method_23321();
            double distSq = dx * dx + dy * dy + dz * dz;
            // Compares squared distances to avoid a sqrt; for example, dx=30, dy=10, dz=0 gives
            // 1000, which is under 1024, so the sound is AMBIENT.
            if (distSq > LOOP_FAR_DISTANCE_SQ) {
                return SourcePriority.LOOP_FAR;
            }
        }
        return SourcePriority.AMBIENT;
    }
}
