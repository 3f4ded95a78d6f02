// Stand-in for Cloth Config's AutoConfig ConfigData, so TalnoLor runs here; not Cloth Config's code.
package me.shedaniel.autoconfig;

/**
 * Unlike Cloth Config's, this has no validatePostLoad hook.
 */
public interface ConfigData {
}
