/*
 * Checks MemoryAudioStream, which serves PCM from memory through method_19720. Reads return at
 * most 8192 bytes. A stream built with false as its third argument returns null at the end, the
 * two-argument form starts again, and close ends it.
 */
package com.talnolor.stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.ByteBuffer;

import javax.sound.sampled.AudioFormat;

import org.junit.jupiter.api.Test;

class MemoryAudioStreamTest {
    private static final AudioFormat FORMAT = new AudioFormat(44100, 16, 1, true, false);

    private static ByteBuffer pcm(int bytes) {
        ByteBuffer data = ByteBuffer.allocate(bytes);
        // Byte i holds the value i (wrapping every 256), so a chunk's first byte shows where
        // reading stopped.
        for (int i = 0; i < bytes; i++) data.put((byte) i);
        return data.flip();
    }

    @Test
    void readsComeInChunksOfAtMost8KilobytesAndAOneShotStreamEnds() {
        MemoryAudioStream stream = new MemoryAudioStream(pcm(10000), FORMAT, false);
        ByteBuffer first = stream.method_19720(65536);
        // 65536 bytes were asked for, but the chunk is capped at 8192.
        assertEquals(8192, first.remaining());
        assertEquals(100, stream.method_19720(100).remaining());
        ByteBuffer rest = stream.method_19720(65536);
        assertEquals(10000 - 8192 - 100, rest.remaining());
        // 1708 bytes remain, and their first byte is (byte) 8292 = 100, so reading picks up right
        // after the earlier reads.
        assertEquals((byte) (8192 + 100), rest.get(0));
        assertNull(stream.method_19720(65536));
    }

    @Test
    void aLoopingStreamStartsAgainAndAClosedOneEnds() {
        MemoryAudioStream stream = new MemoryAudioStream(pcm(100), FORMAT);
        assertEquals(100, stream.method_19720(4096).remaining());
        ByteBuffer again = stream.method_19720(4096);
        assertEquals(100, again.remaining());
        // The looping stream starts again from byte 0.
        assertEquals((byte) 0, again.get(0));
        stream.close();
        assertNull(stream.method_19720(4096));
    }
}
