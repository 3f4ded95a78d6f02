/*
 * Holds at most one external OcclusionProvider and normalizes its answers. A missing provider and
 * a non-finite result both come back as NaN, the signal to use the internal path.
 */
package com.talnolor.api;

import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.class_243;

public class OcclusionApi {

    /**
     * The last setProvider call wins, and clearProvider sets the reference back to null.
     */
    private static final AtomicReference<OcclusionProvider> PROVIDER = new AtomicReference<>();

    public static void setProvider(OcclusionProvider provider) {
        PROVIDER.set(provider);
    }

    public static OcclusionProvider getProvider() {
        return PROVIDER.get();
    }

    public static void clearProvider() {
        PROVIDER.set(null);
    }

    /**
     * Sanitize provider return value: NaN/Inf => NaN (triggers fallback to internal path),
     * finite values are clamped to [0.0, 1.0].
     */
    public static float sanitizeProviderResult(float value) {
        if (Float.isNaN(value) || Float.isInfinite(value)) return Float.NaN;
        // Finite values are clamped; for example, 1.5 becomes 1.0 and -0.2 becomes 0.0.
        return Math.clamp(value, 0.0f, 1.0f);
    }

    public static float getOcclusionFromProvider(class_243 soundPos, class_243 listenerPos) {
        OcclusionProvider p = getProvider();
        if (p == null) return Float.NaN;
        float raw = p.getOcclusionAt(soundPos, listenerPos);
        return sanitizeProviderResult(raw);
    }
}
