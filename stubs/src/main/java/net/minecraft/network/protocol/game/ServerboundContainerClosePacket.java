// Stand-in for the host's Minecraft class (not served here): a player closes a container.
package net.minecraft.network.protocol.game;

public record ServerboundContainerClosePacket() {}
