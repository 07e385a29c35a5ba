// Stand-in for the host's Fabric Loader interface (not served here): a mod's version.
package net.fabricmc.loader.api;

public interface Version {
    String getFriendlyString();
}
