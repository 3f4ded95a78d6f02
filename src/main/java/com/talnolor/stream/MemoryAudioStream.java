package com.talnolor.stream;

import java.nio.ByteBuffer;

import javax.sound.sampled.AudioFormat;

import net.minecraft.class_4234;

/**
 * In-memory PCM audio stream.
 * Wraps a cached {@link java.nio.ByteBuffer} and presents it as a
 * streaming audio source.
 *
 * <h3>Threading</h3>
 * The closed flag is volatile so a close from another thread is seen by
 * subsequent reads; the source data buffer is only read.
 */
public class MemoryAudioStream implements class_4234 {

    private static final int READ_BUFFER_CAPACITY = 8192;
    private final ByteBuffer data;
    private final AudioFormat format;
    private final ByteBuffer readBuffer;
    private final boolean looping;
    private volatile boolean closed = false;

    public MemoryAudioStream(ByteBuffer pcmData, AudioFormat format) {
        this(pcmData, format, true);
    }

    public MemoryAudioStream(ByteBuffer pcmData, AudioFormat format, boolean looping) {
        // The duplicate gives this stream its own position and limit, so several streams can read
        // one cached buffer.
        this.data = pcmData.duplicate();
        this.data.position(0);
        this.data.limit(pcmData.capacity());
        this.format = format;
        this.looping = looping;
        // A single 8 KB direct buffer is reused on every read.
        this.readBuffer = ByteBuffer.allocateDirect(READ_BUFFER_CAPACITY);
    }

    @Override
    public AudioFormat method_19719() {
        return format;
    }

    @Override
    public ByteBuffer method_19720(int size) {
        // After close, reads return null, which ends the stream.
        if (closed) return null;

        if (!data.hasRemaining()) {
            if (!looping) return null;
            // Looping rewinds at the end of data, so an empty buffer returns zero-length chunks
            // forever instead of ending.
            data.position(0);
        }

        // At most 8192 bytes per call, and never past the end of data, so one read does not wrap
        // across the loop point.
        int toRead = Math.min(size, Math.min(data.remaining(), readBuffer.capacity()));
        readBuffer.clear();
        readBuffer.limit(toRead);

        for (int i = 0; i < toRead; i++) {
            readBuffer.put(data.get());
        }

        readBuffer.flip();
        // The returned duplicate shares contents with readBuffer, so the next read overwrites data
        // the caller still holds.
        return readBuffer.duplicate();
    }

    @Override
    public void close() {
        closed = true;
    }
}
