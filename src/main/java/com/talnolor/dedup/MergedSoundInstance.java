/*
 * Stands in for a group of sound instances played as one, at a caller-given position and base
 * volume, with volume and pitch raised as the group grows. SoundDeduplicator builds one per
 * cluster from the cluster's seed, centroid, member count and mean volume. Identity, category,
 * repeat, attenuation, relative and always-play values are copied from the seed once in the
 * constructor. Sound resolution, method_4776 and the base pitch are read from the seed on every
 * call.
 */
package com.talnolor.dedup;

import net.minecraft.class_1111;
import net.minecraft.class_1113;
import net.minecraft.class_1144;
import net.minecraft.class_1146;
import net.minecraft.class_2960;
import net.minecraft.class_3419;

/**
 * 合并后的虚拟音源实例
 * 代表一组音效请求被合并为单个音源
 * 播放时音量/音调根据合并数量动态调整
 */
public class MergedSoundInstance implements class_1113 {

    private final class_2960 id;
    private final class_3419 category;
    private final double x, y, z;
    private final int count;
    private final float baseVolume;
    private final boolean repeatable;
    private final int repeatDelay;
    private final class_1113.class_1114 attenuationType;
    private final boolean relative;
    private final boolean alwaysPlay;
    /**
     * Kept so that method_4783, method_4776 and the base pitch always follow the seed's current
     * values, unlike the fields copied above.
     */
    private final class_1113 first;

    /**
     * Position and volume come from the caller rather than from first, so the merged sound can sit
     * at a cluster's centroid instead of at the seed's position.
     */
    public MergedSoundInstance(class_1113 first, double x, double y, double z,
                               int count, float volume) {
        // Zero or negative counts are rejected, so every instance stands for at least one sound,
        // and getCount reports that size.
        if (count < 1) {
            throw new IllegalArgumentException("MergedSoundInstance count must be >= 1, got " + count);
        }
        this.id = first.method_4775();
        this.category = first.method_4774();
        this.first = first;
        this.x = x;
        this.y = y;
        this.z = z;
        this.count = count;
        this.baseVolume = volume;
        this.repeatable = first.method_4786();
        this.repeatDelay = first.method_4780();
        this.attenuationType = first.method_4777();
        this.relative = first.method_4787();
        this.alwaysPlay = first.method_4785();
    }

    @Override
    public class_2960 method_4775() {
        return id;
    }

    @Override
    public class_1146 method_4783(class_1144 soundManager) {
        return first.method_4783(soundManager);
    }

    @Override
    public class_1111 method_4776() {
        return first.method_4776();
    }

    @Override
    public class_3419 method_4774() {
        return category;
    }

    @Override
    public boolean method_4786() {
        return repeatable;
    }

    @Override
    public boolean method_4787() {
        return relative;
    }

    @Override
    public int method_4780() {
        return repeatDelay;
    }

    @Override
    public float method_4781() {
        // Volume grows with log10 of the count: count 1 adds nothing and count 10 multiplies
        // baseVolume by 1.3. The result is clipped to [0, 1], so a base of 0.8 with count 10
        // (1.04) plays at 1.0.
        double logBoost = 0.3 * Math.log10(Math.max(1, count));
        float volume = (float) (baseVolume * (1.0 + logBoost));
        return Math.max(0.0F, Math.min(1.0F, volume));
    }

    @Override
    public float method_4782() {
        // Pitch grows slowly with ln(count): count 1 keeps first's pitch, and count 11 gives a
        // factor of about 1.048. The product is clipped to [0.5, 2.0].
        double pitchFactor = 1.0 + 0.02 * Math.log1p(Math.max(0, count - 1));
        float pitch = (float) (first.method_4782() * pitchFactor);
        return Math.max(0.5F, Math.min(2.0F, pitch));
    }

    @Override
    public double method_4784() {
        return x;
    }

    @Override
    public double method_4779() {
        return y;
    }

    @Override
    public double method_4778() {
        return z;
    }

    @Override
    public class_1113.class_1114 method_4777() {
        return attenuationType;
    }

    @Override
    public boolean method_26273() {
        return true;
    }

    @Override
    public boolean method_4785() {
        return alwaysPlay;
    }

    public int getCount() {
        return count;
    }
}
