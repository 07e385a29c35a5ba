// Stand-in for the host's Minecraft class (not served here): a player swings an arm.
package net.minecraft.network.protocol.game;

public record ServerboundSwingPacket() {}
