package net.cynono.common.prediction;

/**
 * Axis-aligned bounding box, used for player boxes and block collision boxes.
 */
public record AABB(
    double minX, double minY, double minZ,
    double maxX, double maxY, double maxZ
) {
    /**
     * The three minima come first, then the three maxima.
     */
    public static AABB of(double minX, double minY, double minZ,
                          double maxX, double maxY, double maxZ) {
        return new AABB(minX, minY, minZ, maxX, maxY, maxZ);
    }

    /**
     * A player box centred on x/z with the feet at y.
     */
    public static AABB playerBox(double x, double y, double z, double width, double height) {
        double half = width / 2.0;
        return new AABB(x - half, y, z - half, x + half, y + height, z + half);
    }

    public AABB offset(double dx, double dy, double dz) {
        return new AABB(minX + dx, minY + dy, minZ + dz, maxX + dx, maxY + dy, maxZ + dz);
    }

    /**
     * Strict comparisons, so boxes that only touch faces do not intersect.
     */
    public boolean intersects(AABB other) {
        return minX < other.maxX && maxX > other.minX
            && minY < other.maxY && maxY > other.minY
            && minZ < other.maxZ && maxZ > other.minZ;
    }
}
