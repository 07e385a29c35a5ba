// Stand-in for the host's Minecraft class (not served here): literal chat text.
package net.minecraft.network.chat;

public record MutableComponent(String getString) implements Component {}
