// Stand-in for Fabric Loader's loader, so TalnoLor runs here; not Fabric Loader's code.
package net.fabricmc.loader.impl;

import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.loader.api.FabricLoader;

public final class FabricLoaderImpl implements FabricLoader {
    public static final FabricLoaderImpl INSTANCE = new FabricLoaderImpl();
    final Set<String> mods = ConcurrentHashMap.newKeySet();

    private FabricLoaderImpl() {
    }

    @Override
    public boolean isModLoaded(String id) { return mods.contains(id); }

    /** config/ under the working folder */
    @Override
    public Path getConfigDir() { return Path.of("config").toAbsolutePath(); }
}
