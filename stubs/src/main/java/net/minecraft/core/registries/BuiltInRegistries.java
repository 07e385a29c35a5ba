// Stand-in for the host's Minecraft class (not served here): the block and effect registries.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.level.block.Block;

public class BuiltInRegistries {
    public static final Registry<Block> BLOCK = new Registry<>(Block::new);
    public static final Registry<MobEffect> MOB_EFFECT = new Registry<>(id -> new MobEffect());
}
