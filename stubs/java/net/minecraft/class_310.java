// Stand-in for Minecraft 1.21.3's MinecraftClient (intermediary class_310), so TalnoLor runs here; not the game's code.
// No window or renderer: a tick runs the queued tasks, ticks the sound system and renders 1/20 s of audio.
package net.minecraft;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientWorldEvents;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;

public class class_310 implements Executor {
    /** No renderer, so the frame rate is the steady target of 60. */
    private static final int FPS = 60;
    private static class_310 instance;
    public class_746 field_1724;
    public class_638 field_1687;
    private final Thread thread = Thread.currentThread();
    /**
     * Even tasks sent from the client thread wait here; the game's executor runs those at once
     * when no task is running.
     */
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final class_3300 resourceManager;
    private final class_1144 soundManager;

    public class_310(Path assets) {
        instance = this;
        resourceManager = new FolderResourceManager(assets.resolve("assets"));
        soundManager = new class_1144(resourceManager);
        soundManager.getSoundSystem().start();
    }

    /** getInstance */
    public static class_310 method_1551() { return instance; }

    /** getSoundManager */
    public class_1144 method_1483() { return soundManager; }

    /** getResourceManager */
    public class_3300 method_1478() { return resourceManager; }

    /** getCurrentFps */
    public int method_47599() { return FPS; }

    /** isOnThread */
    public boolean method_18854() { return Thread.currentThread() == thread; }

    /** Queues the task for the client thread's next tick. */
    @Override
    public void execute(Runnable task) { tasks.add(task); }

    public void tick() {
        runTasks();
        soundManager.method_18670(false);
        soundManager.getSoundSystem().render();
    }

    private void runTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
    }

    /** Runs every registered resource reload listener over the assets folder, and the tasks they queue. */
    public void reloadResources() {
        for (Object listener : ResourceManagerHelper.get(class_3264.field_14188).getListeners()) {
            // Only synchronous reloaders run; the game reloads every listener, staged across
            // worker threads.
            if (listener instanceof class_4013 reloader) reloader.method_14491(resourceManager);
        }
        runTasks();
    }

    /** Stops every sound, as the game does, then joins a new, empty world with the player at the origin. */
    public void joinWorld() {
        soundManager.method_4881();
        field_1687 = new class_638();
        field_1724 = new class_746(new class_243(0, 0, 0));
        ClientWorldEvents.AFTER_CLIENT_WORLD_CHANGE.invoker().afterWorldChange(this, field_1687);
    }

    public void stop() {
        ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(this);
        soundManager.method_4882();
    }

    /** Resources are files under assets/<namespace>/<path>. */
    private record FolderResourceManager(Path root) implements class_3300 {
        public Optional<class_3298> method_14486(class_2960 id) {
            Path file = root.resolve(id.method_12836()).resolve(id.method_12832());
            return Files.isRegularFile(file) ? Optional.of(new class_3298(file)) : Optional.empty();
        }

        public Map<class_2960, class_3298> method_14488(String startingPath, Predicate<class_2960> filter) {
            Map<class_2960, class_3298> found = new HashMap<>();
            try (Stream<Path> namespaces = Files.isDirectory(root) ? Files.list(root) : Stream.empty()) {
                for (Path ns : namespaces.toList()) {
                    Path start = ns.resolve(startingPath);
                    if (!Files.isDirectory(start)) continue;
                    try (Stream<Path> files = Files.walk(start)) {
                        files.filter(Files::isRegularFile).forEach(file -> {
                            class_2960 id = class_2960.method_60655(ns.getFileName().toString(), ns.relativize(file).toString().replace('\\', '/'));
                            if (filter.test(id)) found.put(id, new class_3298(file));
                        });
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return found;
        }
    }
}
