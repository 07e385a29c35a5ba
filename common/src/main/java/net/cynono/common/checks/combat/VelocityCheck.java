/*
 * Runs while knockback is pending. It compares the expected horizontal knockback speed with the
 * horizontal distance the player actually moved between their last two positions, and flags when
 * too much of it is missing. If that passes, it also checks whether upward knockback above 0.3 was
 * mostly cancelled during the first three pending ticks.
 */
package net.cynono.common.checks.combat;

import net.cynono.common.checks.Check;
import net.cynono.common.config.CynoNoConfig;
import net.cynono.common.player.PlayerData;

/**
 * Detects Velocity (AntiKnockback) cheats.
 * Compares expected horizontal knockback velocity with actual movement.
 * Also checks for cancelled vertical knockback.
 */
public class VelocityCheck extends Check {

    private static final double MIN_VELOCITY_HORIZONTAL = 0.001;
    private static final double MIN_REDUCTION_RATIO = 0.60;

    public VelocityCheck(CynoNoConfig.CheckEntry config) {
        super("velocity", CheckType.COMBAT, config);
    }

    @Override
    public CheckResult check(PlayerData data) {
        if (data.getVelocityPendingTicks() <= 0) return CheckResult.pass(name);

        double ex = data.getExpectedMotX();
        double ez = data.getExpectedMotZ();
        double expectedHorizontal = Math.sqrt(ex * ex + ez * ez);
        // Near-zero expected knockback is skipped, which also keeps the ratio below from dividing
        // by almost nothing.
        if (expectedHorizontal < MIN_VELOCITY_HORIZONTAL) return CheckResult.pass(name);

        double ax = data.getLastX() - data.getLastLastX();
        double az = data.getLastZ() - data.getLastLastZ();
        double actualHorizontal = Math.sqrt(ax * ax + az * az);

        // For example, an expected 0.4 with an actual 0.1 gives a ratio of 0.25 and a reduction of
        // 0.75. That is above 0.6, and 0.75 × 15 = 11.25 is capped to 10.
        double ratio = actualHorizontal / expectedHorizontal;
        double reduction = 1.0 - ratio;

        // A positive configured threshold replaces the default 60% reduction limit.
        double threshold = config.getThreshold() > 0 ? config.getThreshold() : MIN_REDUCTION_RATIO;
        if (reduction > threshold) {
            double vl = Math.min(10.0, reduction * 15.0);
            return CheckResult.fail(name, vl,
                    String.format("kb_reduction=%.1f%% expected=%.4f actual=%.4f ticks=%d",
                            reduction * 100, expectedHorizontal, actualHorizontal, data.getVelocityPendingTicks()));
        }

        // Vertical knockback cancelled within the first three pending ticks
        double expectedMotY = data.getExpectedMotY();
        if (expectedMotY > 0.3 && data.getVelocityPendingTicks() >= 1 && data.getVelocityPendingTicks() <= 3) {
            double actualDy = data.getLastY() - data.getLastLastY();
            // Flags when the player rose less than 40% of the expected lift. For example, expected
            // 0.42 and actual 0.1 fall below 0.168, giving (0.42 − 0.1) × 12 = 3.84.
            if (actualDy < expectedMotY * 0.4) {
                double vl = Math.min(8.0, (expectedMotY - actualDy) * 12.0);
                return CheckResult.fail(name, vl,
                        String.format("vertical_kb_cancel expectedY=%.3f actualDy=%.3f", expectedMotY, actualDy));
            }
        }

        return CheckResult.pass(name);
    }
}
