// Stand-in for the host's Minecraft class (not served here): a boat a player can ride.
package net.minecraft.world.entity.vehicle;

import net.minecraft.world.entity.Entity;

public class Boat extends Entity {
    public Boat(int id, double x, double y, double z) {
        super(id, x, y, z, 1.375f, 0.5625f);
    }
}
