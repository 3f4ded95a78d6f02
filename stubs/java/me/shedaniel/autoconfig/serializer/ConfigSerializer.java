// Stand-in for Cloth Config's AutoConfig ConfigSerializer, so TalnoLor runs here; not Cloth Config's code.
package me.shedaniel.autoconfig.serializer;

import me.shedaniel.autoconfig.ConfigData;
import me.shedaniel.autoconfig.annotation.Config;

public interface ConfigSerializer<T extends ConfigData> {
    /**
     * Cloth Config's methods throw SerializationException; these declare none.
     */
    void serialize(T config);

    /** The saved config, or null when there is none. */
    T deserialize();

    T createDefault();

    @FunctionalInterface
    interface Factory<T extends ConfigData> {
        ConfigSerializer<T> create(Config definition, Class<T> configClass);
    }
}
