// Stand-in for the host's Minecraft class (not served here): a player's move, with position, rotation, both or neither.
package net.minecraft.network.protocol.game;

public class ServerboundMovePlayerPacket {
    private final double x, y, z;
    private final float yRot, xRot;
    private final boolean onGround, hasPos, hasRot;

    /**
     * Minecraft's class is abstract, with these flags fixed by its Pos, Rot, PosRot and StatusOnly
     * subclasses; here one public constructor takes them.
     */
    public ServerboundMovePlayerPacket(double x, double y, double z, float yRot, float xRot,
                                       boolean onGround, boolean hasPos, boolean hasRot) {
        this.x = x; this.y = y; this.z = z;
        this.yRot = yRot; this.xRot = xRot;
        this.onGround = onGround; this.hasPos = hasPos; this.hasRot = hasRot;
    }

    public boolean hasPosition() { return hasPos; }
    public boolean hasRotation() { return hasRot; }
    public boolean isOnGround() { return onGround; }
    public double getX(double fallback) { return hasPos ? x : fallback; }
    public double getY(double fallback) { return hasPos ? y : fallback; }
    public double getZ(double fallback) { return hasPos ? z : fallback; }
    public float getYRot(float fallback) { return hasRot ? yRot : fallback; }
    public float getXRot(float fallback) { return hasRot ? xRot : fallback; }
}
