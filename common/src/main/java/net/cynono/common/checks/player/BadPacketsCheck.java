/*
 * Flags a player's latest packet state when its pitch is NaN or outside ±90, its yaw is NaN or
 * infinite, or it claims on-ground while the movement engine finds no ground at either probe
 * height below the feet. Each failure returns at once with its own weight, so later tests are
 * skipped.
 */
package net.cynono.common.checks.player;

import net.cynono.common.checks.Check;
import net.cynono.common.config.CynoNoConfig;
import net.cynono.common.player.PlayerData;
import net.cynono.common.prediction.MovementSimulationEngine;

public class BadPacketsCheck extends Check {
    private static final double GROUND_CHECK_DISTANCE = 1.0;
    private final MovementSimulationEngine engine;

    public BadPacketsCheck(CynoNoConfig.CheckEntry config, MovementSimulationEngine engine) {
        super("badpackets", CheckType.PLAYER, config);
        this.engine = engine;
    }

    @Override
    public CheckResult check(PlayerData data) {
        float pitch = data.getLastPitch();
        // Pitch must stay within -90 to 90 degrees.
        if (Float.isNaN(pitch) || pitch > 90.0f || pitch < -90.0f) return CheckResult.fail(name, 5.0, String.format("invalid_pitch %.1f", pitch));
        float yaw = data.getLastYaw();
        // Infinite pitch is already failed by the range test above, but yaw has no range limit
        // here, so only NaN and infinity fail.
        if (Float.isNaN(yaw) || Float.isInfinite(yaw)) return CheckResult.fail(name, 10.0, "invalid_yaw");

        // A claimed on-ground state must have a block just below the feet.
        if (data.isLastOnGround()) {
            // Starting 0.01 below the reported y probes just beneath the feet rather than exactly
            // at them.
            double feetY = data.getLastY() - 0.01;
            boolean groundReal = false;
            // This probes two heights, feetY and feetY - 0.5; feetY - 1.0 is excluded. Example: y
            // 64.0 probes 63.99 and 63.49.
            for (double checkY = feetY; checkY > feetY - GROUND_CHECK_DISTANCE; checkY -= 0.5) {
                if (engine.isOnGround(data.getLastX(), checkY, data.getLastZ())) {
                    groundReal = true;
                    break;
                }
            }
            // Weight 3 is the lowest of the three failures.
            if (!groundReal) return CheckResult.fail(name, 3.0, "false_on_ground_no_block");
        }

        return CheckResult.pass(name);
    }
}
