/*
 * Catches players standing on liquid and players moving too fast horizontally in water. The
 * standing test uses the engine's ground and block-shape lookups. The speed test builds a limit
 * from sprinting, sneaking, depth strider level and dolphins grace. It then adds any excess to a
 * per-player buffer, which shrinks on ticks within the limit.
 */
package net.cynono.common.checks.movement;

import net.cynono.common.checks.Check;
import net.cynono.common.config.CynoNoConfig;
import net.cynono.common.player.PlayerData;
import net.cynono.common.prediction.BlockShape;
import net.cynono.common.prediction.MovementSimulationEngine;

public class JesusCheck extends Check {

    private static final double BASE_WATER_SPEED = 0.115;
    private static final double SPRINT_MULTIPLIER = 1.3;
    private static final double SNEAK_MULTIPLIER = 0.5;
    private static final double DEPTH_STRIDER_BOOST_PER_LEVEL = 0.33;
    private static final double DOLPHIN_GRACE_MULTIPLIER = 1.8;

    private final MovementSimulationEngine engine;

    public JesusCheck(CynoNoConfig.CheckEntry config, MovementSimulationEngine engine) {
        super("jesus", CheckType.MOVEMENT, config);
        this.engine = engine;
    }

    @Override
    public CheckResult check(PlayerData data) {
        if (data.isTeleporting() || data.getTicksSinceLastTeleport() < 5) {
            return CheckResult.pass(name);
        }

        if (data.getGameMode() == 1 || data.getGameMode() == 3) {
            return CheckResult.pass(name);
        }

        if (data.isInVehicle()) {
            return CheckResult.pass(name);
        }

        if (data.getVelocityPendingTicks() > 0) {
            return CheckResult.pass(name);
        }

        boolean inWater = engine.isInWater(data.getLastX(), data.getLastY(), data.getLastZ());
        // Either the latest or the previous position being in water is enough for the speed test.
        boolean wasInWater = engine.isInWater(data.getLastLastX(), data.getLastLastY(), data.getLastLastZ());

        // This runs before the water test, so standing on liquid is caught even when neither
        // sampled position counts as in water. The block 0.1 below the feet is the one examined,
        // unless a thin block such as a lily pad carries the feet above it.
        if (data.isLastOnGround() && data.getAirTicks() == 0
                && !engine.isOnGround(data.getLastX(), data.getLastY(), data.getLastZ())) {
            BlockShape shapeBelow = engine.getBlockShapeAt(
                    (int) Math.floor(data.getLastX()),
                    (int) Math.floor(data.getLastY() - 0.1),
                    (int) Math.floor(data.getLastZ())
            );
            // A null shape is not flagged. A liquid shape fails with a fixed level of 5.
            if (shapeBelow != null && shapeBelow.liquid()) {
                return CheckResult.fail(name, 5.0, String.format("standing_on_water y=%.2f", data.getLastY()));
            }
        }

        if (!inWater && !wasInWater) {
            return CheckResult.pass(name);
        }

        double dx = data.getLastX() - data.getLastLastX();
        double dz = data.getLastZ() - data.getLastLastZ();
        double horizontalSpeed = Math.sqrt(dx * dx + dz * dz);

        double maxSpeed = BASE_WATER_SPEED;

        if (data.isSprinting()) {
            // Sprint and sneak both multiply the base, so doing both gives 0.115 * 1.3 * 0.5 =
            // 0.07475.
            maxSpeed *= SPRINT_MULTIPLIER;
        }
        if (data.isSneaking()) {
            maxSpeed *= SNEAK_MULTIPLIER;
        }

        int depthStrider = data.getDepthStriderLevel();
        if (depthStrider > 0) {
            // The strider bonus is added after those multipliers, at 0.033 per level. Sprinting
            // with level 3 gives 0.1495 + 0.099 = 0.2485.
            maxSpeed += DEPTH_STRIDER_BOOST_PER_LEVEL * depthStrider * 0.1;
        }

        if (data.getDolphinsGraceAmplifier() >= 0) {
            // Dolphins grace scales the whole limit, bonus included, so 0.2485 becomes 0.4473.
            maxSpeed *= DOLPHIN_GRACE_MULTIPLIER;
        }

        double threshold = config.getThreshold() > 0 ? config.getThreshold() : 0.02;

        if (horizontalSpeed > maxSpeed + threshold) {
            double excess = horizontalSpeed - maxSpeed;
            // Excess is measured from the limit without the tolerance and scored at 5 per unit. An
            // excess of 0.1 adds 0.5, so several such steps are needed to pass 2.0.
            double buffer = data.addBuffer(name, excess * 5.0);
            if (buffer > 2.0) {
                double vl = Math.min(10.0, buffer);
                // The buffer is cleared after a failure, so the next report needs a fresh run of
                // fast steps.
                data.resetBuffer(name);
                return CheckResult.fail(name, vl, String.format("water_speed=%.4f max=%.4f buf=%.1f",
                        horizontalSpeed, maxSpeed, buffer));
            }
        } else {
            // Steps within the limit keep 80% of the buffer.
            data.multiplyBuffer(name, 0.8);
        }

        return CheckResult.pass(name);
    }
}
