// Stand-in for Minecraft 1.21.3's SoundLoader (intermediary class_4237), so TalnoLor runs here; not the game's code.
// Loads on the calling thread, so the futures it returns are already complete.
package net.minecraft;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class class_4237 {
    private final class_3300 field_18943;
    private final Map<class_2960, CompletableFuture<class_4231>> field_18944 = new HashMap<>();

    public class_4237(class_3300 resourceFactory) { this.field_18943 = resourceFactory; }

    /** loadStatic: decoded once per id */
    public CompletableFuture<class_4231> method_19743(class_2960 id) {
        return field_18944.computeIfAbsent(id, key -> {
            try (InputStream in = field_18943.method_14486(key).orElseThrow().method_14482();
                 class_4228 ogg = new class_4228(in)) {
                return CompletableFuture.completedFuture(new class_4231(ogg.method_59757(), ogg.method_19719()));
            } catch (Exception e) {
                return CompletableFuture.failedFuture(e);
            }
        });
    }

    /** loadStreamed: a repeating stream starts the file over at its end */
    public CompletableFuture<class_4234> method_19744(class_2960 id, boolean repeatInstantly) {
        try (InputStream in = field_18943.method_14486(id).orElseThrow().method_14482()) {
            return CompletableFuture.completedFuture(new class_4228(in, repeatInstantly));
        } catch (Exception e) {
            return CompletableFuture.failedFuture(e);
        }
    }

    /** close: closes every cached sound */
    public void method_19738() {
        field_18944.values().forEach(f -> f.thenAccept(class_4231::method_19687));
        field_18944.clear();
    }
}
