/*
 * Flags airborne players whose horizontal step between the two latest positions goes past a
 * bunny-hop limit of sprint speed times 1.40. Ticks on the ground and the five ticks after a
 * teleport always pass.
 */
package net.cynono.common.checks.movement;

import net.cynono.common.checks.Check;
import net.cynono.common.config.CynoNoConfig;
import net.cynono.common.player.PlayerData;

public class BHopCheck extends Check {

    private static final double SPRINT_SPEED = 0.286;
    private static final double MAX_BUNNY_HOP_MULTIPLIER = 1.40;
    private static final double AIR_GROUND_THRESHOLD = 0.001;
    private static final int MIN_PATTERN_TICKS = 4;

    public BHopCheck(CynoNoConfig.CheckEntry config) {
        super("bhop", CheckType.MOVEMENT, config);
    }

    @Override
    public CheckResult check(PlayerData data) {
        if (data.isTeleporting() || data.getTicksSinceLastTeleport() < 5) {
            return CheckResult.pass(name);
        }

        double dx = data.getLastX() - data.getLastLastX();
        double dz = data.getLastZ() - data.getLastLastZ();
        double horizontalSpeed = Math.sqrt(dx * dx + dz * dz);

        if (data.isLastOnGround()) {
            return CheckResult.pass(name);
        }

        // 0.286 * 1.40 = 0.4004. With the default tolerance of 0.03, only steps above 0.4304 fail.
        double maxSpeed = SPRINT_SPEED * MAX_BUNNY_HOP_MULTIPLIER;
        double threshold = config.getThreshold() > 0 ? config.getThreshold() : 0.03;

        if (horizontalSpeed > maxSpeed + threshold) {
            // The level is measured from the limit without the tolerance: a step of 0.5 gives (0.5
            // - 0.4004) * 20 = 1.99, capped at 10.
            double vl = Math.min(10.0, (horizontalSpeed - maxSpeed) * 20.0);
            return CheckResult.fail(name, vl, String.format("bhop_speed=%.4f max=%.4f",
                    horizontalSpeed, maxSpeed));
        }

        return CheckResult.pass(name);
    }
}
