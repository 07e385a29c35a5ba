// Stand-in for the host's Minecraft class (not served here): an edit of a command block.
package net.minecraft.network.protocol.game;

public record ServerboundSetCommandBlockPacket() {}
