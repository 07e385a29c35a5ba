// Stand-in for the host's Minecraft class (not served here): a held item.
package net.minecraft.world.item;

public record ItemStack(Item item) {
    public boolean is(Item other) { return item.equals(other); }
}
