// Stand-in for the host's Fabric API interface (not served here): sends packets to a player; the mod uses none.
package net.fabricmc.fabric.api.networking.v1;

public interface PacketSender {}
