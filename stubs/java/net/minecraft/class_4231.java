// Stand-in for Minecraft 1.21.3's StaticSound (intermediary class_4231), so TalnoLor runs here; not the game's code.
// It keeps its sample buffer after the AL buffer is made (the mod reads it); the buffer belongs to whoever made it.
package net.minecraft;

import java.nio.ByteBuffer;
import java.util.OptionalInt;

import javax.sound.sampled.AudioFormat;

import org.lwjgl.openal.AL10;

public class class_4231 {
    /** sample; private in the game, accessible through talnolor.accesswidener */
    public ByteBuffer field_18916;
    /** format; private in the game, accessible through talnolor.accesswidener */
    public final AudioFormat field_18917;
    private boolean hasBuffer;
    private int streamBufferPointer;

    public class_4231(ByteBuffer sample, AudioFormat format) {
        this.field_18916 = sample;
        this.field_18917 = format;
    }

    /** getStreamBufferPointer: makes the AL buffer on first call */
    OptionalInt method_19686() {
        if (!hasBuffer) {
            if (field_18916 == null) return OptionalInt.empty();
            int channels = field_18917.getChannels();
            int alFormat = field_18917.getSampleSizeInBits() == 8
                    ? (channels == 1 ? AL10.AL_FORMAT_MONO8 : AL10.AL_FORMAT_STEREO8)
                    : (channels == 1 ? AL10.AL_FORMAT_MONO16 : AL10.AL_FORMAT_STEREO16);
            int buffer = AL10.alGenBuffers();
            ByteBuffer data = field_18916.duplicate();
            data.position(0);
            AL10.alBufferData(buffer, alFormat, data, (int) field_18917.getSampleRate());
            if (AL10.alGetError() != AL10.AL_NO_ERROR) {
                AL10.alDeleteBuffers(buffer);
                return OptionalInt.empty();
            }
            streamBufferPointer = buffer;
            hasBuffer = true;
        }
        return OptionalInt.of(streamBufferPointer);
    }

    /** close: deletes the AL buffer */
    public void method_19687() {
        if (hasBuffer) {
            AL10.alDeleteBuffers(streamBufferPointer);
            AL10.alGetError();
            hasBuffer = false;
        }
    }

    /** takeStreamBufferPointer: hands the AL buffer to the caller */
    public OptionalInt method_19688() {
        OptionalInt pointer = method_19686();
        hasBuffer = false;
        return pointer;
    }
}
