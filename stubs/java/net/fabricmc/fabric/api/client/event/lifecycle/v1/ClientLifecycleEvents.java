// Stand-in for Fabric API's ClientLifecycleEvents, so TalnoLor runs here; not Fabric API's code.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_310;

public final class ClientLifecycleEvents {
    public static final Event<ClientStopping> CLIENT_STOPPING = Event.of(listeners -> client -> listeners.forEach(l -> l.onClientStopping(client)));

    @FunctionalInterface
    public interface ClientStopping {
        void onClientStopping(class_310 client);
    }
}
