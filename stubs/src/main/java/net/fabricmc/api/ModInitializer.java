// Stand-in for the host's Fabric Loader interface (not served here): a mod's main entrypoint.
package net.fabricmc.api;

@FunctionalInterface
public interface ModInitializer {
    void onInitialize();
}
