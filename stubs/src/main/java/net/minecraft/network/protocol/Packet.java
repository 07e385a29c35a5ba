// Stand-in for the host's Minecraft interface (not served here): a packet sent to a client.
package net.minecraft.network.protocol;

public interface Packet<T> {}
