// Stand-in for the host's Minecraft class (not served here): the block a use-item-on packet aims at.
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;

public record BlockHitResult(BlockPos getBlockPos) {}
