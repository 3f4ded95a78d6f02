package com.talnolor;

import com.talnolor.memory.ByteBufferNativeAccess;
import com.talnolor.pool.SmartChannelAccess;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;

/** A test mod: at client stop, after TalnoLor's own shutdown, it prints what the mod still holds. */
public class ProbeMod implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        // ShutdownJobTest expects zero active native buffers on this line, and Phase1JobsTest
        // reads the channel count from it.
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> System.out.println(
                "probe: native buffers active=" + ByteBufferNativeAccess.getActiveAllocationCount()
                + " channel sources=" + SmartChannelAccess.getInstance().getAllocatedSourceCount()));
    }
}
