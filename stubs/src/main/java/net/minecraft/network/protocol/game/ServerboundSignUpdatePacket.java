// Stand-in for the host's Minecraft class (not served here): new sign text.
package net.minecraft.network.protocol.game;

public record ServerboundSignUpdatePacket(String[] getLines) {}
