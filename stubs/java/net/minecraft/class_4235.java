// Stand-in for Minecraft 1.21.3's Channel (intermediary class_4235), so TalnoLor runs here; not the game's code.
// Actions run at once on the calling thread instead of on the game's sound thread.
package net.minecraft;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

public class class_4235 {
    private final Set<class_4236> field_18937 = new HashSet<>();
    private final class_4225 field_18938;

    public class_4235(class_4225 soundEngine) { this.field_18938 = soundEngine; }

    /** createSource: completes with null when no source is free */
    public CompletableFuture<class_4236> method_19723(class_4225.class_4105 mode) {
        class_4224 source = field_18938.method_19663(mode);
        if (source == null) return CompletableFuture.completedFuture(null);
        class_4236 manager = new class_4236(source);
        field_18937.add(manager);
        return CompletableFuture.completedFuture(manager);
    }

    /** tick: feeds streams, releases sources that have stopped */
    public void method_19722() {
        Iterator<class_4236> it = field_18937.iterator();
        while (it.hasNext()) {
            class_4236 manager = it.next();
            manager.method_19735(class_4224::method_19658);
            if (manager.field_18941 == null || manager.field_18941.method_19656()) {
                manager.method_19736();
                it.remove();
            }
        }
    }

    /** close */
    public void method_19728() {
        field_18937.forEach(class_4236::method_19736);
        field_18937.clear();
    }

    /** SourceManager */
    public class class_4236 {
        /** source; package-private in the game, accessible through talnolor.accesswidener */
        public class_4224 field_18941;
        private boolean field_18942;

        class_4236(class_4224 source) { this.field_18941 = source; }

        /** isStopped */
        public boolean method_19732() { return field_18942; }

        /** run */
        public void method_19735(Consumer<class_4224> action) {
            if (field_18941 != null) action.accept(field_18941);
        }

        /** close */
        public void method_19736() {
            field_18942 = true;
            if (field_18941 != null) {
                field_18938.method_19662(field_18941);
                field_18941 = null;
            }
        }
    }
}
