// Stand-in for the host's Minecraft class (not served here): an effect type, named by its registry id.
package net.minecraft.world.effect;

public class MobEffect {}
