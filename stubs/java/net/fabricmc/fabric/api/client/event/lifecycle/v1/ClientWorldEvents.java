// Stand-in for Fabric API's ClientWorldEvents, so TalnoLor runs here; not Fabric API's code.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_310;
import net.minecraft.class_638;

public final class ClientWorldEvents {
    public static final Event<AfterClientWorldChange> AFTER_CLIENT_WORLD_CHANGE =
            Event.of(listeners -> (client, world) -> listeners.forEach(l -> l.afterWorldChange(client, world)));

    @FunctionalInterface
    public interface AfterClientWorldChange {
        void afterWorldChange(class_310 client, class_638 world);
    }
}
