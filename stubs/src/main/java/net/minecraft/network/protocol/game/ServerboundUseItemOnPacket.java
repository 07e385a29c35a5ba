// Stand-in for the host's Minecraft class (not served here): a player uses an item on a block.
package net.minecraft.network.protocol.game;

import net.minecraft.world.phys.BlockHitResult;

public record ServerboundUseItemOnPacket(BlockHitResult getHitResult) {}
