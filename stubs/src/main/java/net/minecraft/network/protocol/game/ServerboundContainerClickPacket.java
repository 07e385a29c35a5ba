// Stand-in for the host's Minecraft class (not served here): a click in an open container.
package net.minecraft.network.protocol.game;

public record ServerboundContainerClickPacket() {}
