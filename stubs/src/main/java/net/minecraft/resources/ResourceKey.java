// Stand-in for the host's Minecraft class (not served here): the key of a dimension.
package net.minecraft.resources;

public record ResourceKey<T>(Identifier location) {}
