// Stand-in for Minecraft 1.21.3's Resource (intermediary class_3298), so TalnoLor runs here; not the game's code.
package net.minecraft;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

public class class_3298 {
    private final Path file;

    public class_3298(Path file) { this.file = file; }

    /** getInputStream */
    public InputStream method_14482() throws IOException { return Files.newInputStream(file); }
}
