// Stand-in for Minecraft 1.21.3's AudioStream (intermediary class_4234), so TalnoLor runs here; not the game's code.
package net.minecraft;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;

import javax.sound.sampled.AudioFormat;

public interface class_4234 extends Closeable {
    /** getFormat */
    AudioFormat method_19719();

    /** read(size): at most size bytes of PCM, null at the end */
    ByteBuffer method_19720(int size) throws IOException;
}
