/*
 * Checks the singleton per-tick ray budget. consumeRays grants a priority-scaled share of what is
 * left, advanceTick refills it, and with adaptiveRayBudget on the budget rises with the frame
 * rate. The client and the config are shared, so the flag is set at the start of each test and
 * turned back on at the end.
 */
package com.talnolor.occlusion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.talnolor.TalnoLorClient;

import java.nio.file.Path;

import net.minecraft.class_310;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class GlobalRayBudgetTest {
    private final GlobalRayBudget budget = GlobalRayBudget.getInstance();

    /** The adaptive budget reads the client's frame rate (a steady 60 in the stand-in). */
    @BeforeAll
    static void client() {
        // The later tests and the cleanup reach this client through method_1551.
        new class_310(Path.of("example"));
    }

    @AfterAll
    static void closeClient() {
        class_310.method_1551().method_1483().method_4882();
        TalnoLorClient.getConfig().phase4.adaptiveRayBudget = true;
    }

    @Test
    void requestsGetTheirPriorityShareUntilTheTickBudgetIsSpent() {
        TalnoLorClient.getConfig().phase4.adaptiveRayBudget = false;
        budget.advanceTick();
        // With the adaptive flag off, every tick starts at a fixed 128 rays.
        assertEquals(128, budget.getLastFrameBudget());
        // Priority 0.5 grants half of 8 and priority 0 still grants 1, so 13 rays are spent after
        // the next call and 115 remain.
        assertEquals(4, budget.consumeRays(8, 0.5f));
        assertEquals(1, budget.consumeRays(8, 0f));
        assertEquals(8, budget.consumeRays(8, 1f));
        // The 200-ray request is cut to the 115 still left in this tick.
        assertEquals(115, budget.consumeRays(200, 1f));
        assertEquals(0, budget.consumeRays(8, 1f));
        assertFalse(budget.hasRemainingBudget());
        budget.advanceTick();
        // The next tick refills the budget.
        assertEquals(8, budget.consumeRays(8, 1f));
    }

    @Test
    void aHighFrameRateRaisesTheBudgetFourATickUpTo256() {
        TalnoLorClient.getConfig().phase4.adaptiveRayBudget = false;
        // A tick with the flag off puts the budget back at 128 whatever the earlier test left.
        budget.advanceTick();
        TalnoLorClient.getConfig().phase4.adaptiveRayBudget = true;
        budget.advanceTick();
        assertEquals(132, budget.getLastFrameBudget());
        budget.advanceTick();
        assertEquals(136, budget.getLastFrameBudget());
        for (int i = 0; i < 40; i++) budget.advanceTick();
        // 128 + 4 per tick would reach 296 after 42 ticks, but the budget stops at 256.
        assertEquals(256, budget.getLastFrameBudget());
    }
}
