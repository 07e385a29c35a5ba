// Stand-in for the host's Minecraft class (not served here): a player uses the held item.
package net.minecraft.network.protocol.game;

public record ServerboundUseItemPacket() {}
