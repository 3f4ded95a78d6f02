/*
 * Holds the user settings in five phase groups plus a sound blacklist group, which AutoConfig
 * stores under the name "talnolor". validate() rewrites out-of-range values in place by clamping
 * them. It also raises the near ray count to at least the mid count and trims the blacklist to 64
 * patterns. For a large sum of category limits it only logs a warning and changes nothing. Other
 * code reads and writes the public fields directly: SoundPhysicsRemasteredCompat switches off two
 * Phase 4 flags at runtime, and SoundBlacklistManager.update reads the blacklist group.
 */
package com.talnolor.config;

import com.talnolor.TalnoLorClient;

import java.util.List;

import me.shedaniel.autoconfig.ConfigData;
import me.shedaniel.autoconfig.annotation.Config;
import me.shedaniel.autoconfig.annotation.ConfigEntry;

/**
 * TalnoLor の設定データクラス。
 * 各フェーズの独立ON/OFF切替をサポートする。
 */
@Config(name = "talnolor")
public class AEPConfig implements ConfigData {

    // ─── Phase 1: コアエンジン最適化 ─────────────────────────────────────────

    @ConfigEntry.Gui.CollapsibleObject(startExpanded = true)
    public Phase1 phase1 = new Phase1();

    // ─── Phase 2: メモリ＆デコードパイプライン最適化 ──────────────────────────

    @ConfigEntry.Gui.CollapsibleObject
    public Phase2 phase2 = new Phase2();

    // ─── Phase 3: 非同期＆パケット処理 ───────────────────────────────────────

    @ConfigEntry.Gui.CollapsibleObject
    public Phase3 phase3 = new Phase3();

    // ─── Phase 4: 空間音響システム最適化 ──────────────────────────────────────

    @ConfigEntry.Gui.CollapsibleObject
    public Phase4 phase4 = new Phase4();

    // ─── Phase 5: ストリーミング＆静的アセット最適化 ──────────────────────────

    @ConfigEntry.Gui.CollapsibleObject
    public Phase5 phase5 = new Phase5();

    // ─── SoundBlacklist ───────────────────────────────────────────────────────

    @ConfigEntry.Gui.CollapsibleObject
    public SoundBlacklist soundBlacklist = new SoundBlacklist();

    // ─── バリデーション ──────────────────────────────────────────────────────

    /**
     * 設定値のバリデーションを行う。
     * 範囲外の値を上限・下限でクランプする。
     */
    public void validate() {
        // nullセーフ: soundBlacklist が null の場合は既定値で補う
        if (soundBlacklist == null) {
            // Only soundBlacklist gets a null fallback; phase1 to phase5 are dereferenced below
            // without a check, so they must be non-null when validate() runs.
            soundBlacklist = new SoundBlacklist();
        }
        // Phase 1 上限値チェック
        phase1.dedupThreshold = Math.clamp(phase1.dedupThreshold, 2, 100);
        // Math.clamp pulls a value to the nearest bound, so a dedupThreshold of 0 becomes 2 and
        // 500 becomes 100; values already in range are kept unchanged.
        phase1.dedupDistanceBlocks = Math.clamp(phase1.dedupDistanceBlocks, 1, 256);
        // カテゴリ別上限値
        phase1.maxAmbientSources = Math.clamp(phase1.maxAmbientSources, 1, 256);
        phase1.maxHostileSources = Math.clamp(phase1.maxHostileSources, 1, 256);
        phase1.maxBlockSources = Math.clamp(phase1.maxBlockSources, 1, 256);
        // Music gets a much narrower range than the other categories, so a stored 40 becomes 16.
        phase1.maxMusicSources = Math.clamp(phase1.maxMusicSources, 1, 16);

        // Phase 2 上限値チェック
        phase2.maxCacheMemoryMB = Math.clamp(phase2.maxCacheMemoryMB, 1, 512);

        // Phase 3 上限値チェック
        phase3.asyncWorkerThreads = Math.clamp(phase3.asyncWorkerThreads, 0, 16);

        // Phase 4 上限値チェック
        phase4.occlusionRayLodNear = Math.clamp(phase4.occlusionRayLodNear, 1, 32);
        // Both ray counts are clamped to 1..32 before they are compared, so the adjustment below
        // can only produce a value inside that range.
        phase4.occlusionRayLodMid = Math.clamp(phase4.occlusionRayLodMid, 1, 32);
        // 論理的制約: near >= mid でない場合は near を mid に合わせる
        if (phase4.occlusionRayLodNear < phase4.occlusionRayLodMid) {
            // Near is raised to match mid; mid is never lowered. For example, near 2 and mid 6
            // become 6 and 6, while near 8 and mid 4 stay unchanged.
            phase4.occlusionRayLodNear = phase4.occlusionRayLodMid;
        }
        // Caching lasts from 1 to 120 ticks, so zero or negative values cannot turn caching off
        // and are raised to 1.
        phase4.occlusionCacheTicks = Math.clamp(phase4.occlusionCacheTicks, 1, 120);
        // The per-tick ray budget cannot go below 32, so a stored 0 becomes 32 rather than
        // disabling raycasts.
        phase4.globalRayBudgetPerTick = Math.clamp(phase4.globalRayBudgetPerTick, 32, 256);

        // Phase 5 上限値チェック
        phase5.streamingChunkSizeKB = Math.clamp(phase5.streamingChunkSizeKB, 32, 4096);
        phase5.maxPreloadedStreams = Math.clamp(phase5.maxPreloadedStreams, 1, 1024);
        // The upper bound of 64 * 1024 * 1024 equals 67,108,864 bytes, which fits in an int. A
        // value under 1024, such as 500, becomes 1024.
        phase5.streamingThresholdBytes = Math.clamp(phase5.streamingThresholdBytes, 1024, 64 * 1024 * 1024);
        // This threshold is clamped on its own. Nothing here keeps it below
        // streamingThresholdBytes, so the two ranges may overlap.
        phase5.staticCacheThresholdBytes = Math.clamp(phase5.staticCacheThresholdBytes, 1024, 16 * 1024 * 1024);

        // soundBlacklist のパターン数を最大 64 件に制限
        if (soundBlacklist.blacklistPatterns != null && soundBlacklist.blacklistPatterns.size() > 64) {
            // subList returns only a view, so List.copyOf turns the first 64 entries into a new
            // unmodifiable list. List.copyOf throws on null elements, so a null among those
            // entries fails here.
            soundBlacklist.blacklistPatterns =
                List.copyOf(soundBlacklist.blacklistPatterns.subList(0, 64));
            TalnoLorClient.LOGGER.warn("soundBlacklist capped to 64 patterns");
        }

        // カテゴリ別上限値の合計チェック（合計が 300 を超える場合は警告）
        int categoryLimitSum = phase1.maxAmbientSources + phase1.maxHostileSources
            + phase1.maxBlockSources + phase1.maxMusicSources;
        // With the defaults the sum is 50 + 80 + 60 + 4 = 194. After clamping it can reach 256 * 3
        // + 16 = 784. Going over 300 only logs a warning; no limit is reduced.
        if (categoryLimitSum > 300) {
            TalnoLorClient.LOGGER.warn(
                "Phase1 category limits sum to {} (>300); smart pool may be overly permissive before eviction",
                categoryLimitSum);
        }
    }

    // ─── Phase 1 設定 ────────────────────────────────────────────────────────

    public static class Phase1 {
        /**
         * スマートボリュームプール: カテゴリ別上限管理。
         */
        public boolean enableSmartPool = true;

        /**
         * カテゴリ別の同時ソース数上限。
         */
        public int maxAmbientSources = 50;
        /**
         * validate() keeps this limit in 1 to 256.
         */
        public int maxHostileSources = 80;
        public int maxBlockSources = 60;
        /**
         * validate() keeps the music limit in 1 to 16, which is narrower than the other
         * categories.
         */
        public int maxMusicSources = 4;

        /**
         * 動的距離閾値: ゲーム状態に応じて距離閾値を自動調整する。
         */
        public boolean enableDynamicThresholds = true;

        /**
         * 音声重複排除: 近接する同一サウンドのインスタンスを集約する。
         */
        public boolean enableDeduplication = true;
        /**
         * 近接する同一サウンドインスタンス数がこの値を超えた場合に重複排除を発動。
         */
        public int dedupThreshold = 5;
        /**
         * 重複排除の空間判定距離（ブロック単位）。このブロック数以内の同一サウンドを重複とみなす。
         */
        public int dedupDistanceBlocks = 8;
    }

    // ─── Phase 2 設定 ────────────────────────────────────────────────────────

    public static class Phase2 {
        /**
         * PCM バッファキャッシュ: デコード済み PCM をネイティブメモリに保持し再デコードを削減。
         */
        public boolean enableDecodeCache = true;

        /**
         * PCM バッファキャッシュの最大メモリ使用量 (MB)。
         */
        public int maxCacheMemoryMB = 64;

        /**
         * 重要サウンドを事前ロードする。
         */
        public boolean preloadCriticalSounds = true;

        /**
         * ネイティブ ByteBuffer プーリング（非推奨）。
         */
        @ConfigEntry.Gui.Excluded
        @Deprecated
        public boolean enableObjectPooling = true;
    }

    // ─── Phase 3 設定 ────────────────────────────────────────────────────────

    public static class Phase3 {
        /**
         * 非同期サウンド処理の有効化。
         */
        public boolean enableAsyncProcessing = true;

        /**
         * 非同期ワーカースレッド数（非推奨）。
         */
        @Deprecated
        @ConfigEntry.Gui.Tooltip
        public int asyncWorkerThreads = 0;

        /**
         * カテゴリ別音量スケーリング。
         */
        public boolean enableCategoryVolumeScaling = true;
    }

    // ─── Phase 4 設定 ────────────────────────────────────────────────────────

    public static class Phase4 {
        /**
         * Audio LOD: プレイヤーから遠い音源の処理を軽量化する。
         */
        public boolean enableAudioLod = true;

        /**
         * 遮蔽判定: 音源とプレイヤー間の遮蔽を音量に反映する。
         */
        public boolean enableOcclusion = true;

        /**
         * 距離別のレイ数 (近距離 / 中距離)。
         */
        public int occlusionRayLodNear = 8;
        /**
         * validate() raises occlusionRayLodNear to this value whenever near is lower, so near is
         * always at least mid after validation.
         */
        public int occlusionRayLodMid = 4;

        /**
         * 遮蔽判定キャッシュ時間（ティック）。同一音源の再判定を抑制してCPU負荷を削減。
         */
        public int occlusionCacheTicks = 5;

        /**
         * ティックごとの最大レイキャスト数。
         */
        public int globalRayBudgetPerTick = 128;

        /**
         * 適応的レイキャスト予算: FPS に応じて予算を自動調整する。
         */
        public boolean adaptiveRayBudget = true;

        /**
         * プレイヤー中心レイキャスト。
         */
        public boolean playerCentricRaycasting = true;
    }

    // ─── Phase 5 設定 ────────────────────────────────────────────────────────

    public static class Phase5 {
        /**
         * 大容量音声の適応型ストリーミング: メモリ使用量を最小化。
         */
        public boolean enableStreamingOptimization = true;

        /**
         * 小容量音声の静的キャッシュ。
         */
        public boolean enableStaticCaching = true;

        /**
         * ストリーミングチャンクサイズ (KB)。
         */
        @ConfigEntry.Gui.Excluded
        public int streamingChunkSizeKB = 256;

        /**
         * プリロード対象ストリーム数上限。
         */
        @ConfigEntry.Gui.Excluded
        public int maxPreloadedStreams = 256;

        /**
         * ストリーミング判定閾値 (バイト)。サイズがこの値を超える音声をストリーム対象に。
         */
        public int streamingThresholdBytes = 1024 * 1024;  // 1MB

        /**
         * 静的キャッシュ判定閾値 (バイト)。サイズがこの値以下の音声を静的キャッシュ対象に。
         */
        public int staticCacheThresholdBytes = 256 * 1024;  // 256KB
    }

    // ─── SoundBlacklist 設定 ─────────────────────────────────────────────────

    /**
     * 音声ブラックリスト設定。
     * 特定の聴覚的に重要な音を Phase 1 の音声最適化（重複排除）、
     * Phase 4 の遮蔽判定・LOD から除外する。
     */
    public static class SoundBlacklist {
        /**
         * ブラックリスト機能の有効化。デフォルトOFF（既存動作に影響を与えない）。
         */
        public boolean enableBlacklist = false;

        /**
         * 除外対象の音声識別子パターン（正規表現）。
         * Identifier.toString() に対してマッチング。
         */
        public List<String> blacklistPatterns = List.of(
                "minecraft:entity.player.*",
                "minecraft:music.*",
                "minecraft:ui.*"
        );

        /**
         * Phase 1 音声最適化（重複排除）への適用。デフォルト true。
         */
        public boolean applyToDedup = true;

        /**
         * Phase 4 遮蔽判定への適用。デフォルト true。
         */
        public boolean applyToOcclusion = true;

        /**
         * Phase 4 LOD への適用。デフォルト false。
         */
        public boolean applyToLod = false;
    }
}
