// Stand-in for the host's Minecraft class (not served here): a block position.
package net.minecraft.core;

public record BlockPos(int getX, int getY, int getZ) {}
