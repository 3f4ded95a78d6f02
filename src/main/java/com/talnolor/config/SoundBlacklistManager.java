/*
 * A singleton that decides, for each sound id and context, whether the sound fully matches a
 * configured regex and so must skip dedup, occlusion or LOD handling. update() copies the config
 * flags, compiles the patterns into an immutable list published through a volatile field, and then
 * empties the result cache. isBlacklisted() first checks the enabled flag and the flag for the
 * context. It then reads or computes a match result and stores it in a size-bounded LRU map
 * guarded by the instance's monitor. The regex matching itself runs outside the lock.
 */
package com.talnolor.config;

import com.talnolor.TalnoLorClient;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import net.minecraft.class_2960;

/**
 * 音声ブラックリストを管理するユーティリティクラス。
 *
 * 聴覚的に重要なサウンドを
 * Phase 1 の音声最適化（重複排除）、Phase 4 の遮蔽判定・LOD から除外する。
 *
 * コンテキスト別にパターンの適用可否を制御:
 * - DEDUP: 音声重複排除からの除外
 * - OCCLUSION: 遮蔽判定からの除外
 * - LOD: LOD からの除外
 */
public class SoundBlacklistManager {

    /**
     * ブラックリスト判定のコンテキスト
     */
    public enum BlacklistContext {
        DEDUP,
        OCCLUSION,
        LOD
    }

    private static final SoundBlacklistManager INSTANCE = new SoundBlacklistManager();
    /**
     * The cache key includes the context, so one sound id can take up to three of these 1024
     * entries.
     */
    private static final int CACHE_MAX_SIZE = 1024;
    /**
     * Only patterns that compiled count toward this limit; blank and invalid entries are skipped
     * without using a slot.
     */
    private static final int MAX_COMPILED_PATTERNS = 64;

    /**
     * The list is never changed in place; update() swaps in a new immutable list, and readers take
     * one snapshot of the field.
     */
    private volatile List<Pattern> compiledPatterns = List.of();
    private volatile boolean enabled = false;
    private volatile boolean applyToDedup = true;
    private volatile boolean applyToOcclusion = true;
    private volatile boolean applyToLod = false;

    /** soundId+context をキーにした判定結果キャッシュ。
     *  accessOrder=true と removeEldestEntry で LRU 化し、CACHE_MAX_SIZE 件を上限とする。 */
    private final LinkedHashMap<String, Boolean> resultCache =
            new LinkedHashMap<String, Boolean>(64, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, Boolean> eldest) {
                    // This runs after each put. Because the map is in access order, the entry
                    // removed is the one read least recently. Since get() also reorders entries,
                    // lookups change the map too, which is why reads take the lock as well.
                    return size() > CACHE_MAX_SIZE;
                }
            };

    private SoundBlacklistManager() {}

    public static SoundBlacklistManager getInstance() {
        return INSTANCE;
    }

    /**
     * Config 変更時に呼び出し、正規表現を再コンパイルする。
     */
    public void update(AEPConfig.SoundBlacklist config) {
        // A null config disables matching and drops all patterns but leaves the three per-context
        // flags as they were.
        if (config == null) {
            this.enabled = false;
            this.compiledPatterns = List.of();
            synchronized (this) { resultCache.clear(); }
            return;
        }

        this.enabled = config.enableBlacklist;
        this.applyToDedup = config.applyToDedup;
        this.applyToOcclusion = config.applyToOcclusion;
        this.applyToLod = config.applyToLod;

        List<Pattern> newPatterns = new ArrayList<>();
        if (config.blacklistPatterns != null) {
            for (String raw : config.blacklistPatterns) {
                // The limit is checked before the blank check, so once 64 patterns have compiled,
                // all later entries are ignored, blank or not.
                if (newPatterns.size() >= MAX_COMPILED_PATTERNS) {
                    TalnoLorClient.LOGGER.warn(
                        "SoundBlacklistManager: pattern limit ({}) reached, ignoring remaining entries",
                        MAX_COMPILED_PATTERNS);
                    break;
                }
                if (raw == null || raw.isBlank()) {
                    continue;
                }
                try {
                    newPatterns.add(Pattern.compile(raw));
                } catch (PatternSyntaxException e) {
                    TalnoLorClient.LOGGER.warn(
                        "SoundBlacklistManager: invalid regex '{}', skipping", raw, e);
                }
            }
        }
        // The new list is published before the cache is cleared, which lets the identity check in
        // isBlacklisted refuse to store results computed from the old list.
        this.compiledPatterns = List.copyOf(newPatterns);
        synchronized (this) { resultCache.clear(); }

        if (enabled) {
            TalnoLorClient.LOGGER.info(
                "SoundBlacklistManager: loaded {} patterns (dedup={}, occlusion={}, lod={})",
                newPatterns.size(), applyToDedup, applyToOcclusion, applyToLod);
        }
    }

    /**
     * 指定された音声IDが、指定コンテキストでブラックリスト対象かどうかを判定する。
     *
     * @param soundId サウンド識別子（例: "minecraft:entity.player.hurt"）
     * @param context 判定コンテキスト (DEDUP / OCCLUSION / LOD)
     * @return ブラックリスト対象なら true
     */
    public boolean isBlacklisted(String soundId, BlacklistContext context) {
        // When disabled, the method returns before touching the cache or the patterns.
        if (!enabled) {
            return false;
        }

        // コンテキスト別の適用フラグチェック
        switch (context) {
            case DEDUP -> { if (!applyToDedup) return false; }
            case OCCLUSION -> { if (!applyToOcclusion) return false; }
            case LOD -> { if (!applyToLod) return false; }
        }

        List<Pattern> patterns = this.compiledPatterns;
        // Null ids and empty pattern lists return false without adding a cache entry.
        if (soundId == null || patterns.isEmpty()) {
            return false;
        }

        // キャッシュキーにコンテキストを追加
        String cacheKey = soundId + "|" + context.name();
        // Keys look like "minecraft:ui.button.click|DEDUP", so the same id is cached separately
        // for each context.
        synchronized (this) {
            Boolean cached = resultCache.get(cacheKey);
            if (cached != null) {
                return cached;
            }
        }
        boolean result = false;
        for (Pattern pattern : patterns) {
            // matches() requires the whole id to match, so "minecraft:music.*" accepts
            // "minecraft:music.game" but not "xminecraft:music.game". The first matching pattern
            // ends the loop.
            if (pattern.matcher(soundId).matches()) {
                result = true;
                break;
            }
        }
        // A result from patterns that update() has replaced in the meantime is not stored.
        synchronized (this) { if (patterns == this.compiledPatterns) resultCache.put(cacheKey, result); }
        return result;
    }

    /**
     * Identifier 版のオーバーロード。コンテキスト指定付き。
     *
     * @param soundId サウンド識別子
     * @param context 判定コンテキスト
     * @return ブラックリスト対象なら true
     */
    public boolean isBlacklisted(class_2960 soundId, BlacklistContext context) {
        // A null identifier returns false here, before toString() would be called on it.
        if (soundId == null) {
            return false;
        }
        return isBlacklisted(soundId.toString(), context);
    }

    /**
     * キャッシュをクリアする。パターン更新時などに呼び出す。
     */
    public void clearCache() {
        synchronized (this) { resultCache.clear(); }
    }

    /**
     * ブラックリスト機能が有効かどうか。
     */
    public boolean isEnabled() {
        return enabled;
    }
}
