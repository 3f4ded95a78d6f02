package com.talnolor;

import com.talnolor.api.OcclusionApi;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents;

/**
 * A test mod that uses the occlusion API as another mod would: it answers 1.5 (more than fully blocked) for
 * sounds east of x = 50 and NaN elsewhere, and removes itself when a chunk unloads.
 */
public class ProviderMod implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        // NaN leaves the decision to the built-in raycast, and values above 1 are clamped, as
        // Phase3And4JobsTest shows.
        OcclusionApi.setProvider((sound, listener) -> sound.field_1352 > 50 ? 1.5f : Float.NaN);
        // Any chunk unload removes the provider; Phase3And4JobsTest triggers it with an unload.
        ClientChunkEvents.CHUNK_UNLOAD.register((world, chunk) -> OcclusionApi.clearProvider());
    }
}
