// Stand-in for the host's Fabric Loader interface (not served here): what fabric.mod.json says of a mod.
package net.fabricmc.loader.api.metadata;

import net.fabricmc.loader.api.Version;

public interface ModMetadata {
    Version getVersion();
}
