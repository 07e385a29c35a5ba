// Stand-in for the host's Minecraft class (not served here): digging and releasing an item.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;

public record ServerboundPlayerActionPacket(Action getAction, BlockPos getPos) {
    public enum Action { START_DESTROY_BLOCK, ABORT_DESTROY_BLOCK, STOP_DESTROY_BLOCK, RELEASE_USE_ITEM }
}
