/*
 * Client entry point that loads and validates the AutoConfig-backed settings, publishes them
 * through getConfig, and registers the client event hooks. On save, the new config is validated,
 * republished, and pushed to the sound blacklist and, when Sound Physics Remastered is loaded, to
 * its compat layer. A chunk unload invalidates occlusion cache entries and marks the matching
 * snapshot region dirty for that column. A world change resets occlusion, snapshot, dedup and
 * channel state. Client stop tears the subsystems down in a fixed order, and each step is isolated
 * so a failure is logged and the remaining steps still run.
 */
package com.talnolor;

import com.talnolor.async.AsyncAudioWorkerManager;
import com.talnolor.async.CategoryScaleHolder;
import com.talnolor.cache.PcmBufferCache;
import com.talnolor.cache.SessionSoundCache;
import com.talnolor.cache.SoundPreloader;
import com.talnolor.cache.SoundReloadListener;
import com.talnolor.compat.SoundPhysicsRemasteredCompat;
import com.talnolor.config.AEPConfig;
import com.talnolor.config.SoundBlacklistManager;
import com.talnolor.dedup.SoundDeduplicator;
import com.talnolor.lod.LodBufferLibrary;
import com.talnolor.memory.ByteBufferNativeAccess;
import com.talnolor.occlusion.AsyncOcclusionEngine;
import com.talnolor.occlusion.IncrementalChunkSnapshot;
import com.talnolor.occlusion.OcclusionCache;
import com.talnolor.occlusion.OcclusionState;
import com.talnolor.pool.SmartChannelAccess;
import com.talnolor.stream.AsyncStreamer;

import me.shedaniel.autoconfig.AutoConfig;
import me.shedaniel.autoconfig.ConfigHolder;
import me.shedaniel.autoconfig.serializer.GsonConfigSerializer;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientWorldEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1269;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TalnoLorClient implements ClientModInitializer {
	public static final String MOD_ID = "talnolor";
	public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

	/**
	 * Guards only the lazy creation of DEFAULT_CONFIG. CONFIG itself is written without this lock
	 * and relies on volatile for visibility across threads.
	 */
	private static final Object CONFIG_LOCK = new Object();
	private static volatile AEPConfig CONFIG;
	private static volatile AEPConfig DEFAULT_CONFIG;

	/**
	 * Takes a lock-free fast path once CONFIG is set. Before onInitializeClient assigns CONFIG, it
	 * returns one shared, validated default instance instead. CONFIG is checked again under the
	 * lock in case initialization finished in the meantime.
	 */
	public static AEPConfig getConfig() {
		AEPConfig cfg = CONFIG;
		if (cfg != null) return cfg;
		synchronized (CONFIG_LOCK) {
			cfg = CONFIG;
			if (cfg != null) return cfg;
			if (DEFAULT_CONFIG == null) {
				DEFAULT_CONFIG = new AEPConfig();
				DEFAULT_CONFIG.validate();
			}
			return DEFAULT_CONFIG;
		}
	}

	@Override
	public void onInitializeClient() {
		// Registration must come before getConfigHolder, which looks up the holder registered for
		// this class.
		AutoConfig.register(AEPConfig.class, GsonConfigSerializer::new);
		ConfigHolder<AEPConfig> configHolder = AutoConfig.getConfigHolder(AEPConfig.class);
		CONFIG = configHolder.getConfig();
		CONFIG.validate();
		SoundBlacklistManager.getInstance().update(CONFIG.soundBlacklist);

		configHolder.registerSaveListener((holder, saved) -> {
			// Validation runs before the saved object is published, so readers of CONFIG never see
			// it unchecked. The blacklist is refreshed each time so it follows the saved config
			// rather than only the one loaded at startup.
			saved.validate();
			CONFIG = saved;
			SoundBlacklistManager.getInstance().update(saved.soundBlacklist);
			
			// Let the Sound Physics Remastered compat react to the new config
			if (FabricLoader.getInstance().isModLoaded("sound-physics-remastered")) {
				com.talnolor.compat.SoundPhysicsRemasteredCompat.disableIfNeeded(saved);
			}
			
			return class_1269.field_5812;
		});

		SoundReloadListener.register();

		// The compat layer is initialized only when that mod is present, which matches the guard
		// in the save listener.
		if (FabricLoader.getInstance().isModLoaded("sound-physics-remastered")) {
			com.talnolor.compat.SoundPhysicsRemasteredCompat.init();
		}

		// Chunk unload → invalidate occlusion cache for that chunk region
		ClientChunkEvents.CHUNK_UNLOAD.register((world, chunk) -> {
			// Both calls below take the same inclusive box. It is 16 blocks wide on x and z (minX
			// to minX + 15), and maxY subtracts one so that the top bound is also inclusive.
			int minX = chunk.method_12004().method_8326(), minZ = chunk.method_12004().method_8328();
			int minY = world.method_31607();
			int maxY = minY + world.method_31605() - 1;
			OcclusionCache.invalidateDynamicInRegion(minX, minY, minZ, minX + 15, maxY, minZ + 15);
			// Mark dirty region for incremental snapshot
			IncrementalChunkSnapshot.markDirtyInCurrentSnapshotRegion(minX, minY, minZ, minX + 15, maxY, minZ + 15);
		});

		// World change → clear all caches for new world context
		ClientWorldEvents.AFTER_CLIENT_WORLD_CHANGE.register((client, world) -> {
			// Each reset sits in its own try block, so one failing subsystem does not leave the
			// others holding state from the previous world.
			try { OcclusionState.clearAll(); } catch (Exception e) { LOGGER.error("Error clearing occlusion state on world change", e); }
			// Reset incremental snapshot
			try { IncrementalChunkSnapshot.reset(); } catch (Exception e) { LOGGER.error("Error resetting IncrementalChunkSnapshot on world change", e); }
			// Clear occlusion cache for new world (positions invalid)
			try { OcclusionCache.reset(); } catch (Exception e) { LOGGER.error("Error resetting OcclusionCache on world change", e); }
			// Clear dedup registry and channel tracking for new world
			try { SoundDeduplicator.getInstance().clear(); } catch (Exception e) { LOGGER.error("Error clearing SoundDeduplicator on world change", e); }
			try { SmartChannelAccess.getInstance().clear(); } catch (Exception e) { LOGGER.error("Error clearing SmartChannelAccess on world change", e); }
		});

		// The steps run in the numbered order, with playback stopped before the engines and caches
		// behind it are torn down. Every step catches its own exception, so shutdown continues
		// past individual failures.
		ClientLifecycleEvents.CLIENT_STOPPING.register((client) -> {
			LOGGER.info("Shutting down TalnoLor...");

			// 1. Stop all sounds
			try {
				// This step is skipped when the callback receives no client, but the later steps
				// still run.
				if (client != null) {
					client.method_1483().method_4881();
				}
			} catch (Exception e) {
				LOGGER.error("Error stopping all sounds before shutdown", e);
			}

			// 2. Shutdown AsyncOcclusionEngine
			try {
				AsyncOcclusionEngine.shutdown();
			} catch (Exception e) { LOGGER.error("Error shutting down AsyncOcclusionEngine", e); }

			// 2.1 Clear Phase 4 occlusion state
			try {
				OcclusionState.clearAll();
			} catch (Exception e) { LOGGER.error("Error clearing Phase4 occlusion state", e); }

			// 3. Shutdown AsyncAudioWorker
			try {
				// Once this runs, AsyncAudioWorkerManager.get returns null and init does nothing,
				// so the worker cannot be recreated during the remaining steps.
				AsyncAudioWorkerManager.shutdown();
			} catch (Exception e) { LOGGER.error("Error shutting down AsyncAudioWorker", e); }

			// 4. Clear CategoryScaleHolder
			try {
				// With the map emptied, getScale returns 1.0 for every source id.
				CategoryScaleHolder.clear();
			} catch (Exception e) { LOGGER.error("Error clearing CategoryScaleHolder", e); }

			// 5. Shutdown SoundPreloader
			try {
				SoundPreloader.shutdown();
			} catch (Exception e) { LOGGER.error("Error shutting down SoundPreloader", e); }

			// 6. Clear PcmBufferCache
			try {
				PcmBufferCache.getInstance().clear();
			} catch (Exception e) { LOGGER.error("Error clearing PcmBufferCache", e); }

			// 7. Clear and shutdown SessionSoundCache
			try {
				// Entries are cleared and closed before the cache itself is shut down in the next
				// step.
				SessionSoundCache.clearAndCloseAll();
			} catch (Exception e) { LOGGER.error("Error clearing SessionSoundCache", e); }

			try {
				SessionSoundCache.shutdown();
			} catch (Exception e) { LOGGER.error("Error shutting down SessionSoundCache", e); }

			// 8. Clear LodBufferLibrary
			try {
				LodBufferLibrary.clear();
			} catch (Exception e) { LOGGER.error("Error clearing LodBufferLibrary", e); }

			// 9. Shutdown AsyncStreamer
			try {
				AsyncStreamer.getInstance().shutdown();
			} catch (Exception e) { LOGGER.error("Error shutting down AsyncStreamer", e); }

			// 9.1 Reset incremental snapshot
			try {
				// These are the same snapshot and cache resets that run on a world change,
				// repeated here so nothing survives client stop.
				IncrementalChunkSnapshot.reset();
			} catch (Exception e) { LOGGER.error("Error resetting IncrementalChunkSnapshot", e); }

			// 9.2 Reset occlusion cache
			try {
				OcclusionCache.reset();
			} catch (Exception e) { LOGGER.error("Error resetting OcclusionCache", e); }

		// 9.3 Clear dedup registry and channel tracking
		try { SoundDeduplicator.getInstance().clear(); } catch (Exception e) { LOGGER.error("Error clearing SoundDeduplicator", e); }
		try { SmartChannelAccess.getInstance().clear(); } catch (Exception e) { LOGGER.error("Error clearing SmartChannelAccess", e); }

			// 10. Final guard: free any surviving native buffers
			try {
				ByteBufferNativeAccess.freeAll();
			} catch (Exception e) { LOGGER.error("Error freeing native buffers", e); }

			LOGGER.info("TalnoLor shutdown complete");
		});

		LOGGER.info("TalnoLor initialized");
	}
}
