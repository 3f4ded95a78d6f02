/*
 * Converts 16-bit PCM to mono at a new sample rate. Each frame's channels are averaged into a
 * float. Each output frame is then a weight-normalized three-lobe Lanczos sum of nearby input
 * frames, with edge taps clamped, and the result is rounded and clipped to 16 bits. The output is
 * a new direct buffer in native byte order; unsupported or empty input comes back unchanged.
 */
package com.talnolor.lod;

import com.talnolor.memory.ByteBufferNativeAccess;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

public class LodPcmGenerator {

    private static final int LOBES = 3;

    public static ByteBuffer downsample(
            ByteBuffer input,
            int inputChannels,
            int inputRate,
            int outputChannels,
            int outputRate,
            int sampleSize) {

        // Only int16 → mono int16 is supported; return original buffer otherwise
        if (input == null || sampleSize != 2 || outputChannels != 1
                || inputChannels < 1 || inputRate <= 0 || outputRate <= 0) {
            return input;
        }

        // Duplicate input to avoid corrupting caller's position/limit,
        // keeping the input's byte order for the short view
        ByteBuffer inputView = input.duplicate().order(input.order());
        inputView.position(0);
        ShortBuffer in = inputView.asShortBuffer();
        // Trailing samples that don't fill a whole frame are dropped; for example, 5 shorts in
        // stereo give 2 frames.
        int inputFrames = in.remaining() / inputChannels;
        if (inputFrames <= 0) {
            return input;
        }

        // Mix input channels to mono float
        float[] mono = new float[inputFrames];
        for (int i = 0; i < inputFrames; i++) {
            mono[i] = mixFrame(in, i, inputChannels);
        }

        // The product is computed in long to avoid int overflow. For example, 44100 frames
        // resampled from 44100 to 22050 Hz gives 22050 output frames, and at least one frame is
        // always produced.
        long outputFrames = Math.max(1, (long) inputFrames * outputRate / inputRate);

        double ratio = (double) outputRate / inputRate;
        // When downsampling, the kernel is stretched by 1/ratio so it also filters out frequencies
        // the lower rate can't hold. From 44100 to 22050 Hz, filterScale is 0.5 and support spans
        // 6 input frames on each side.
        double filterScale = Math.min(1.0, ratio); // 1.0 for upsample, <1.0 for downsample
        double support = LOBES / filterScale;
        // Input frames per output frame; in the example above it is 2.0, so output frame oi
        // centres on input frame 2·oi.
        double step = (double) inputFrames / outputFrames;

        ByteBuffer outBytes = ByteBufferNativeAccess.allocateDirect((int) (outputFrames * sampleSize));
        outBytes.order(ByteOrder.nativeOrder());
        ShortBuffer out = outBytes.asShortBuffer();

        for (long oi = 0; oi < outputFrames; oi++) {
            double center = oi * step;
            int first = (int) Math.ceil(center - support);
            int last = (int) Math.floor(center + support);
            double acc = 0.0;
            double wsum = 0.0;
            for (int j = first; j <= last; j++) {
                double w = lanczos((center - j) * filterScale);
                if (w == 0.0) {
                    continue;
                }
                // Taps outside the input reuse the first or last frame, so the edge sample is
                // repeated.
                int jj = j < 0 ? 0 : (j >= inputFrames ? inputFrames - 1 : j);
                acc += mono[jj] * w;
                wsum += w;
            }
            // Dividing by the weight sum keeps a constant signal at its level even where the
            // kernel is cut off near the edges.
            out.put(clampToShort(wsum != 0.0 ? acc / wsum : 0.0));
        }

        // The short view keeps its own position, so the byte position is set from it before flip;
        // this gives a limit of outputFrames × 2 bytes.
        outBytes.position(out.position() * sampleSize);
        outBytes.flip();
        return outBytes;
    }

    /**
     * Computes sinc(x)·sinc(x/3) for |x| < 3 and zero outside that range. At nonzero integers it
     * is 0, and the loop above skips those taps.
     */
    private static double lanczos(double x) {
        if (x == 0.0) {
            return 1.0;
        }
        if (x <= -LOBES || x >= LOBES) {
            return 0.0;
        }
        double px = Math.PI * x;
        return LOBES * Math.sin(px) * Math.sin(px / LOBES) / (px * px);
    }

    private static float mixFrame(ShortBuffer in, int frame, int channels) {
        // Fast path for mono
        if (channels == 1) {
            return in.get(frame);
        }
        int sum = 0;
        int base = frame * channels;
        for (int c = 0; c < channels; c++) {
            sum += in.get(base + c);
        }
        return (float) sum / channels;
    }

    private static short clampToShort(double value) {
        // Rounds to the nearest integer, so 32767.6 clips to 32767 and -32768.4 rounds to -32768.
        long r = Math.round(value);
        if (r > Short.MAX_VALUE) {
            return Short.MAX_VALUE;
        }
        if (r < Short.MIN_VALUE) {
            return Short.MIN_VALUE;
        }
        return (short) r;
    }
}
