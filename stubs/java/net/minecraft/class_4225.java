// Stand-in for Minecraft 1.21.3's SoundEngine (intermediary class_4225), so TalnoLor runs here; not the game's code.
// There is no sound card here: it opens OpenAL Soft's loopback device and renders 1/20 s of audio per client tick,
// so playback advances with the ticks.
package net.minecraft;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import org.lwjgl.BufferUtils;
import org.lwjgl.openal.AL;
import org.lwjgl.openal.AL10;
import org.lwjgl.openal.ALC;
import org.lwjgl.openal.ALC10;
import org.lwjgl.openal.SOFTLoopback;

public class class_4225 {
    public static final int SAMPLE_RATE = 44100;
    /**
     * These limits are fixed in this stub. The game sizes both its static and its streaming pool
     * from the source count the OpenAL device reports.
     */
    private static final int MAX_STATIC = 247;
    private static final int MAX_STREAMING = 8;
    private long device;
    private long context;
    private int staticCount;
    private int streamingCount;
    private ByteBuffer mixBuffer;

    public void init() {
        device = SOFTLoopback.alcLoopbackOpenDeviceSOFT((ByteBuffer) null);
        if (device == 0L) throw new IllegalStateException("Failed to open the OpenAL loopback device");
        IntBuffer attributes = BufferUtils.createIntBuffer(7)
                .put(SOFTLoopback.ALC_FORMAT_CHANNELS_SOFT).put(SOFTLoopback.ALC_STEREO_SOFT)
                .put(SOFTLoopback.ALC_FORMAT_TYPE_SOFT).put(SOFTLoopback.ALC_SHORT_SOFT)
                .put(ALC10.ALC_FREQUENCY).put(SAMPLE_RATE).put(0);
        attributes.flip();
        context = ALC10.alcCreateContext(device, attributes);
        ALC10.alcMakeContextCurrent(context);
        AL.createCapabilities(ALC.createCapabilities(device));
        mixBuffer = BufferUtils.createByteBuffer(SAMPLE_RATE / 20 * 4);
    }

    /** createSource: null when no source of that kind is left */
    public synchronized class_4224 method_19663(class_4105 mode) {
        boolean streaming = mode == class_4105.field_18353;
        if (streaming ? streamingCount >= MAX_STREAMING : staticCount >= MAX_STATIC) return null;
        class_4224 source = class_4224.method_19638();
        if (source == null) return null;
        if (streaming) streamingCount++; else staticCount++;
        source.streaming = streaming;
        return source;
    }

    /** release */
    public synchronized void method_19662(class_4224 source) {
        if (source.streaming) streamingCount--; else staticCount--;
        source.method_19646();
    }

    /** Renders one tick (1/20 s) of audio. */
    public void render() {
        SOFTLoopback.alcRenderSamplesSOFT(device, mixBuffer, SAMPLE_RATE / 20);
    }

    public void close() {
        ALC10.alcMakeContextCurrent(0L);
        ALC10.alcDestroyContext(context);
        ALC10.alcCloseDevice(device);
        ALC.destroy();
    }

    /** RunMode */
    public enum class_4105 {
        field_18352,
        field_18353
    }
}
