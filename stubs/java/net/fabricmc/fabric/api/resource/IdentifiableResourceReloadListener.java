// Stand-in for Fabric API's IdentifiableResourceReloadListener, so TalnoLor runs here; not Fabric API's code.
package net.fabricmc.fabric.api.resource;

import net.minecraft.class_2960;

public interface IdentifiableResourceReloadListener {
    class_2960 getFabricId();
}
