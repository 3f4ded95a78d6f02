/*
 * Decodes an OGG input stream into PCM and returns it, together with its AudioFormat, as a heap
 * ByteBuffer so the direct buffer returned by method_59757 can be released at once. decode copies
 * that buffer and then passes the direct original to freeDirectBuffer. freeDirectBuffer looks up
 * sun.misc.Unsafe.invokeCleaner by reflection on first use and keeps it in static fields for later
 * calls. An IOException yields null, and an OutOfMemoryError is passed on to the caller.
 */
package com.talnolor.cache;

import com.talnolor.TalnoLorClient;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;

import javax.sound.sampled.AudioFormat;

import net.minecraft.class_2960;
import net.minecraft.class_4228;

public class OggDecoder {

    public record DecodedPcm(ByteBuffer buffer, AudioFormat format) {}

    /**
     * Returns null when method_59757 gives no buffer or when reading fails. class_4228 is closed
     * only after the copy and the free have both run.
     */
    public static DecodedPcm decode(class_2960 soundId, InputStream stream) {
        ByteBuffer directBuf = null;
        try (class_4228 ogg = new class_4228(stream)) {
            AudioFormat format = ogg.method_19719();
            directBuf = ogg.method_59757();
            if (directBuf == null) return null;
            try {
                // Copy the decoded PCM onto the heap, then release the native buffer
                int copySize = directBuf.remaining();
                ByteBuffer heapCopy = ByteBuffer.allocate(copySize);
                heapCopy.put(directBuf);
                // After flip the position is 0 and the limit is copySize, so the returned buffer's
                // capacity and remaining both equal the PCM byte count, which the callers use as
                // its size.
                heapCopy.flip();
                return new DecodedPcm(heapCopy, format);
            } finally {
                // Runs even when the heap allocation throws OutOfMemoryError, so the direct buffer
                // is released before the error leaves decode.
                freeDirectBuffer(directBuf);
            }
        } catch (IOException e) {
            TalnoLorClient.LOGGER.warn("Failed to decode OGG for {}", soundId, e);
            return null;
        } catch (OutOfMemoryError e) {
            // Rethrown rather than logged so callers can react: PcmBufferCache skips the sound and
            // SoundPreloader stops its queue.
            throw e;
        }
    }

    // Unsafe instance and its invokeCleaner method, looked up once
    private static volatile Object cachedUnsafe;
    private static volatile Method cachedInvokeCleaner;
    private static volatile boolean cleanerInit = false;

    private static void freeDirectBuffer(ByteBuffer buf) {
        // invokeCleaner accepts only direct buffers, so null and heap buffers return at once. If
        // the lookup failed, both cached fields stay null and the buffer is left to the garbage
        // collector.
        if (buf == null || !buf.isDirect()) return;
        try {
            initCleaner();
            if (cachedUnsafe != null && cachedInvokeCleaner != null) {
                cachedInvokeCleaner.invoke(cachedUnsafe, buf);
            }
        } catch (Exception ignored) {
        }
    }

    // Double-checked lazy lookup of Unsafe.invokeCleaner
    private static void initCleaner() {
        if (cleanerInit) return;
        synchronized (OggDecoder.class) {
            if (cleanerInit) return;
            try {
                Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
                Field f = unsafeClass.getDeclaredField("theUnsafe");
                f.setAccessible(true);
                cachedUnsafe = f.get(null);
                cachedInvokeCleaner = unsafeClass.getMethod("invokeCleaner", ByteBuffer.class);
                cachedInvokeCleaner.setAccessible(true);
            } catch (Exception ignored) {
            }
            // Set even after a failed lookup, so reflection is attempted once per JVM. Because it
            // is written after the two fields, this volatile write publishes them to any thread
            // that later reads it as true.
            cleanerInit = true;
        }
    }
}
