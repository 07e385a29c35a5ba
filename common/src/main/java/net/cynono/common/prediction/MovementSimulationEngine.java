/*
 * Predicts where a player can be one tick later and checks a reported move against those
 * predictions. predictFrom builds a set of candidate positions by running simulateMovement for a
 * fixed set of inputs: walk, sprint and sneak, plus plain and sprinting jumps when grounded. When
 * the block half a block above the feet is liquid, it adds only the liquid step instead, while
 * ladder and cobweb candidates are added on top of the normal ones. Ground contact and landing
 * height come from collision boxes read through the WorldReplicator, and the ground test is
 * memoised per replicator tick. validateMovement replays the tick before the last and passes only
 * if the last reported state falls within tolerance of some candidate.
 */
package net.cynono.common.prediction;

import java.util.HashSet;
import java.util.Set;

import net.cynono.common.player.PlayerData;
import net.cynono.common.util.VersionAdapter;

public class MovementSimulationEngine {

    /**
     * Per-tick factors used in simulateMovement. Gravity is subtracted before drag, so a
     * motionless airborne player ends the tick with motY (0 - 0.08) × 0.98 = -0.0784.
     */
    private static final double GRAVITY = 0.08;
    private static final double DRAG_XZ = 0.91;
    private static final double DRAG_Y = 0.98;

    /**
     * Ground friction scales the input step while starting grounded, and again multiplies the
     * stored horizontal motion after ending on ground. Air friction only scales the input step.
     */
    private static final double GROUND_FRICTION = 0.6;
    private static final double AIR_FRICTION = 0.02;

    /**
     * Multipliers on the base speed, stacked as sprint, sneak, then item use. The sneak candidate
     * ends at 0.03 × 0.3 = 0.009 before friction, so 0.0054 on ground.
     */
    private static final double SPRINT_SPEED = 1.3;
    private static final double SNEAK_SPEED = 0.3;
    private static final double USE_ITEM_SPEED = 0.2;

    /**
     * A grounded jump replaces motY with 0.42, which after gravity and drag leaves (0.42 - 0.08) ×
     * 0.98 = 0.3332 for the tick. A sprinting jump also adds 0.2 horizontally along the yaw.
     */
    private static final double JUMP_VELOCITY = 0.42;
    private static final double SPRINT_JUMP_BOOST = 0.2;

    private static final double STEP_HEIGHT = 0.6;

    private static final double PLAYER_WIDTH = 0.6;
    private static final double PLAYER_HEIGHT = 1.8;
    private static final double PLAYER_EYE_HEIGHT = 1.62;

    /**
     * The liquid step scales all three axes by 0.8 and takes 0.02 from motY, with no input and no
     * normal gravity. A ladder sets motY to 0.15, and a cobweb multiplies all motion by 0.05.
     */
    private static final double LIQUID_GRAVITY = 0.02;
    private static final double LIQUID_DRAG = 0.8;
    private static final double LADDER_SPEED = 0.15;
    private static final double WEB_SPEED = 0.05;

    private final VersionAdapter versionAdapter;
    private final WorldReplicator worldReplicator;

    /**
     * Remembers the last intersection result, keyed by tick and the queried box.
     */
    private static final class BlockIntersectionCache {
        /**
         * Starts at -1 so that a first query at tick 0 with an all-zero box cannot match the
         * untouched fields.
         */
        private long lastTick = -1;
        /**
         * Holds a single entry, so every miss on a new box or tick overwrites it.
         */
        private boolean cachedResult;
        private double cachedMinX, cachedMaxX, cachedMinY, cachedMaxY, cachedMinZ, cachedMaxZ;

        /**
         * Only the same box in the same tick gets the stored answer. Two boxes over the same block
         * range can differ, such as one that reaches a slab's top and one just above it.
         */
        boolean get(double minX, double maxX, double minY, double maxY, double minZ, double maxZ,
                    long tick, WorldReplicator wr) {
            // Floor of each minimum and ceiling of each maximum. A box from x 0.7 to 1.3 gives 0
            // and 2, so blocks 0 and 1 are scanned, and -0.3 floors to -1.
            int minBlockX = (int) Math.floor(minX);
            int maxBlockX = (int) Math.ceil(maxX);
            int minBlockY = (int) Math.floor(minY);
            int maxBlockY = (int) Math.ceil(maxY);
            int minBlockZ = (int) Math.floor(minZ);
            int maxBlockZ = (int) Math.ceil(maxZ);

            // Exact double equality, so a box that differs in any bound by any amount is
            // rescanned.
            if (tick == lastTick && minX == cachedMinX && maxX == cachedMaxX
                    && minY == cachedMinY && maxY == cachedMaxY
                    && minZ == cachedMinZ && maxZ == cachedMaxZ) {
                return cachedResult;
            }

            // The upper bounds are exclusive: maxX 1.0 gives maxBlockX 1, so block 1 is not
            // scanned. A box ending exactly on a block face cannot overlap that block under the
            // strict test below.
            for (int x = minBlockX; x < maxBlockX; x++) {
                for (int y = minBlockY; y < maxBlockY; y++) {
                    for (int z = minBlockZ; z < maxBlockZ; z++) {
                        // Collision boxes are relative to their block and are shifted by the block
                        // coordinates before the test.
                        BlockShape shape = wr.getBlockShape(x, y, z);
                        for (AABB blockBox : shape.collisionBoxes()) {
                            if (intersects(
                                    minX, maxX, minY, maxY, minZ, maxZ,
                                    blockBox.minX() + x, blockBox.maxX() + x,
                                    blockBox.minY() + y, blockBox.maxY() + y,
                                    blockBox.minZ() + z, blockBox.maxZ() + z)) {
                                // A hit is stored so that a repeat query in the same tick returns
                                // true without rescanning.
                                lastTick = tick;
                                cachedMinX = minX; cachedMaxX = maxX;
                                cachedMinY = minY; cachedMaxY = maxY;
                                cachedMinZ = minZ; cachedMaxZ = maxZ;
                                cachedResult = true;
                                return true;
                            }
                        }
                    }
                }
            }
            // A miss is cached the same way, so both outcomes are reused until the tick or the box
            // changes.
            lastTick = tick;
            cachedMinX = minX; cachedMaxX = maxX;
            cachedMinY = minY; cachedMaxY = maxY;
            cachedMinZ = minZ; cachedMaxZ = maxZ;
            cachedResult = false;
            return false;
        }

        private static boolean intersects(
                double ax1, double ax2, double ay1, double ay2, double az1, double az2,
                double bx1, double bx2, double by1, double by2, double bz1, double bz2) {
            // Strict comparisons mean boxes that only share a face, such as a bottom at 65.0 and a
            // block top at 65.0, do not intersect.
            return ax1 < bx2 && ax2 > bx1 && ay1 < by2 && ay2 > by1 && az1 < bz2 && az2 > bz1;
        }
    }

    /**
     * One cache per engine, shared by every ground test made through intersectsAnyBlock.
     */
    private final BlockIntersectionCache intersectionCache = new BlockIntersectionCache();

    public MovementSimulationEngine(VersionAdapter versionAdapter, WorldReplicator worldReplicator) {
        this.versionAdapter = versionAdapter;
        this.worldReplicator = worldReplicator;
    }

    /**
     * The replicator created here starts with no chunks, and getBlockShape returns EMPTY for
     * blocks in unloaded chunks.
     */
    public MovementSimulationEngine(VersionAdapter versionAdapter) {
        this(versionAdapter, new WorldReplicator());
    }

    /**
     * Predicts one tick ahead of the last recorded state, using its stored motion rather than a
     * motion derived from positions.
     */
    public Set<PossiblePosition> predictPositions(PlayerData data) {
        return predictFrom(
            data.getLastX(), data.getLastY(), data.getLastZ(),
            data.getLastMotionX(), data.getLastMotionY(), data.getLastMotionZ(),
            data.isLastOnGround(), data.getProtocolVersion(), data.getLastYaw()
        );
    }

    Set<PossiblePosition> predictFrom(double x, double y, double z,
                                      double motX, double motY, double motZ,
                                      boolean onGround, int protocolVersion, float yaw) {
        // Candidates are records, so two simulations that end at exactly the same position, ground
        // state and motion collapse into one entry.
        Set<PossiblePosition> results = new HashSet<>();

        boolean inLiquid = isInWater(x, y, z);
        boolean onLadder = isOnLadder(x, y, z);
        boolean inWeb = isInCobweb(x, y, z);

        // The early return means a liquid tick gets no walk, sprint, sneak or jump candidate.
        if (inLiquid) {
            simulateLiquidMovement(x, y, z, motX, motY, motZ, protocolVersion, results);
            return results;
        }

        // Ladder and web are not exclusive with normal movement: their candidates join the walk,
        // sprint and sneak ones added below.
        if (onLadder) {
            simulateLadderMovement(x, y, z, motX, motY, motZ, protocolVersion, results);
        }
        if (inWeb) {
            simulateWebMovement(x, y, z, motX, motY, motZ, protocolVersion, results);
        }

        // The three cases are walk, sprint and sneak, forward along the yaw. Sneak also uses the
        // lower base speed 0.03.
        simulateMovement(x, y, z, motX, motY, motZ, onGround, 0.10D, 1.0F, false, false, false, false, false, protocolVersion, yaw, results);
        simulateMovement(x, y, z, motX, motY, motZ, onGround, 0.10D, 1.0F, false, true, false, false, false, protocolVersion, yaw, results);
        simulateMovement(x, y, z, motX, motY, motZ, onGround, 0.03D, 0.3F, false, false, true, false, false, protocolVersion, yaw, results);

        // Both jump candidates exist only when the starting state is grounded.
        if (onGround) {
            simulateMovement(x, y, z, motX, motY, motZ, true, 0.10D, 1.0F, true, false, false, false, false, protocolVersion, yaw, results);
            simulateMovement(x, y, z, motX, motY, motZ, true, 0.10D, 1.0F, true, true, false, false, false, protocolVersion, yaw, results);
        }

        return results;
    }

    private void simulateLiquidMovement(double x, double y, double z,
                                        double motX, double motY, double motZ,
                                        int protocolVersion, Set<PossiblePosition> results) {
        double newMotX = motX * LIQUID_DRAG;
        // The 0.02 is taken after the drag, so motY 0 becomes -0.02, and -0.1 stays at -0.1 (-0.08
        // - 0.02).
        double newMotY = motY * LIQUID_DRAG - LIQUID_GRAVITY;
        double newMotZ = motZ * LIQUID_DRAG;

        double newX = x + newMotX;
        double newY = y + newMotY;
        double newZ = z + newMotZ;

        boolean newOnGround = checkGround(newX, newY, newZ);
        results.add(new PossiblePosition(newX, newY, newZ, newOnGround, newMotX, newMotY, newMotZ));
    }

    private void simulateLadderMovement(double x, double y, double z,
                                        double motX, double motY, double motZ,
                                        int protocolVersion, Set<PossiblePosition> results) {
        double newMotX = motX * DRAG_XZ;
        // Vertical motion is set, not accumulated, so a ladder candidate climbs 0.15 whatever motY
        // was, with horizontal drag as in air.
        double newMotY = LADDER_SPEED;
        double newMotZ = motZ * DRAG_XZ;

        double newX = x + newMotX;
        double newY = y + newMotY;
        double newZ = z + newMotZ;

        boolean newOnGround = checkGround(newX, newY, newZ);
        results.add(new PossiblePosition(newX, newY, newZ, newOnGround, newMotX, newMotY, newMotZ));
    }

    private void simulateWebMovement(double x, double y, double z,
                                     double motX, double motY, double motZ,
                                     int protocolVersion, Set<PossiblePosition> results) {
        // All three axes shrink to 5% with no gravity added, so motY 0 stays 0.
        double newMotX = motX * WEB_SPEED;
        double newMotY = motY * WEB_SPEED;
        double newMotZ = motZ * WEB_SPEED;

        double newX = x + newMotX;
        double newY = y + newMotY;
        double newZ = z + newMotZ;

        boolean newOnGround = checkGround(newX, newY, newZ);
        results.add(new PossiblePosition(newX, newY, newZ, newOnGround, newMotX, newMotY, newMotZ));
    }

    private void simulateMovement(double x, double y, double z,
                                  double motX, double motY, double motZ,
                                  boolean onGround, double baseSpeed, float forward,
                                  boolean jump, boolean sprint, boolean sneak, boolean usingItem,
                                  boolean swimming, int protocolVersion, float yaw, Set<PossiblePosition> results) {
        double newMotX = motX;
        double newMotY = motY;
        double newMotZ = motZ;

        double speed = baseSpeed;
        if (sprint) speed *= SPRINT_SPEED;
        if (sneak) speed *= SNEAK_SPEED;
        if (usingItem) speed *= USE_ITEM_SPEED;

        // Strafe is fixed at 0, so each candidate moves straight along the yaw and sideways input
        // is not simulated.
        float strafe = 0;
        // Friction is chosen from the starting ground state, not the one reached this tick.
        double friction = onGround ? GROUND_FRICTION : AIR_FRICTION;
        double movementFactor = speed * friction;

        // Only the direction from atan2 is used, so the size of forward does not scale the step.
        // The input turns with the yaw: at yaw 0, forward 1 and strafe 0, walking on ground adds
        // 0.10 × 0.6 = 0.06 to motZ, and sprinting adds 0.078; at yaw 90 it goes to -X.
        if (forward != 0 || strafe != 0) {
            double rad = Math.atan2(strafe, forward) - Math.toRadians(yaw);
            double dx = Math.sin(rad) * movementFactor;
            double dz = Math.cos(rad) * movementFactor;
            newMotX += dx;
            newMotZ += dz;
        }

        if (jump && onGround) {
            newMotY = JUMP_VELOCITY;
            if (sprint) {
                // The boost points along the yaw, the same way as forward input.
                newMotX -= Math.sin(Math.toRadians(yaw)) * SPRINT_JUMP_BOOST;
                newMotZ += Math.cos(Math.toRadians(yaw)) * SPRINT_JUMP_BOOST;
            }
        }

        newMotY -= GRAVITY;

        newMotX *= DRAG_XZ;
        newMotY *= DRAG_Y;
        newMotZ *= DRAG_XZ;

        // The position advances by the dragged motion before ground friction is applied, so that
        // friction only affects the motion carried into the next tick. For example, a walker at
        // rest on ground at yaw 0 moves 0.06 × 0.91 = 0.0546 in z and keeps motZ 0.0546 × 0.6 =
        // 0.03276.
        double newX = x + newMotX;
        double newY = y + newMotY;
        double newZ = z + newMotZ;

        // Ground is tested at the new position, so a candidate that starts in the air can land
        // this tick.
        boolean newOnGround = checkGround(newX, newY, newZ);
        // On landing while falling, y stops on the top of the block landed on, and vertical
        // motion stops.
        if (newOnGround && newMotY < 0) {
            // landingY starts from newY and only raises it.
            newY = landingY(newX, y, newY, newZ);
            newMotY = 0;
        }
        if (newOnGround) {
            newMotX *= GROUND_FRICTION;
            newMotZ *= GROUND_FRICTION;
        }

        results.add(new PossiblePosition(newX, newY, newZ, newOnGround, newMotX, newMotY, newMotZ));
    }

    /**
     * The highest collision-box top under the player's box, from the start height down to 0.06
     * below the new one; the new height when none lies there.
     */
    private double landingY(double x, double fromY, double toY, double z) {
        // The box sits 0.06 below the new height, the same depth as the probe in checkGround, so
        // blocks that probe hits can be found here.
        AABB box = AABB.playerBox(x, toY - 0.06, z, PLAYER_WIDTH, PLAYER_HEIGHT);
        double top = toY;
        for (int bx = (int) Math.floor(box.minX()); bx < Math.ceil(box.maxX()); bx++) {
            // Rows are scanned from the box bottom up to the block holding fromY, inclusive, and
            // only tops at or below fromY count, so a wall beside the player is not landed on.
            // Example: falling from 65.03 toward 64.95 over a block at y 64 whose collision box
            // spans 0 to 1 gives a top of 65.0, which is not above 65.03, so y becomes 65.0.
            for (int by = (int) Math.floor(box.minY()); by <= (int) Math.floor(fromY); by++) {
                for (int bz = (int) Math.floor(box.minZ()); bz < Math.ceil(box.maxZ()); bz++) {
                    for (AABB b : worldReplicator.getBlockShape(bx, by, bz).collisionBoxes()) {
                        AABB block = b.offset(bx, by, bz);
                        if (block.maxY() <= fromY && block.intersects(box)) {
                            top = Math.max(top, block.maxY());
                        }
                    }
                }
            }
        }
        return top;
    }

    private boolean checkGround(double x, double y, double z) {
        AABB box = AABB.playerBox(x, y, z, PLAYER_WIDTH, PLAYER_HEIGHT);
        // The probe is lowered 0.06 so that standing exactly on a block top still counts as
        // ground, where the strict overlap test alone would see only touching faces. Any block top
        // within 0.06 below also counts.
        AABB below = box.offset(0, -0.06, 0);
        return intersectsAnyBlock(below, worldReplicator.getCurrentTick());
    }

    public boolean isOnGround(double x, double y, double z) {
        return checkGround(x, y, z);
    }

    public boolean isInWater(double x, double y, double z) {
        // Samples only the block holding the point 0.5 above y, so y 63.6 reads block y 64. A null
        // shape counts as not liquid.
        int bx = (int) Math.floor(x);
        int by = (int) Math.floor(y + 0.5);
        int bz = (int) Math.floor(z);
        BlockShape shape = worldReplicator.getBlockShape(bx, by, bz);
        return shape != null && shape.liquid();
    }

    public boolean isOnLadder(double x, double y, double z) {
        // Only the block containing the feet is read, so a climbable block beside the player does
        // not count.
        int bx = (int) Math.floor(x);
        int by = (int) Math.floor(y);
        int bz = (int) Math.floor(z);
        BlockShape shape = worldReplicator.getBlockShape(bx, by, bz);
        return shape != null && shape.climbable();
    }

    public boolean isInCobweb(double x, double y, double z) {
        int bx = (int) Math.floor(x);
        int by = (int) Math.floor(y);
        int bz = (int) Math.floor(z);
        BlockShape shape = worldReplicator.getBlockShape(bx, by, bz);
        return shape != null && shape.cobweb();
    }

    public BlockShape getBlockShapeAt(int x, int y, int z) {
        return worldReplicator.getBlockShape(x, y, z);
    }

    private boolean intersectsAnyBlock(AABB box, long tick) {
        // Each query carries the replicator's current tick, so cached answers expire when
        // WorldReplicator.tick() advances it.
        return intersectionCache.get(
            box.minX(), box.maxX(), box.minY(), box.maxY(), box.minZ(), box.maxZ(),
            tick, worldReplicator
        );
    }

    /**
     * Predicts from the position before the last one using the motion and ground state that led
     * into it, then requires the last reported position, motion and ground state to match one
     * candidate.
     */
    public CheckResult validateMovement(PlayerData data) {
        // Motion here is the difference between the two earlier positions, not stored motion, and
        // the ground state is the earlier one, while the yaw is the latest.
        Set<PossiblePosition> predicted = predictFrom(
            data.getLastLastX(), data.getLastLastY(), data.getLastLastZ(),
            data.getLastLastX() - data.getLastLastLastX(), data.getLastLastY() - data.getLastLastLastY(),
            data.getLastLastZ() - data.getLastLastLastZ(),
            data.isWasOnGround(), data.getProtocolVersion(), data.getLastYaw()
        );

        // The actual state uses stored motion, compared with each candidate's motion in matches.
        PossiblePosition currentPos = new PossiblePosition(
            data.getLastX(), data.getLastY(), data.getLastZ(), data.isLastOnGround(),
            data.getLastMotionX(), data.getLastMotionY(), data.getLastMotionZ()
        );

        boolean found = false;
        for (PossiblePosition pos : predicted) {
            if (matches(currentPos, pos, data.getProtocolVersion())) {
                found = true;
                break;
            }
        }

        if (!found) {
            // fail(0.5) yields flags ceil(0.5 × 10) = 5.
            return CheckResult.fail(0.5, "movement_outside_prediction");
        }

        return CheckResult.passed();
    }

    private boolean matches(PossiblePosition actual, PossiblePosition predicted, int protocolVersion) {
        // Position tolerance is 0.1 at or below VersionAdapter.MC_1_8 and 0.05 above that, while
        // motion tolerance is 0.05 everywhere. Each axis is checked alone, so a y error of 0.07
        // passes only for the older protocols.
        double threshold = protocolVersion <= VersionAdapter.MC_1_8 ? 0.1 : 0.05;
        double velThreshold = 0.05;

        double dx = Math.abs(actual.x() - predicted.x());
        double dy = Math.abs(actual.y() - predicted.y());
        double dz = Math.abs(actual.z() - predicted.z());
        double dmx = Math.abs(actual.motX() - predicted.motX());
        double dmy = Math.abs(actual.motY() - predicted.motY());
        double dmz = Math.abs(actual.motZ() - predicted.motZ());

        return dx <= threshold && dy <= threshold && dz <= threshold
            && dmx <= velThreshold && dmy <= velThreshold && dmz <= velThreshold
            && actual.onGround() == predicted.onGround();
    }

    public record PossiblePosition(
        double x, double y, double z, boolean onGround,
        double motX, double motY, double motZ
    ) {
        /**
         * Zero-motion candidate, equal to a full record only if that record's motion is also zero.
         */
        public PossiblePosition(double x, double y, double z, boolean onGround) {
            this(x, y, z, onGround, 0, 0, 0);
        }
    }

    public record CheckResult(boolean valid, int flags, String reason) {
        public static CheckResult passed() {
            return new CheckResult(true, 0, null);
        }

        public static CheckResult fail(double vl, String reason) {
            // Rounds up: vl 0.5 gives 5, and vl 0.51 gives ceil(5.1) = 6.
            return new CheckResult(false, (int) Math.ceil(vl * 10), reason);
        }

        public boolean flagged() {
            return !valid;
        }
    }
}
