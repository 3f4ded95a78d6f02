package com.talnolor.stream;

import com.talnolor.memory.ByteBufferNativeAccess;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.nio.ByteBuffer;

import javax.sound.sampled.AudioFormat;

/**
 * Ring of native buffers for streaming audio, decoupling the decoder thread
 * from the mixer thread via atomic index coordination.
 * 
 * <p>Slot buffers are allocated via {@link ByteBufferNativeAccess#allocateDirect}
 * and freed on {@link #close()}.
 * 
 * <p><b>Atomic Lifecycle:</b> All index operations use {@link VarHandle}
 * access modes (Opaque/Acquire/Release).
 */
public class StreamingBufferQueue implements AutoCloseable {

    /**
     * One slot is always left empty, so at most 3 slots hold data at once.
     */
    public static final int SLOT_COUNT = 4;

    private final ByteBuffer[] slots;
    private final int[] writtenBytes;   // how many bytes each slot contains
    private final int slotCapacity;
    private final int frameSize;

    // Single-producer single-consumer ring indices
    private int writeIndex = 0;
    private int readIndex = 0;

    private static final VarHandle WRITE_INDEX;
    private static final VarHandle READ_INDEX;

    static {
        try {
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            WRITE_INDEX = lookup.findVarHandle(StreamingBufferQueue.class, "writeIndex", int.class);
            READ_INDEX = lookup.findVarHandle(StreamingBufferQueue.class, "readIndex", int.class);
        } catch (ReflectiveOperationException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private volatile boolean closed = false;

    /**
     * @param format            audio format (determines frame size)
     * @param slotCapacityBytes capacity of each slot in bytes
     */
    public StreamingBufferQueue(AudioFormat format, int slotCapacityBytes) {
        // Integer division, so 16-bit stereo gives 2 * 2 = 4 bytes per frame, and sizes under 8
        // bits give 0.
        this.frameSize = format.getSampleSizeInBits() / 8 * format.getChannels();
        this.slotCapacity = slotCapacityBytes;

        this.slots = new ByteBuffer[SLOT_COUNT];
        this.writtenBytes = new int[SLOT_COUNT];

        for (int i = 0; i < SLOT_COUNT; i++) {
            slots[i] = ByteBufferNativeAccess.allocateDirect(slotCapacityBytes);
        }
    }

    // ── Producer side ──────────────────────────────────────────────

    /**
     * Whether the ring can accept another write. Returns false if closed
     * or if the ring is full (one slot always reserved to distinguish
     * full from empty).
     */
    public boolean canWrite() {
        if (closed) return false;
        int w = (int) WRITE_INDEX.getOpaque(this);
        int r = (int) READ_INDEX.getOpaque(this);
        // Adding SLOT_COUNT keeps the difference non-negative before the modulo; for example, w=1,
        // r=3 gives (1-3+4)%4 = 2 used slots.
        int used = (w - r + SLOT_COUNT) % SLOT_COUNT;
        return used < SLOT_COUNT - 1;
    }

    /**
     * Returns the slot for the decoder to write decoded PCM into.
     * The ByteBuffer is positioned at 0 and ready for writing.
     *
     * @return the slot buffer, or null if no slot is available
     */
    public synchronized ByteBuffer acquireWriteSlot() {
        if (closed) return null;

        int w = (int) WRITE_INDEX.getOpaque(this);
        int nextW = (w + 1) % SLOT_COUNT;
        // The acquire read pairs with the release in releaseRead, so the consumer has finished
        // with the slot before it is reused.
        int r = (int) READ_INDEX.getAcquire(this);

        if (nextW == r) return null; // ring full

        // The buffer is handed out without advancing writeIndex; commitWrite publishes it, and
        // only one producer may do this at a time.
        ByteBuffer buf = slots[w];
        buf.clear();
        return buf;
    }

    /**
     * Marks a slot as available for playback. Records how many bytes
     * the decoder wrote so the playback thread knows when to stop.
     *
     * @param bytesWritten number of valid bytes in the slot buffer
     */
    public void commitWrite(int bytesWritten) {
        if (closed) return;

        int w = (int) WRITE_INDEX.getOpaque(this);
        // The byte count must be stored before the release store below, so the consumer's acquire
        // read sees the length along with the data.
        writtenBytes[w] = bytesWritten;
        WRITE_INDEX.setRelease(this, (w + 1) % SLOT_COUNT);
    }

    // ── Consumer side ──────────────────────────────────────────────

    /**
     * Whether a slot is ready for playback. Uses {@code Acquire} ordering
     * on {@code writeIndex} to establish a happens-before edge with
     * the producer's {@code Release} store in {@code commitWrite()}.
     */
    public boolean hasAvailable() {
        if (closed) return false;
        int w = (int) WRITE_INDEX.getAcquire(this);
        int r = (int) READ_INDEX.getOpaque(this);
        return w != r;
    }

    /**
     * Returns the number of slots available for reading.
     *
     * @return count of filled slots ready for playback
     */
    public int getAvailableCount() {
        int w = (int) WRITE_INDEX.getAcquire(this);
        int r = (int) READ_INDEX.getOpaque(this);
        return (w - r + SLOT_COUNT) % SLOT_COUNT;
    }

    /**
     * Returns the slot for the mixer thread to consume, positioned for
     * reading with limit set to the bytes that were actually written.
     *
     * @return the slot buffer, or null if no slot is available
     */
    public synchronized ByteBuffer acquireReadSlot() {
        if (closed) return null;

        int r = (int) READ_INDEX.getOpaque(this);
        // The acquire read of writeIndex makes the slot contents and writtenBytes written before
        // commitWrite visible here.
        int w = (int) WRITE_INDEX.getAcquire(this);

        if (r == w) return null; // ring empty

        ByteBuffer buf = slots[r];
        buf.position(0);
        buf.limit(writtenBytes[r]);
        return buf;
    }

    /**
     * Marks a slot as no longer needed by the mixer.
     */
    public void releaseRead() {
        if (closed) return;

        int r = (int) READ_INDEX.getOpaque(this);
        // The release store hands the slot back to the producer only after this thread's reads of
        // it.
        READ_INDEX.setRelease(this, (r + 1) % SLOT_COUNT);
    }

    // ── Lifecycle ──────────────────────────────────────────────────

    @Override
    public synchronized void close() {
        // The closed flag is set before the buffers are freed, and close waits for a slot acquire
        // in progress, so later calls on either side return early instead of touching freed slots.
        closed = true;
        for (int i = 0; i < SLOT_COUNT; i++) {
            if (slots[i] != null) {
                ByteBufferNativeAccess.free(slots[i]);
                slots[i] = null;
            }
        }
    }

    /**
     * Returns the frame size in bytes (channels * bitsPerSample/8).
     */
    public int getFrameSize() {
        return frameSize;
    }

    public int getSlotCapacity() {
        return slotCapacity;
    }
}
