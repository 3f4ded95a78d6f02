// Stand-in for Fabric Loader's ClientModInitializer, so TalnoLor runs here; not Fabric Loader's code.
package net.fabricmc.api;

@FunctionalInterface
public interface ClientModInitializer {
    void onInitializeClient();
}
