/*
 * Flags upward motion that keeps beating a gravity prediction while no climbable block, water,
 * vehicle or elytra flight explains it. A counter kept in PlayerData advances on each rise that
 * beats the prediction and is reset on every other path. The check fails once the counter reaches
 * three, and then resets it. The prediction needs the last three Y positions.
 */
package net.cynono.common.checks.movement;

import net.cynono.common.checks.Check;
import net.cynono.common.config.CynoNoConfig;
import net.cynono.common.player.PlayerData;
import net.cynono.common.prediction.BlockShape;
import net.cynono.common.prediction.MovementSimulationEngine;

public class SpiderCheck extends Check {

    private static final double GRAVITY = 0.08;
    private static final double DRAG = 0.98;
    private static final double CLIMB_SPEED_MIN = 0.1;
    private static final int MAX_CLIMB_TICKS = 3;
    private static final double GRAVITY_TOLERANCE = 0.05;

    private final MovementSimulationEngine engine;

    public SpiderCheck(CynoNoConfig.CheckEntry config, MovementSimulationEngine engine) {
        super("spider", CheckType.MOVEMENT, config);
        this.engine = engine;
    }

    @Override
    public CheckResult check(PlayerData data) {
        // Each exemption resets the counter, so only unbroken runs of anomalous ticks add up. Game
        // modes 1 and 3 below are exempt too.
        if (data.isLastOnGround() || data.isTeleporting() || data.getTicksSinceLastTeleport() < 5) {
            data.resetClimbTicks();
            return CheckResult.pass(name);
        }

        if (data.getGameMode() == 1 || data.getGameMode() == 3) {
            data.resetClimbTicks();
            return CheckResult.pass(name);
        }

        if (data.isInVehicle() || data.isElytraFlying()) {
            data.resetClimbTicks();
            return CheckResult.pass(name);
        }

        double dy = data.getLastY() - data.getLastLastY();
        // Only rises above 0.1 per tick are examined.
        if (dy <= CLIMB_SPEED_MIN) {
            data.resetClimbTicks();
            return CheckResult.pass(name);
        }

        boolean inWater = engine.isInWater(data.getLastX(), data.getLastY(), data.getLastZ());
        if (inWater) {
            data.resetClimbTicks();
            return CheckResult.pass(name);
        }

        // Climbable blocks anywhere in the scanned area exempt the move.
        boolean nearClimbable = isNearClimbable(data);
        if (nearClimbable) {
            data.resetClimbTicks();
            return CheckResult.pass(name);
        }

        if (data.getVelocityPendingTicks() > 0) {
            data.resetClimbTicks();
            return CheckResult.pass(name);
        }

        double prevDy = data.getLastLastY() - data.getLastLastLastY();
        // With prevDy 0.42 the expectation is (0.42 − 0.08) × 0.98 = 0.3332, so dy must exceed
        // 0.3832 to count.
        double expectedDy = (prevDy - GRAVITY) * DRAG;

        // The previous move must also have been upward; a rise right after a fall or a level move
        // resets the counter.
        if (dy > expectedDy + GRAVITY_TOLERANCE && prevDy > 0) {
            data.tickClimb();

            // At three ticks vl is 1.5, and the counter is cleared so a new run must build up
            // again.
            if (data.getClimbTicks() >= MAX_CLIMB_TICKS) {
                int climbTicks = data.getClimbTicks();
                double vl = Math.min(10.0, climbTicks * 0.5);
                data.resetClimbTicks();
                return CheckResult.fail(name, vl,
                    String.format("wall_climb ticks=%d dy=%.3f expected=%.3f",
                        climbTicks, dy, expectedDy));
            }

            return CheckResult.pass(name);
        }

        data.resetClimbTicks();
        return CheckResult.pass(name);
    }

    /**
     * Scans a 3 × 3 column of blocks around the player, from the feet block up two levels, 27
     * cells in all. It returns on the first climbable shape.
     */
    private boolean isNearClimbable(PlayerData data) {
        double x = data.getLastX();
        double y = data.getLastY();
        double z = data.getLastZ();

        // Flooring maps negative coordinates correctly: -0.5 becomes block -1, not 0.
        int bx = (int) Math.floor(x);
        int by = (int) Math.floor(y);
        int bz = (int) Math.floor(z);

        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                for (int dy = 0; dy <= 2; dy++) {
                    BlockShape shape = engine.getBlockShapeAt(bx + dx, by + dy, bz + dz);
                    if (shape != null && shape.climbable()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
