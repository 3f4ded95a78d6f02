// Stand-in for Minecraft 1.21.3's client main, so TalnoLor runs here; not the game's code. It builds the client over
// a folder of assets, reloads resources, joins a world, then reads one command a line (from the file named second,
// or standard input) and prints what each did.
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;

import com.google.gson.Gson;

import me.shedaniel.autoconfig.AutoConfig;
import me.shedaniel.autoconfig.ConfigHolder;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents;
import net.minecraft.class_1109;
import net.minecraft.class_1111;
import net.minecraft.class_1113;
import net.minecraft.class_1923;
import net.minecraft.class_243;
import net.minecraft.class_2818;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3419;
import net.minecraft.class_4235;

import org.lwjgl.openal.AL10;
import org.lwjgl.openal.AL11;

/**
 * Drives the client from text commands rather than the game's launch-option parsing and window
 * loop, so game time moves only when a tick command calls the client's tick; a failing command
 * prints its exception and reading goes on, and quit or the end of input exits with status 0.
 */
public class Main {
    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.out.println("usage: <assets folder> [command file]");
            System.exit(2);
        }
        class_310 client = new class_310(Path.of(args[0]));
        client.reloadResources();
        client.joinWorld();
        BufferedReader in = args.length > 1
                ? Files.newBufferedReader(Path.of(args[1]))
                : new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            try {
                if (run(client, line.split("\\s+"))) break;
            } catch (Exception e) {
                System.out.println("error: " + e);
            }
            System.out.flush();
        }
        quit(client);
    }

    private static void quit(class_310 client) {
        client.stop();
        System.out.println("quit");
        System.out.flush();
        System.exit(0);
    }

    /** Returns true on quit. */
    private static boolean run(class_310 client, String[] a) throws Exception {
        switch (a[0]) {
            case "play" -> {
                // Arguments are id, sound path, category, x, y and z, then optional volume, pitch
                // and the words stream, repeat and relative; a missing volume or pitch is 1, and a
                // missing word leaves that option off.
                class_1111 sound = new class_1111(class_2960.method_60654(a[2]), arg(a, 9, "false").equals("stream"), 16);
                class_1113 instance = new class_1109(class_2960.method_60654(a[1]), sound, category(a[3]),
                        Float.parseFloat(arg(a, 7, "1")), Float.parseFloat(arg(a, 8, "1")), arg(a, 10, "false").equals("repeat"),
                        Double.parseDouble(a[4]), Double.parseDouble(a[5]), Double.parseDouble(a[6]), arg(a, 11, "").equals("relative"));
                client.method_1483().method_4873(instance);
                System.out.println("play " + a[1] + ": " + (client.method_1483().method_4877(instance) ? "playing" : "not playing"));
            }
            case "tick" -> {
                int n = Integer.parseInt(arg(a, 1, "1"));
                for (int i = 0; i < n; i++) client.tick();
                System.out.println("ticked " + n);
            }
            case "sleep" -> {
                Thread.sleep(Long.parseLong(a[1]));
                System.out.println("slept " + a[1] + " ms");
            }
            case "player" -> {
                client.field_1724.setPos(new class_243(Double.parseDouble(a[1]), Double.parseDouble(a[2]), Double.parseDouble(a[3])));
                System.out.println("player at " + client.field_1724.method_19538());
            }
            case "block" -> {
                int[] c = new int[6];
                // Both corners start at the first three numbers, so a command with only those sets
                // one block; with six numbers every block of the box between the corners is set,
                // e.g. 0 0 0 to 1 1 0 gives a count of 4.
                for (int i = 0; i < 3; i++) c[i] = c[i + 3] = Integer.parseInt(a[i + 1]);
                if (a.length > 5) for (int i = 0; i < 3; i++) c[i + 3] = Integer.parseInt(a[i + 4]);
                boolean solid = a[a.length - 1].equals("solid");
                int count = 0;
                for (int x = Math.min(c[0], c[3]); x <= Math.max(c[0], c[3]); x++)
                    for (int y = Math.min(c[1], c[4]); y <= Math.max(c[1], c[4]); y++)
                        for (int z = Math.min(c[2], c[5]); z <= Math.max(c[2], c[5]); z++, count++)
                            client.field_1687.setBlock(x, y, z, solid);
                System.out.println("set " + count + " blocks " + (solid ? "solid" : "air"));
            }
            case "unload" -> {
                class_2818 chunk = new class_2818(new class_1923(Integer.parseInt(a[1]), Integer.parseInt(a[2])));
                ClientChunkEvents.CHUNK_UNLOAD.invoker().onChunkUnload(client.field_1687, chunk);
                System.out.println("unloaded chunk " + a[1] + " " + a[2]);
            }
            case "world" -> {
                client.joinWorld();
                System.out.println("joined a new world");
            }
            case "reload" -> {
                client.reloadResources();
                System.out.println("reloaded resources");
            }
            case "config" -> config(a[1], a[2]);
            case "sources" -> sources(client);
            case "quit" -> {
                return true;
            }
            default -> System.out.println("unknown command " + a[0]);
        }
        return false;
    }

    private static String arg(String[] a, int i, String fallback) {
        return a.length > i ? a[i] : fallback;
    }

    private static class_3419 category(String name) {
        for (class_3419 c : class_3419.values()) {
            if (c.method_14840().equals(name.toLowerCase(Locale.ROOT))) return c;
        }
        throw new IllegalArgumentException("unknown category " + name);
    }

    /** Sets a field of the registered config, then saves it as the config screen does. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void config(String path, String value) throws Exception {
        ConfigHolder holder = AutoConfig.getHolders().iterator().next();
        Object target = holder.getConfig();
        String[] parts = path.split("\\.");
        for (int i = 0; i < parts.length - 1; i++) target = target.getClass().getField(parts[i]).get(target);
        Field field = target.getClass().getField(parts[parts.length - 1]);
        field.set(target, new Gson().fromJson(value, field.getGenericType()));
        holder.save();
        System.out.println("config " + path + " = " + value + " (saved)");
    }

    private static void sources(class_310 client) {
        Map<class_1113, class_4235.class_4236> sources = client.method_1483().getSoundSystem().getSources();
        System.out.println(sources.size() + " sources");
        sources.forEach((sound, handle) -> handle.method_19735(source -> {
            int id = source.field_18893;
            int buffer = AL10.alGetSourcei(id, AL10.AL_BUFFER);
            boolean stream = AL10.alGetSourcei(id, AL11.AL_SOURCE_TYPE) == AL11.AL_STREAMING;
            System.out.printf(Locale.ROOT, "source %s %s %s pos=(%.2f, %.2f, %.2f) gain=%.4f pitch=%.4f rate=%d channels=%d %s buffer=%d%n",
                    sound.method_4775(), sound.getClass().getSimpleName(), sound.method_4774().method_14840(),
                    sound.method_4784(), sound.method_4779(), sound.method_4778(), AL10.alGetSourcef(id, AL10.AL_GAIN),
                    AL10.alGetSourcef(id, AL10.AL_PITCH),
                    buffer != 0 ? AL10.alGetBufferi(buffer, AL10.AL_FREQUENCY) : 0,
                    buffer != 0 ? AL10.alGetBufferi(buffer, AL10.AL_CHANNELS) : 0,
                    stream ? "stream=" + source.getStreamKind() : "static", buffer);
        }));
    }
}
