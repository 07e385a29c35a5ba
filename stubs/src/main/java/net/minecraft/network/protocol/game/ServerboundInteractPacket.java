// Stand-in for the host's Minecraft class (not served here): a player interacts with an entity.
package net.minecraft.network.protocol.game;

public record ServerboundInteractPacket(int entityId) {}
