// Stand-in for Minecraft 1.21.3's ResourceManager (intermediary class_3300), so TalnoLor runs here; not the game's code.
package net.minecraft;

import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

public interface class_3300 {
    /** findResources(startingPath, filter) */
    Map<class_2960, class_3298> method_14488(String startingPath, Predicate<class_2960> allowedPathPredicate);

    /** getResource */
    Optional<class_3298> method_14486(class_2960 id);
}
