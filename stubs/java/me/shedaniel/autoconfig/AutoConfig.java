// Stand-in for Cloth Config's AutoConfig, so TalnoLor runs here; not Cloth Config's code.
package me.shedaniel.autoconfig;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import me.shedaniel.autoconfig.annotation.Config;
import me.shedaniel.autoconfig.event.ConfigSerializeEvent;
import me.shedaniel.autoconfig.serializer.ConfigSerializer;

public final class AutoConfig {
    private static final Map<Class<?>, ConfigHolder<?>> HOLDERS = new LinkedHashMap<>();

    private AutoConfig() {
    }

    /** Reads the saved config, or writes the defaults when there is none. */
    public static synchronized <T extends ConfigData> ConfigHolder<T> register(Class<T> configClass, ConfigSerializer.Factory<T> factory) {
        if (HOLDERS.containsKey(configClass)) throw new IllegalStateException("Config already registered: " + configClass);
        Holder<T> holder = new Holder<>(factory.create(configClass.getAnnotation(Config.class), configClass));
        holder.load();
        HOLDERS.put(configClass, holder);
        return holder;
    }

    @SuppressWarnings("unchecked")
    public static synchronized <T extends ConfigData> ConfigHolder<T> getConfigHolder(Class<T> configClass) {
        ConfigHolder<T> holder = (ConfigHolder<T>) HOLDERS.get(configClass);
        if (holder == null) throw new IllegalStateException("Config not registered: " + configClass);
        return holder;
    }

    /** Stand-in only: every registered holder, for the start's "config" command. */
    public static synchronized Collection<ConfigHolder<?>> getHolders() {
        return List.copyOf(HOLDERS.values());
    }

    private static final class Holder<T extends ConfigData> implements ConfigHolder<T> {
        private final ConfigSerializer<T> serializer;
        private final List<ConfigSerializeEvent.Save<T>> saveListeners = new CopyOnWriteArrayList<>();
        private T config;

        Holder(ConfigSerializer<T> serializer) { this.serializer = serializer; }

        public T getConfig() { return config; }

        public void save() {
            serializer.serialize(config);
            for (ConfigSerializeEvent.Save<T> listener : saveListeners) listener.onSave(this, config);
        }

        public boolean load() {
            T loaded = serializer.deserialize();
            if (loaded == null) {
                config = serializer.createDefault();
                serializer.serialize(config);
                return false;
            }
            config = loaded;
            return true;
        }

        public void registerSaveListener(ConfigSerializeEvent.Save<T> listener) { saveListeners.add(listener); }
    }
}
