package com.talnolor.occlusion;

import com.talnolor.TalnoLorClient;
import com.talnolor.config.AEPConfig;

import net.minecraft.class_310;

/**
 * Global budget for occlusion ray casts per tick.
 * Caps total ray count across all sources per tick, preventing frame rate drops.
 * Dynamically adjusts budget when FPS < 45 (reduces) or FPS > 58 (increases).
 */
public final class GlobalRayBudget {
    private static final int MIN_BUDGET = 32;
    private static final int MAX_BUDGET = 256;
    private static final int ADAPT_DOWN_FPS = 45;
    private static final int ADAPT_UP_FPS = 58;
    private static final int ADAPT_DOWN_STEP = 8;
    private static final int ADAPT_UP_STEP = 4;

    private static final GlobalRayBudget INSTANCE = new GlobalRayBudget();

    public static GlobalRayBudget getInstance() { return INSTANCE; }

    private GlobalRayBudget() {}

    private final Object lock = new Object();
    private int baseBudget;
    private int adaptiveOffset = 0;
    private boolean adaptive;
    private int currentBudget;
    private int usedThisTick;
    private int lastFrameBudget;

    public void advanceTick() {
        // When occlusion is off the previous tick's budget and counters stay in place unchanged.
        if (!TalnoLorClient.getConfig().phase4.enableOcclusion) return;
        AEPConfig.Phase4 cfg = TalnoLorClient.getConfig().phase4;
        synchronized (lock) {
            // Config values outside 32..256 are clamped here.
            baseBudget = Math.clamp(cfg.globalRayBudgetPerTick, MIN_BUDGET, MAX_BUDGET);
            adaptive = cfg.adaptiveRayBudget;

            if (adaptive) {
                // Reads the game client each tick, so advanceTick must be called where the client
                // instance exists.
                int fps = class_310.method_1551().method_47599();
                if (fps < ADAPT_DOWN_FPS) {
                    // Cuts by 8 and grows by 4, so drops are twice as fast as recovery; the offset
                    // stays within ±128.
                    adaptiveOffset = Math.max(-128, adaptiveOffset - ADAPT_DOWN_STEP);
                } else if (fps > ADAPT_UP_FPS) {
                    adaptiveOffset = Math.min(128, adaptiveOffset + ADAPT_UP_STEP);
                } else {
                    // Decay towards zero slowly
                    if (adaptiveOffset > 0) adaptiveOffset--;
                    else if (adaptiveOffset < 0) adaptiveOffset++;
                }
                // The offset is applied to the configured budget and clamped again; e.g. 128 with
                // an offset of -100 gives 32.
                baseBudget = Math.clamp(baseBudget + adaptiveOffset, MIN_BUDGET, MAX_BUDGET);
            } else {
                adaptiveOffset = 0;
            }

            lastFrameBudget = baseBudget;
            currentBudget = baseBudget;
            // Unused budget is not carried over to the next tick.
            usedThisTick = 0;
        }
    }

    /**
     * Try to allocate rays. Returns the number of rays granted (0 if budget exhausted).
     * Priority-based: higher-priority requests get proportionally more of the requested rays.
     */
    public int consumeRays(int requestedRays, float priority) {
        if (requestedRays <= 0) return 0;
        priority = Math.clamp(priority, 0f, 1f);
        synchronized (lock) {
            // Once the budget reaches 0 every request gets 0 until the next advanceTick.
            if (currentBudget <= 0) return 0;
            // Priority scaling: 0-1 priority maps to 0-100% of requested rays (at least 1)
            int allocated = Math.max(1, Math.round(requestedRays * priority));
            // The last request in a tick may get fewer than asked for, down to the single ray
            // left.
            allocated = Math.min(allocated, currentBudget);
            currentBudget -= allocated;
            usedThisTick += allocated;
            return allocated;
        }
    }

    public boolean hasRemainingBudget() {
        synchronized (lock) {
            return currentBudget > 0;
        }
    }

    public int getUsedThisTick() {
        synchronized (lock) {
            return usedThisTick;
        }
    }

    public int getLastFrameBudget() {
        synchronized (lock) {
            return lastFrameBudget;
        }
    }
}
