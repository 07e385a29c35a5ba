// Stand-in for the host's Minecraft class (not served here): an item type.
package net.minecraft.world.item;

public record Item(String id) {}
