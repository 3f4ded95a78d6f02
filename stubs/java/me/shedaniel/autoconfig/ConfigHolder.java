// Stand-in for Cloth Config's AutoConfig ConfigHolder, so TalnoLor runs here; not Cloth Config's code.
package me.shedaniel.autoconfig;

import me.shedaniel.autoconfig.event.ConfigSerializeEvent;

public interface ConfigHolder<T extends ConfigData> {
    T getConfig();

    /** Writes the config, then calls the save listeners, as the config screen's Save button does. */
    void save();

    boolean load();

    void registerSaveListener(ConfigSerializeEvent.Save<T> listener);
}
