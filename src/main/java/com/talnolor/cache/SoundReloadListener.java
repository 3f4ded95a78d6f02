/*
 * Resets the mod's sound state whenever client resources reload. The reload callback first bumps
 * the reload generation in SoundPreloader and AsyncStreamer and clears occlusion state on the
 * calling thread. When a client instance exists, it queues a task on the client thread that stops
 * sounds, and that task queues the cache clearing as a separate task. Each step after the first
 * has its own try/catch, so a failing subsystem is logged and the later steps still run.
 * register() adds a new listener instance to the client resource manager.
 */
package com.talnolor.cache;

import com.talnolor.TalnoLorClient;
import com.talnolor.lod.LodBufferLibrary;
import com.talnolor.occlusion.OcclusionState;
import com.talnolor.stream.AsyncStreamer;

import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3264;
import net.minecraft.class_3300;

/**
 * Fabric クライアントリソースリロードリスナー: リソースリロード時にサウンドキャッシュをクリアする。
 *
 * リソースパックの変更後は
 * サウンドファイルが変わっている可能性があるため、
 * 再生中のサウンドを停止してからネイティブサウンドキャッシュをクリアし、安全な状態にリセットする。
 */
public class SoundReloadListener implements SimpleSynchronousResourceReloadListener {
    /**
     * Fabric uses the id built from namespace "talnolor" and path "sound_reload" to tell this
     * listener apart from other reload listeners.
     */
    private static final class_2960 ID = class_2960.method_60655("talnolor", "sound_reload");

    @Override
    public class_2960 getFabricId() {
        return ID;
    }

    @Override
    public void method_14491(class_3300 manager) {
        // This call has no try/catch, unlike every later step, so an exception here leaves the
        // callback before anything below runs.
        SoundPreloader.onReloadGenerationBump();
        try {
            AsyncStreamer.onReloadGenerationBump();
        } catch (Exception e) {
            TalnoLorClient.LOGGER.warn("Error bumping AsyncStreamer reload generation", e);
        }
        try {
            OcclusionState.clearAll();
        } catch (Exception e) {
            TalnoLorClient.LOGGER.warn("Error clearing occlusion state on resource reload", e);
        }

        // サウンド停止はクライアントスレッドで行い、停止後に次のタスクとしてキャッシュをクリアする
        class_310 client = class_310.method_1551();
        // With no client instance, the caches are cleared directly on the reload thread and no
        // sounds are stopped first.
        if (client != null) {
            client.execute(() -> {
                try {
                    client.method_1483().method_4881();
                } catch (Exception e) {
                    TalnoLorClient.LOGGER.warn("Error stopping sounds before resource reload cache clear", e);
                }
                // The clear is queued even when stopping sounds threw, because the catch above
                // only logs.
                client.execute(() -> clearCachesAfterReload(manager));
            });
        } else {
            clearCachesAfterReload(manager);
        }
    }

    /**
     * The native caches and the streamer are emptied first, and the preloader is restarted last,
     * so preloading refills empty caches from the new resource manager.
     */
    private static void clearCachesAfterReload(class_3300 manager) {
        TalnoLorClient.LOGGER.info("Clearing native sound caches before resource reload...");

        try {
            PcmBufferCache.getInstance().clear();
        } catch (Exception e) {
            TalnoLorClient.LOGGER.warn("Error clearing PcmBufferCache", e);
        }

        try {
            SessionSoundCache.clearAndCloseAll();
        } catch (Exception e) {
            TalnoLorClient.LOGGER.warn("Error clearing SessionSoundCache", e);
        }

        try {
            LodBufferLibrary.clear();
        } catch (Exception e) {
            TalnoLorClient.LOGGER.warn("Error clearing LodBufferLibrary", e);
        }

        try {
            AsyncStreamer.reset();
        } catch (Exception e) {
            TalnoLorClient.LOGGER.warn("Error resetting AsyncStreamer", e);
        }

        try {
            SoundPreloader.onResourceReload(manager);
        } catch (Exception e) {
            TalnoLorClient.LOGGER.warn("Error restarting SoundPreloader after reload", e);
        }

        TalnoLorClient.LOGGER.info("TalnoLor sound reload listener triggered");
    }

    /**
     * SoundReloadListener を ResourceManager に登録する。
     */
    public static void register() {
        ResourceManagerHelper.get(class_3264.field_14188)
            .registerReloadListener(new SoundReloadListener());
    }
}
