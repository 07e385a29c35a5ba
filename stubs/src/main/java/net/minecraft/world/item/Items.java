// Stand-in for the host's Minecraft class (not served here): the item the mod names.
package net.minecraft.world.item;

public class Items {
    public static final Item FISHING_ROD = new Item("minecraft:fishing_rod");
}
