// Stand-in for Fabric API's SimpleSynchronousResourceReloadListener, so TalnoLor runs here; not Fabric API's code.
package net.fabricmc.fabric.api.resource;

import net.minecraft.class_4013;

public interface SimpleSynchronousResourceReloadListener extends IdentifiableResourceReloadListener, class_4013 {
}
