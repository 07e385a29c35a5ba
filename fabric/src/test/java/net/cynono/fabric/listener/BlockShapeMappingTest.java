/*
 * Checks WorldListener.shapeOf, which turns a BlockState into a BlockShape preset. The cases cover
 * fluids, cobweb, climbable blocks, slabs, stairs, fences, air, grass and an ordinary solid block.
 * Each state is built by the shape helper from a block registry id and a property map.
 */
package net.cynono.fabric.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

import net.cynono.common.prediction.BlockShape;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockState;

/** Which core preset each kind of block state becomes in the world copy. */
class BlockShapeMappingTest {

    private static BlockShape shape(String id, Map<String, String> properties) {
        return WorldListener.shapeOf(new BlockState(BuiltInRegistries.BLOCK.get(id), properties));
    }

    @Test
    void blockStatesMapOntoTheCorePresets() {
        assertEquals(BlockShape.WATER, shape("minecraft:water", Map.of()));
        assertEquals(BlockShape.LAVA, shape("minecraft:lava", Map.of()));
        assertEquals(BlockShape.BUBBLE_COLUMN, shape("minecraft:bubble_column", Map.of()));
        assertEquals(BlockShape.COBWEB, shape("minecraft:cobweb", Map.of()));
        assertEquals(BlockShape.LADDER, shape("minecraft:ladder", Map.of()));
        assertEquals(BlockShape.VINE, shape("minecraft:vine", Map.of()));
        // With no type property a slab maps as a bottom slab. With type top it gives SLAB_TOP, and
        // a double slab counts as a FULL block.
        assertEquals(BlockShape.SLAB_BOTTOM, shape("minecraft:oak_slab", Map.of()));
        assertEquals(BlockShape.SLAB_TOP, shape("minecraft:oak_slab", Map.of("type", "top")));
        assertEquals(BlockShape.FULL, shape("minecraft:oak_slab", Map.of("type", "double")));
        assertEquals(BlockShape.STAIRS, shape("minecraft:stone_stairs", Map.of()));
        assertEquals(BlockShape.FENCE, shape("minecraft:oak_fence", Map.of()));
        assertEquals(BlockShape.EMPTY, shape("minecraft:air", Map.of()));
        // Short grass gives EMPTY like air, while diamond ore, an ordinary solid block, gives
        // FULL.
        assertEquals(BlockShape.EMPTY, shape("minecraft:short_grass", Map.of()));
        assertEquals(BlockShape.FULL, shape("minecraft:diamond_ore", Map.of()));
    }
}
