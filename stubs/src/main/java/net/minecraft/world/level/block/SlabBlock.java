// Stand-in for the host's Minecraft class (not served here): only the slab's type property.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.SlabType;

public class SlabBlock {
    public static final EnumProperty<SlabType> TYPE = new EnumProperty<>("type", SlabType.class);
}
