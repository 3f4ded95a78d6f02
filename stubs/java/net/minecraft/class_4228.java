// Stand-in for Minecraft 1.21.3's OggAudioStream (intermediary class_4228), so TalnoLor runs here; not the game's code.
// Decodes with LWJGL's stb_vorbis.
package net.minecraft;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

import javax.sound.sampled.AudioFormat;

import org.lwjgl.BufferUtils;
import org.lwjgl.stb.STBVorbis;
import org.lwjgl.stb.STBVorbisInfo;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

/**
 * Reads the whole input into one native buffer and decodes it with stb_vorbis_open_memory, while
 * the game's stream feeds stb_vorbis pushdata from the input stream in small chunks; both give
 * 16-bit signed little-endian PCM.
 */
public class class_4228 implements class_4234 {
    private final ByteBuffer encoded;
    private final long handle;
    private final AudioFormat format;
    private final int channels;
    /** Stand-in only: the game's loader wraps a repeating sound in a stream that starts the file over at its end. */
    private final boolean repeat;

    public class_4228(InputStream in) throws IOException { this(in, false); }

    public class_4228(InputStream in, boolean repeat) throws IOException {
        this.repeat = repeat;
        byte[] bytes = in.readAllBytes();
        encoded = MemoryUtil.memAlloc(bytes.length);
        encoded.put(bytes).flip();
        try (MemoryStack stack = MemoryStack.stackPush()) {
            IntBuffer error = stack.mallocInt(1);
            handle = STBVorbis.stb_vorbis_open_memory(encoded, error, null);
            if (handle == MemoryUtil.NULL) {
                MemoryUtil.memFree(encoded);
                throw new IOException("Failed to read OGG file (stb_vorbis error " + error.get(0) + ")");
            }
            STBVorbisInfo info = STBVorbisInfo.malloc(stack);
            STBVorbis.stb_vorbis_get_info(handle, info);
            channels = info.channels();
            format = new AudioFormat(info.sample_rate(), 16, channels, true, false);
        }
    }

    public AudioFormat method_19719() { return format; }

    /** read(size): decodes up to size bytes */
    public ByteBuffer method_19720(int size) {
        int frames = size / (2 * channels);
        ByteBuffer out = BufferUtils.createByteBuffer(frames * 2 * channels);
        int got = decode(out.asShortBuffer());
        if (got <= 0 && repeat && STBVorbis.stb_vorbis_seek_start(handle)) got = decode(out.asShortBuffer());
        if (got <= 0) return null;
        out.limit(got * 2 * channels);
        return out;
    }

    /** readAll: decodes the rest of the file into one buffer */
    public ByteBuffer method_59757() {
        int total = STBVorbis.stb_vorbis_stream_length_in_samples(handle) - STBVorbis.stb_vorbis_get_sample_offset(handle);
        ByteBuffer out = BufferUtils.createByteBuffer(Math.max(0, total) * 2 * channels);
        int got = decode(out.asShortBuffer());
        out.limit(Math.max(0, got) * 2 * channels);
        return out;
    }

    private int decode(ShortBuffer pcm) {
        int frames = 0;
        while (pcm.remaining() >= channels) {
            int n = STBVorbis.stb_vorbis_get_samples_short_interleaved(handle, channels, pcm);
            if (n <= 0) break;
            frames += n;
            pcm.position(pcm.position() + n * channels);
        }
        return frames;
    }

    @Override
    public void close() {
        STBVorbis.stb_vorbis_close(handle);
        MemoryUtil.memFree(encoded);
    }
}
