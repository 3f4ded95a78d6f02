package com.talnolor.dedup;

import com.talnolor.TalnoLorClient;
import com.talnolor.config.AEPConfig;
import com.talnolor.config.SoundBlacklistManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.class_1113;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2960;

/**
 * 音效增量去重器
 * 
 * 核心：增量计数 + 事后聚类合并
 * 前 N-1 个音效直接放行（不进入 pending），仅计数
 * 第 N 个暂存 pending，后续同Key音效追加
 * flush() 时聚类合并：按距离阈值分组，每组1个合并实例
 * 
 * 注意：dedupThreshold 和 dedupDistance 从 AEPConfig 读取，支持热重载。
 * 默认值：dedupThreshold=5, dedupDistance=8
 * 
 */
public class SoundDeduplicator {

    private static final SoundDeduplicator INSTANCE = new SoundDeduplicator();

    private volatile int cachedDedupThreshold = 5;
    private volatile int cachedDedupDistance = 8;

    private final Map<SoundEventKey, Integer> keyCountThisTick = new ConcurrentHashMap<>();
    private volatile Map<SoundEventKey, List<class_1113>> pending = new ConcurrentHashMap<>();
    private final AtomicInteger mergedCountThisTick = new AtomicInteger(0);
    private final AtomicInteger delayedCountThisTick = new AtomicInteger(0);
    private final AtomicInteger originalCountThisTick = new AtomicInteger(0);
    private final AtomicInteger blockedCountThisTick = new AtomicInteger(0);
    private final AtomicInteger totalMerged = new AtomicInteger(0);
    private final AtomicInteger totalDelayed = new AtomicInteger(0);
    private final AtomicInteger totalOriginal = new AtomicInteger(0);
    private final AtomicInteger totalBlocked = new AtomicInteger(0);

    public static SoundDeduplicator getInstance() {
        return INSTANCE;
    }

    private SoundDeduplicator() {
    }

    private static final Set<String> DEDUP_EXEMPT_PATTERNS = Set.of(
            "block.wood", "block.door", "block.trapdoor", "block.fence_gate",
            "block.break", "block.place", "block.hit",
            "weather"
    );

    public boolean onPlaySound(class_1113 instance) {
        // Merged instances re-enter this hook when flushed; returning false lets them play instead
        // of being counted and merged again.
        if (instance instanceof MergedSoundInstance) {
            return false;
        }

        class_2960 id = instance.method_4775();
        if (id == null) {
            recordOriginal();
            return false;  // 不拦截, 让原版处理
        }

        if (isExemptFromDedup(id)) {
            recordOriginal();
            return false;  // 不拦截, 让原版处理
        }

        if (SoundBlacklistManager.getInstance().isBlacklisted(
                id, SoundBlacklistManager.BlacklistContext.DEDUP)) {
            recordOriginal();
            return false;  // 不拦截, 让原版处理
        }

        class_2338 pos = class_2338.method_49637(instance.method_4784(), instance.method_4779(), instance.method_4778());
        SoundEventKey key = SoundEventKey.of(id, pos);

        int threshold = this.cachedDedupThreshold;
        // merge() increments atomically, so concurrent requests for the same key each get a
        // distinct count.
        int count = keyCountThisTick.merge(key, 1, Integer::sum);

        // With threshold 5, requests 1 to 4 in a tick play at once and the 5th onward are held; a
        // threshold of 1 or less holds every request.
        if (count < threshold) {
            // 前 N-1 个: 放行, 交给原版播放
            recordOriginal();
            return false;
        }

        // 第 N 个及之后: 追加到 pending, 等待 flush 时合并
        /* 使用 compute() 确保每个 key 只创建一个列表 */
        synchronized (this) {
            pending.compute(key, (k, list) -> {
                if (list == null) {
                    list = Collections.synchronizedList(new ArrayList<>());
                }
                list.add(instance);
                return list;
            });
        }
        delayedCountThisTick.incrementAndGet();
        totalDelayed.incrementAndGet();
        return true;  // 拦截, 等待 flush 合并后播放
    }

    /**
     * Record a sound blocked by the smart pool (SmartChannelAccess).
     */
    public void recordSmartPoolBlocked() {
        blockedCountThisTick.incrementAndGet();
        totalBlocked.incrementAndGet();
    }

    private void recordOriginal() {
        originalCountThisTick.incrementAndGet();
        totalOriginal.incrementAndGet();
    }

    /**
     * Check if a sound should be exempt from deduplication (component-aware).
     * The pattern must start after a '.' (or at the path start)
     * and end before a '.' or '_' (or at the path end).
     */
    private static boolean isExemptFromDedup(class_2960 id) {
        String path = id.method_12832();
        for (String pattern : DEDUP_EXEMPT_PATTERNS) {
            if (pathMatchesSegment(path, pattern)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Check if the pattern matches the path at a component boundary.
     * A match must be preceded by '.' (or the path start) and
     * followed by '.' or '_' (or the path end).
     */
    private static boolean pathMatchesSegment(String path, String pattern) {
        int idx = path.indexOf(pattern);
        while (idx >= 0) {
            // Check if the match is at a component boundary
            char before = (idx == 0) ? '.' : path.charAt(idx - 1);
            int afterIdx = idx + pattern.length();
            char after = (afterIdx >= path.length()) ? '.' : path.charAt(afterIdx);
            boolean atStart = (before == '.');
            boolean atEnd = (after == '.' || after == '_');
            if (atStart && atEnd) {
                return true;
            }
            // Searching again from idx+1 finds a later occurrence when an earlier one is not on a
            // boundary.
            idx = path.indexOf(pattern, idx + 1);
        }
        return false;
    }

    /**
     * 聚类合并：flush 时进行贪心聚类。
     * 距离阈值从 AEPConfig 读取（默认 8 方块）。
     * 合并后音量同样根据次数动态调整。
     */
    public List<class_1113> flush() {
        refreshCachedConfig();

        // The map is swapped rather than cleared, under the same lock as the adds, so sounds added
        // during the flush go to the new map and are not lost.
        Map<SoundEventKey, List<class_1113>> snapshot;
        synchronized (this) {
            snapshot = pending;
            pending = new ConcurrentHashMap<>();
        }

        List<class_1113> toPlay = new ArrayList<>();
        int distThreshold = this.cachedDedupDistance;
        // Compared as squared distance to avoid a square root; distance 8 gives 64.
        double distSqThreshold = (double) distThreshold * distThreshold;

        for (Map.Entry<SoundEventKey, List<class_1113>> entry : snapshot.entrySet()) {
            List<class_1113> group = entry.getValue();
            if (group == null || group.isEmpty()) continue;
            /* flush 后清除该 key 在本 tick 的计数 */
            keyCountThisTick.remove(entry.getKey());
            toPlay.addAll(clusterAndMerge(group, distSqThreshold));
        }

        return List.copyOf(toPlay);
    }

    /**
     * 从 AEPConfig 刷新缓存值，支持热重载。
     */
    private void refreshCachedConfig() {
        AEPConfig config = TalnoLorClient.getConfig();
        if (config != null) {
            this.cachedDedupThreshold = config.phase1.dedupThreshold;
            this.cachedDedupDistance = config.phase1.dedupDistanceBlocks;
        }
    }

    /**
     * 贪心聚类合并。
     * 按 X 坐标排序后，从每个未使用的种子开始，
     * 反复将距当前质心不超过阈值的未使用音效并入簇，直到簇不再扩大。
     */
    private List<class_1113> clusterAndMerge(List<class_1113> group,
                                                  double distSqThreshold) {
        List<class_1113> sorted = new ArrayList<>(group);
        // Sorting by X makes the result independent of request order, and every seed only scans
        // later entries since earlier ones are already used.
        sorted.sort(Comparator.comparingDouble(class_1113::method_4784));

        List<class_1113> results = new ArrayList<>();
        boolean[] used = new boolean[sorted.size()];

        for (int i = 0; i < sorted.size(); i++) {
            if (used[i]) {
                continue;
            }

            /**
             * Greedy flood-fill: grow cluster from seed.
             * Each pass accepts every unused member within the threshold of the
             * centroid computed at the start of the pass.
             */
            class_1113 seed = sorted.get(i);
            double sumX = seed.method_4784();
            double sumY = seed.method_4779();
            double sumZ = seed.method_4778();
            double sumVol = seed.method_4781();
            int acceptedCount = 1;
            used[i] = true;

            boolean grew = true;
            while (grew) {
                grew = false;
                // The centroid is fixed for a whole pass, so members accepted in one pass move it
                // only for the next pass; the loop ends once a pass accepts nothing.
                double cx = sumX / acceptedCount;
                double cy = sumY / acceptedCount;
                double cz = sumZ / acceptedCount;

                class_243 centroid = new class_243(cx, cy, cz);

                for (int j = i + 1; j < sorted.size(); j++) {
                    if (used[j]) {
                        continue;
                    }

                    class_1113 s = sorted.get(j);

                    class_243 sPos = new class_243(s.method_4784(), s.method_4779(), s.method_4778());
                    if (sPos.method_1025(centroid) <= distSqThreshold) {
                        used[j] = true;
                        acceptedCount++;
                        sumX += s.method_4784();
                        sumY += s.method_4779();
                        sumZ += s.method_4778();
                        sumVol += s.method_4781();
                        grew = true;
                    }
                }
            }

            mergedCountThisTick.addAndGet(acceptedCount);
            totalMerged.addAndGet(acceptedCount);
            // The average of the members' volumes becomes the merged base volume, which
            // MergedSoundInstance then boosts by group size.
            float avgVolume = (float) (sumVol / acceptedCount);
            results.add(new MergedSoundInstance(seed, sumX / acceptedCount, sumY / acceptedCount,
                    sumZ / acceptedCount, acceptedCount, avgVolume));
        }

        return results;
    }

    public void tick() {
        // Clears counts for keys never flushed this tick; per-tick stats reset while totals keep
        // accumulating.
        keyCountThisTick.clear();
        mergedCountThisTick.set(0);
        delayedCountThisTick.set(0);
        originalCountThisTick.set(0);
        blockedCountThisTick.set(0);
    }

    // ── Per-tick stats (cleared each tick) ──
    public int getMergedCount() { return mergedCountThisTick.get(); }
    public int getDelayedCount() { return delayedCountThisTick.get(); }
    public int getOriginalCount() { return originalCountThisTick.get(); }
    public int getBlockedCount() { return blockedCountThisTick.get(); }

    // ── Cumulative stats (never cleared) ──
    public int getTotalMerged() { return totalMerged.get(); }
    public int getTotalDelayed() { return totalDelayed.get(); }
    public int getTotalOriginal() { return totalOriginal.get(); }
    public int getTotalBlocked() { return totalBlocked.get(); }

    /**
     * 清空待合并队列和本 tick 计数
     */
    public void clear() {
        pending = new ConcurrentHashMap<>();
        keyCountThisTick.clear();
    }
}
