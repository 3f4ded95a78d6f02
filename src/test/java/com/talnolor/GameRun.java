package com.talnolor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Starts the program as the README does (the Fabric Loader stand-in, then the stand-in client) in a JVM of its own,
 * in a fresh working folder holding a copy of the example assets, and returns what it printed.
 */
final class GameRun {
    private static final Pattern GAIN = Pattern.compile("gain=([0-9.]+)");
    final Path dir;
    /**
     * The child JVM gets this test's class path, to which withMod can add folders.
     */
    final List<String> classpath = new ArrayList<>(List.of(System.getProperty("java.class.path").split(File.pathSeparator)));
    String output;

    GameRun() throws IOException {
        // Each run gets its own folder, so tests can write config or delete sound files without
        // touching each other.
        dir = Files.createTempDirectory("talnolor-run");
        Path example = Path.of("example").toAbsolutePath();
        try (var files = Files.walk(example.resolve("assets"))) {
            for (Path f : files.toList()) {
                // Relative to "example", so copies land under "assets/" in the run folder.
                Path to = dir.resolve(example.relativize(f).toString());
                if (Files.isDirectory(f)) Files.createDirectories(to); else Files.copy(f, to);
            }
        }
    }

    /** Writes config/talnolor.json before the start. */
    GameRun withConfig(String json) throws IOException {
        Path file = dir.resolve("config/talnolor.json");
        Files.createDirectories(file.getParent());
        Files.writeString(file, json);
        return this;
    }

    /** Adds a folder of test resources (e.g. a second mod's fabric.mod.json) to the program's class path. */
    GameRun withMod(String folder) {
        classpath.add(Path.of("src/test/resources", folder).toAbsolutePath().toString());
        return this;
    }

    /** Runs the commands and checks that the program exits 0. */
    String run(String... commands) throws Exception {
        return run(line -> { }, commands);
    }

    /** The same, handing each line the program prints to onLine as it comes. */
    String run(Consumer<String> onLine, String... commands) throws Exception {
        Files.write(dir.resolve("commands.txt"), List.of(commands));
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "--enable-native-access=ALL-UNNAMED", "--sun-misc-unsafe-memory-access=allow",
                "-cp", String.join(File.pathSeparator, classpath), "net.fabricmc.loader.impl.Knot", ".", "commands.txt")
                .directory(dir.toFile()).redirectErrorStream(true).start();
        // Closing stdin means the program can only read commands from commands.txt.
        p.getOutputStream().close();
        StringBuilder out = new StringBuilder();
        // Output is drained to the end before waiting, so the child never blocks on a full pipe.
        try (BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            for (String line; (line = in.readLine()) != null; ) {
                out.append(line).append('\n');
                onLine.accept(line);
            }
        }
        output = out.toString();
        if (!p.waitFor(120, TimeUnit.SECONDS)) p.destroyForcibly();
        // The whole output is the failure message, so a crash shows its log.
        assertEquals(0, p.exitValue(), output);
        return output;
    }

    /**
     * The lines that the n-th (from 1) occurrence of the command printed, up to the next command, without the
     * log lines that other threads print between them.
     */
    List<String> after(String command, int n) {
        List<String> result = new ArrayList<>();
        int seen = 0;
        boolean in = false;
        for (String line : output.split("\n")) {
            // Lines starting with "> " echo a command; only the n-th exact echo opens a section,
            // and any other echo closes it.
            if (line.startsWith("> ")) {
                in = line.equals("> " + command) && ++seen == n;
            } else if (in && !line.startsWith("[")) {
                result.add(line);
            }
        }
        return result;
    }

    /** The "source" lines printed by the n-th "sources" command. */
    List<String> sources(int n) {
        return after("sources", n).stream().filter(l -> l.startsWith("source ")).toList();
    }

    static float gain(String sourceLine) {
        Matcher m = GAIN.matcher(sourceLine);
        // Only the first "gain=" value in the line is read; a line without one fails the test.
        if (!m.find()) throw new AssertionError("no gain in " + sourceLine);
        return Float.parseFloat(m.group(1));
    }
}
