/*
 * Checks LodPcmGenerator.downsample, which converts 16-bit PCM to a lower rate and to mono, and
 * the distance bands of AudioLodLevel. sine builds a 440 Hz test tone and rms measures its level,
 * both in native byte order.
 */
package com.talnolor.lod;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

import org.junit.jupiter.api.Test;

class LodRulesTest {
    private static ByteBuffer sine(int frames, int channels, double leftAmplitude, double rightAmplitude) {
        // Two bytes per sample per channel; native order matches how rms reads the result back.
        ByteBuffer pcm = ByteBuffer.allocateDirect(frames * channels * 2).order(ByteOrder.nativeOrder());
        for (int i = 0; i < frames; i++) {
            double s = Math.sin(2 * Math.PI * 440 * i / 44100.0);
            pcm.putShort((short) Math.round(leftAmplitude * s));
            // Stereo frames are interleaved left then right.
            if (channels == 2) pcm.putShort((short) Math.round(rightAmplitude * s));
        }
        return pcm.flip();
    }

    private static double rms(ByteBuffer pcm) {
        ShortBuffer samples = pcm.duplicate().order(ByteOrder.nativeOrder()).asShortBuffer();
        double sum = 0;
        for (int i = 0; i < samples.limit(); i++) sum += samples.get(i) * (double) samples.get(i);
        return Math.sqrt(sum / samples.limit());
    }

    @Test
    void aResampledSineKeepsItsLengthInTimeAndItsLevel() {
        // One second at 44100 Hz becomes 22050 mono 16-bit frames, or 44100 bytes. A sine of
        // amplitude A has an RMS of A/√2 ≈ 7071.
        ByteBuffer out = LodPcmGenerator.downsample(sine(44100, 1, 10000, 0), 1, 44100, 1, 22050, 2);
        assertEquals(22050 * 2, out.remaining());
        assertEquals(10000 / Math.sqrt(2), rms(out), 100);
    }

    @Test
    void stereoIsMixedToMonoByAveragingTheChannels() {
        ByteBuffer out = LodPcmGenerator.downsample(sine(44100, 2, 10000, 0), 2, 44100, 1, 22050, 2);
        assertEquals(22050 * 2, out.remaining());
        // The silent right channel halves the average, so amplitude 5000 gives an RMS of about
        // 3536.
        assertEquals(5000 / Math.sqrt(2), rms(out), 60);
    }

    @Test
    void theLevelBoundsBelongToTheNearerLevel() {
        // Each bound is inclusive: exactly 8.0 is still FULL and exactly 48.0 is still MONO_MID.
        assertEquals(AudioLodLevel.FULL, AudioLodLevel.forDistance(8.0));
        assertEquals(AudioLodLevel.MONO_MID, AudioLodLevel.forDistance(8.001));
        assertEquals(AudioLodLevel.MONO_MID, AudioLodLevel.forDistance(48.0));
        assertEquals(AudioLodLevel.CULLED, AudioLodLevel.forDistance(48.001));
    }
}
