// Stand-in for Fabric API's Event, so TalnoLor runs here; not Fabric API's code.
package net.fabricmc.fabric.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

public abstract class Event<T> {
    public abstract void register(T listener);

    public abstract T invoker();

    /** Stand-in only: an event whose invoker calls every listener in order of registration. */
    public static <T> Event<T> of(Function<List<T>, T> invokerFactory) {
        List<T> listeners = new CopyOnWriteArrayList<>();
        T invoker = invokerFactory.apply(listeners);
        // Unlike Fabric API's, this has no listener phases.
        return new Event<>() {
            public void register(T listener) { listeners.add(listener); }

            public T invoker() { return invoker; }
        };
    }
}
