// Stand-in for the host's Minecraft interface (not served here): registry access for commands; the mod uses none.
package net.minecraft.commands;

public interface CommandBuildContext {}
