// Stand-in for the host's Minecraft class (not served here): an entity with an id, a position and a box.
package net.minecraft.world.entity;

import net.minecraft.world.phys.Vec3;

public class Entity {
    private final int id;
    private double x, y, z;
    private final float width, height;
    public boolean horizontalCollision;
    public double fallDistance;

    public Entity(int id, double x, double y, double z, float width, float height) {
        this.id = id;
        this.width = width;
        this.height = height;
        setPos(x, y, z);
    }

    public int getId() { return id; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public Vec3 position() { return new Vec3(x, y, z); }
    public float getBbWidth() { return width; }
    public float getBbHeight() { return height; }

    /**
     * Stores only the coordinates, unlike the game, whose setPos also moves the entity's bounding
     * box.
     */
    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public float distanceTo(Entity other) {
        double dx = x - other.x, dy = y - other.y, dz = z - other.z;
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }
}
