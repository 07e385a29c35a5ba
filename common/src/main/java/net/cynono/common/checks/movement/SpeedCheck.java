package net.cynono.common.checks.movement;

import net.cynono.common.checks.Check;
import net.cynono.common.config.CynoNoConfig;
import net.cynono.common.player.PlayerData;
import net.cynono.common.prediction.MovementSimulationEngine;

/**
 * Compares the horizontal distance between the last two positions with a cap built from movement
 * state and effects, plus the configured tolerance.
 */
public class SpeedCheck extends Check {

    /**
     * Distance per tick when walking on flat ground: movement speed 0.1 times the 0.98 input, kept
     * up under ground drag 0.546, gives 0.098 / 0.454, about 0.216.
     */
    private static final double BASE_WALK_SPEED = 0.216;
    private static final double SPRINT_MULTIPLIER = 1.3;
    private static final double SNEAK_MULTIPLIER = 0.3;
    private static final double USE_ITEM_MULTIPLIER = 0.2;
    private static final double WATER_MULTIPLIER = 0.8;
    private static final double FLYING_SPEED = 0.05;
    private static final double SPEED_POTION_BOOST = 0.06;
    private static final double SPEED_POTION_SPRINT_BOOST = 0.09;
    private static final double SLOWNESS_MULTIPLIER = 0.15;

    private final MovementSimulationEngine engine;

    public SpeedCheck(CynoNoConfig.CheckEntry config, MovementSimulationEngine engine) {
        super("speed", CheckType.MOVEMENT, config);
        this.engine = engine;
    }

    @Override
    public CheckResult check(PlayerData data) {
        if (data.isTeleporting() || data.getTicksSinceLastTeleport() < 5) {
            return CheckResult.pass(name);
        }

        if (data.getVelocityPendingTicks() > 0) {
            return CheckResult.pass(name);
        }

        // Creative and spectator flight is not walking.
        if (data.isFlying()) {
            return CheckResult.pass(name);
        }

        double dx = data.getLastX() - data.getLastLastX();
        double dz = data.getLastZ() - data.getLastLastZ();
        double horizontalSpeed = Math.sqrt(dx * dx + dz * dz);

        double maxSpeed = computeMaxSpeed(data);

        double tolerance = config.getThreshold();
        // A threshold of zero or less falls back to 0.05.
        if (tolerance <= 0) tolerance = 0.05;

        if (horizontalSpeed > maxSpeed + tolerance) {
            // Speed 0.28 against a cap of 0.216 gives (0.064 × 100) = 6.4. The cap of 10 is hit
            // at 0.1 over.
            double vl = Math.min(10.0, (horizontalSpeed - maxSpeed) * 100);
            return CheckResult.fail(name, vl,
                String.format("%.4f > %.4f", horizontalSpeed, maxSpeed));
        }

        return CheckResult.pass(name);
    }

    private double computeMaxSpeed(PlayerData data) {
        boolean inWater = engine.isInWater(data.getLastX(), data.getLastY(), data.getLastZ());

        // In water, sprinting, sneaking and other effects are ignored. Dolphin's grace doubles
        // 0.1728 to 0.3456.
        if (inWater) {
            double base = BASE_WALK_SPEED * WATER_MULTIPLIER;
            if (data.getDolphinsGraceAmplifier() >= 0) {
                base *= 2.0;
            }
            return base;
        }

        double speed = BASE_WALK_SPEED;

        // Multipliers stack. Sprinting while sneaking gives 0.216 × 1.3 × 0.3 ≈ 0.084.
        if (data.isSprinting()) speed *= SPRINT_MULTIPLIER;
        if (data.isSneaking()) speed *= SNEAK_MULTIPLIER;
        if (data.isUsingItem()) speed *= USE_ITEM_MULTIPLIER;

        int speedAmp = data.getSpeedAmplifier();
        // An amplifier below zero means no effect. The boost is added after the multipliers, so
        // sneaking does not scale it. Speed II while sprinting gives 0.2808 + 0.09 × 2 = 0.4608.
        if (speedAmp >= 0) {
            if (data.isSprinting()) {
                speed += SPEED_POTION_SPRINT_BOOST * (speedAmp + 1);
            } else {
                speed += SPEED_POTION_BOOST * (speedAmp + 1);
            }
        }

        int slownessAmp = data.getSlownessAmplifier();
        if (slownessAmp >= 0) {
            // Amplifier 0 scales by 0.85 and amplifier 4 by 0.25. From amplifier 5 up the cap is
            // 0.
            speed *= (1.0 - SLOWNESS_MULTIPLIER * (slownessAmp + 1));
            if (slownessAmp >= 5) return 0.0;
        }

        int jumpAmp = data.getJumpAmplifier();
        if (jumpAmp >= 0) {
            // Jump boost adds 0.01 per level.
            speed += 0.01 * (jumpAmp + 1);
        }

        return speed;
    }
}
