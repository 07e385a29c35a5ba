// Stand-in for the host's Minecraft class (not served here): a player attacks an entity.
package net.minecraft.network.protocol.game;

public record ServerboundAttackPacket(int entityId) {}
