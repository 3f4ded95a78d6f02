// Stand-in for Fabric API's ResourceManagerHelper, so TalnoLor runs here; not Fabric API's code.
package net.fabricmc.fabric.api.resource;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.class_3264;

public interface ResourceManagerHelper {
    void registerReloadListener(IdentifiableResourceReloadListener listener);

    /** Stand-in only: what the game runs on a resource reload. */
    List<IdentifiableResourceReloadListener> getListeners();

    static ResourceManagerHelper get(class_3264 type) {
        return Helpers.BY_TYPE.computeIfAbsent(type, t -> {
            List<IdentifiableResourceReloadListener> listeners = new CopyOnWriteArrayList<>();
            return new ResourceManagerHelper() {
                // A repeated id is added again; Fabric API warns and skips it.
                public void registerReloadListener(IdentifiableResourceReloadListener listener) { listeners.add(listener); }

                public List<IdentifiableResourceReloadListener> getListeners() { return listeners; }
            };
        });
    }

    final class Helpers {
        private static final Map<class_3264, ResourceManagerHelper> BY_TYPE = new EnumMap<>(class_3264.class);
    }
}
