// Stand-in for Minecraft 1.21.3's Source (intermediary class_4224), so TalnoLor runs here; not the game's code.
// One OpenAL source; a stream is fed in one-second buffers, four queued at a time.
package net.minecraft;

import java.io.IOException;
import java.nio.ByteBuffer;

import javax.sound.sampled.AudioFormat;

import org.lwjgl.openal.AL10;

public class class_4224 {
    private static final int QUEUED_BUFFERS = 4;
    /** pointer; private in the game, accessible through talnolor.accesswidener */
    public final int field_18893;
    boolean streaming;
    private class_4234 stream;
    private AudioFormat streamFormat;
    private String streamKind = "none";
    private int bufferSize;

    private class_4224(int pointer) { this.field_18893 = pointer; }

    /** create: null when OpenAL has no source left */
    static class_4224 method_19638() {
        int pointer = AL10.alGenSources();
        if (AL10.alGetError() != AL10.AL_NO_ERROR) return null;
        return new class_4224(pointer);
    }

    /** close */
    public void method_19646() {
        method_19655();
        closeStream();
        AL10.alDeleteSources(field_18893);
    }

    /** play */
    public void method_19650() { AL10.alSourcePlay(field_18893); }

    /** stop */
    public void method_19655() { AL10.alSourceStop(field_18893); }

    /** isStopped */
    public boolean method_19656() { return AL10.alGetSourcei(field_18893, AL10.AL_SOURCE_STATE) == AL10.AL_STOPPED; }

    /** setPosition */
    public void method_19641(class_243 pos) { AL10.alSource3f(field_18893, AL10.AL_POSITION, (float) pos.field_1352, (float) pos.field_1351, (float) pos.field_1350); }

    /** setPitch */
    public void method_19639(float pitch) { AL10.alSourcef(field_18893, AL10.AL_PITCH, pitch); }

    /** setVolume */
    public void method_19647(float volume) { AL10.alSourcef(field_18893, AL10.AL_GAIN, volume); }

    /** setLooping */
    public void method_19645(boolean looping) { AL10.alSourcei(field_18893, AL10.AL_LOOPING, looping ? 1 : 0); }

    /** setBuffer */
    public void method_19642(class_4231 sound) {
        sound.method_19686().ifPresent(buffer -> AL10.alSourcei(field_18893, AL10.AL_BUFFER, buffer));
    }

    /** setStream */
    public void method_19643(class_4234 audioStream) {
        stream = audioStream;
        streamKind = audioStream.getClass().getSimpleName();
        streamFormat = audioStream.method_19719();
        bufferSize = (int) streamFormat.getSampleRate() * streamFormat.getChannels() * streamFormat.getSampleSizeInBits() / 8;
        read(QUEUED_BUFFERS);
    }

    /** tick: refills the stream's processed buffers */
    public void method_19658() {
        if (stream == null) return;
        int processed = AL10.alGetSourcei(field_18893, AL10.AL_BUFFERS_PROCESSED);
        for (int i = 0; i < processed; i++) {
            AL10.alDeleteBuffers(AL10.alSourceUnqueueBuffers(field_18893));
        }
        read(processed);
    }

    /** Stand-in only: the class of the stream this source was given. */
    public String getStreamKind() {
        return streamKind;
    }

    private void read(int count) {
        for (int i = 0; i < count && stream != null; i++) {
            ByteBuffer pcm;
            try {
                pcm = stream.method_19720(bufferSize);
            } catch (IOException e) {
                pcm = null;
            }
            if (pcm == null) {
                closeStream();
                return;
            }
            new class_4231(pcm, streamFormat).method_19688().ifPresent(buffer -> AL10.alSourceQueueBuffers(field_18893, buffer));
        }
    }

    private void closeStream() {
        if (stream == null) return;
        try {
            stream.close();
        } catch (IOException ignored) {
        }
        stream = null;
    }
}
