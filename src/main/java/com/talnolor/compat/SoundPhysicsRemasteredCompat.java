package com.talnolor.compat;

import com.talnolor.TalnoLorClient;
import com.talnolor.config.AEPConfig;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Sound Physics Remastered 検出時に AEP 側の重複機能を runtime-disabled にする互換モジュール。
 * SPR と同一領域の機能（occlusion, audioLod）を実行時に無効化する。
 */
public class SoundPhysicsRemasteredCompat {
    private static final String MOD_ID = "sound-physics-remastered";
    private static volatile boolean initialized = false;

    /**
     * SPR の検出結果。
     * disableIfNeeded() で設定される。
     */
    public static volatile boolean sprDetected = false;

    /**
     * SPR がロードされているかチェック
     */
    public static boolean isLoaded() {
        return FabricLoader.getInstance().isModLoaded(MOD_ID);
    }

    /**
     * SPR 互換性初期化: SPR が存在する場合、AEP の Phase 4 重複機能を
     * runtime-disabled にする。
     * 複数回呼ばれても 1 回だけ実行される。
     */
    public static void init() {
        // The check and the set are separate steps, so two threads calling at the same moment
        // could both get past this check.
        if (initialized) {
            return;
        }
        initialized = true;
        disableIfNeeded(TalnoLorClient.getConfig());
    }

    /**
     * 指定された config に対して SPR 互換性チェックを実行する。
     * SPR 検出時は sprDetected を立て、有効になっている重複機能を config 上で無効化する。
     */
    public static void disableIfNeeded(AEPConfig config) {
        // Without SPR, or with a null config, sprDetected is left unchanged and the config is not
        // touched.
        if (!isLoaded() || config == null) {
            return;
        }

        // Set before the flags are changed, so callers can tell that SPR was found even when both
        // features were already off.
        sprDetected = true;

        // 有効な重複機能は警告ログを出して無効化する
        if (config.phase4.enableOcclusion) {
            TalnoLorClient.LOGGER.warn(
                "Sound Physics Remastered detected! Both mods process audio occlusion and attenuation. " +
                "To avoid conflicts, TalnoLor Phase 4 (occlusion) is runtime-disabled for this session."
            );
            // Only the in-memory config is changed, which is why the log calls this
            // runtime-disabled for this session.
            config.phase4.enableOcclusion = false;
        }
        if (config.phase4.enableAudioLod) {
            TalnoLorClient.LOGGER.warn(
                "Sound Physics Remastered detected! Disabling TalnoLor Phase 4 (LOD) " +
                "to avoid conflicts with SPR's attenuation."
            );
            config.phase4.enableAudioLod = false;
        }
    }
}
