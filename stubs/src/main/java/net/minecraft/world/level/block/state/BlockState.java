// Stand-in for the host's Minecraft class (not served here): a block with its property values.
package net.minecraft.world.level.block.state;

import java.util.Map;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public class BlockState {
    private final Block block;
    private final Map<String, String> properties;

    public BlockState(Block block, Map<String, String> properties) {
        this.block = block;
        this.properties = properties;
    }

    public Block getBlock() { return block; }

    public boolean blocksMotion() { return block.hasCollision(); }

    /** A property the state was not given reads as null. */
    public <T extends Enum<T>> T getValue(EnumProperty<T> property) {
        String value = properties.get(property.getName());
        return value == null ? null : Enum.valueOf(property.getValueClass(), value.toUpperCase());
    }
}
