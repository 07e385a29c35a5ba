/*
 * Checks gliding players for horizontal steps that are too fast and for glides that do not
 * descend. Positions come from the three latest samples in PlayerData. The shared simulation
 * engine decides whether the latest position is in water, and a position in water passes. An
 * active firework boost raises the speed cap and lifts the descent rule, and so does a pitch-up
 * climb.
 */
package net.cynono.common.checks.movement;

import net.cynono.common.checks.Check;
import net.cynono.common.config.CynoNoConfig;
import net.cynono.common.player.PlayerData;
import net.cynono.common.prediction.MovementSimulationEngine;

public class ElytraFlyCheck extends Check {

    private static final double MAX_HORIZONTAL_SPEED = 2.0;
    private static final double MIN_GLIDE_PITCH = -10.0;
    private static final double MAX_GLIDE_PITCH = 90.0;
    private static final double VERTICAL_DESCENT_MIN = -0.01;
    private static final double FIREWORK_BOOST_DURATION_TICKS = 40.0;
    private static final double MAX_FIREWORK_HORIZONTAL_SPEED = 3.0;

    /**
     * Used here only for the water lookup at the latest position.
     */
    private final MovementSimulationEngine engine;

    public ElytraFlyCheck(CynoNoConfig.CheckEntry config, MovementSimulationEngine engine) {
        super("elytrafly", CheckType.MOVEMENT, config);
        this.engine = engine;
    }

    @Override
    public CheckResult check(PlayerData data) {
        if (!data.isElytraFlying()) {
            return CheckResult.pass(name);
        }

        if (data.isTeleporting() || data.getTicksSinceLastTeleport() < 5) {
            return CheckResult.pass(name);
        }

        boolean inWater = engine.isInWater(data.getLastX(), data.getLastY(), data.getLastZ());
        if (inWater) {
            return CheckResult.pass(name);
        }

        double dx = data.getLastX() - data.getLastLastX();
        double dz = data.getLastZ() - data.getLastLastZ();
        double horizontalSpeed = Math.sqrt(dx * dx + dz * dz);
        double dy = data.getLastY() - data.getLastLastY();

        boolean hasFireworkBoost = data.getElytraFireworkTicks() > 0;
        // A firework tick count above zero raises the cap from 2.0 to 3.0 per step.
        double maxHorizontal = hasFireworkBoost ? MAX_FIREWORK_HORIZONTAL_SPEED : MAX_HORIZONTAL_SPEED;

        double threshold = config.getThreshold() > 0 ? config.getThreshold() : 0.1;

        if (horizontalSpeed > maxHorizontal + threshold) {
            // The level is measured from the cap without the tolerance: 2.5 without a boost gives
            // (2.5 - 2.0) * 5 = 2.5.
            double vl = Math.min(10.0, (horizontalSpeed - maxHorizontal) * 5.0);
            return CheckResult.fail(name, vl, String.format("elytra_hspeed=%.3f max=%.3f",
                    horizontalSpeed, maxHorizontal));
        }

        // Pitching up above the glide range trades horizontal speed for height, so a glide that
        // looks up and loses speed may climb.
        double prevDx = data.getLastLastX() - data.getLastLastLastX();
        double prevDz = data.getLastLastZ() - data.getLastLastLastZ();
        // A climb needs a pitch below -10 and a horizontal step shorter than the step before it.
        boolean climbing = data.getLastPitch() < MIN_GLIDE_PITCH
                && horizontalSpeed < Math.sqrt(prevDx * prevDx + prevDz * prevDz);

        // Without a boost or a climb, an airborne glide must lose more than 0.01 per tick. dy = 0
        // gives (0 + 0.01) * 20 = 0.2.
        if (!hasFireworkBoost && !climbing && dy >= VERTICAL_DESCENT_MIN && !data.isLastOnGround()) {
            double vl = Math.min(10.0, (dy - VERTICAL_DESCENT_MIN) * 20.0);
            return CheckResult.fail(name, vl, String.format("elytra_no_descent dy=%.4f", dy));
        }

        return CheckResult.pass(name);
    }
}
