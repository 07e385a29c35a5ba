// Stand-in for the host's Fabric Loader interface (not served here): the loaded mods.
package net.fabricmc.loader.api;

import java.util.Optional;

import net.fabricmc.loader.impl.FabricLoaderImpl;

public interface FabricLoader {
    static FabricLoader getInstance() {
        return FabricLoaderImpl.INSTANCE;
    }

    Optional<ModContainer> getModContainer(String id);
}
