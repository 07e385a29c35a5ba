package net.cynono.common.checks.combat;

import net.cynono.common.checks.Check;
import net.cynono.common.config.CynoNoConfig;
import net.cynono.common.player.PlayerData;

/**
 * Detects Reach hacks by calculating the actual distance between the player
 * and the attacked entity using the shortest distance to the hitbox AABB.
 * Survival max reach is 3.0 blocks, creative is 5.0.
 * Uses a ping-compensated tolerance and, in survival, also flags when
 * over 50% of recent attacks exceed 3.05 blocks.
 */
public class ReachCheck extends Check {

    private static final double SURVIVAL_REACH = 3.0;
    private static final double CREATIVE_REACH = 5.0;
    private static final double EYE_HEIGHT = 1.62;
    private static final long MAX_ATTACK_AGE_MILLIS = 250L;
    private static final double BASE_TOLERANCE = 0.1;
    private static final double PING_TOLERANCE_PER_MS = 0.0008;
    private static final double MAX_PING_TOLERANCE = 0.15;

    public ReachCheck(CynoNoConfig.CheckEntry config) {
        super("reach", CheckType.COMBAT, config);
    }

    @Override
    public CheckResult check(PlayerData data) {
        if (data.getAttackRecords().isEmpty()) {
            return CheckResult.pass(name);
        }

        // Only an attack from the last 250 ms is measured, so a stale record is not judged again
        // on later calls.
        if (System.currentTimeMillis() - data.getLastAttackTime() > MAX_ATTACK_AGE_MILLIS) {
            return CheckResult.pass(name);
        }

        // Game mode 1 is treated as creative; every other mode uses survival reach.
        boolean creative = data.getGameMode() == 1;
        double maxReach = creative ? CREATIVE_REACH : SURVIVAL_REACH;
        // A positive configured threshold replaces the 0.1 base tolerance; zero or less falls back
        // to it.
        double baseTolerance = config.getThreshold() > 0 ? config.getThreshold() : BASE_TOLERANCE;

        // 100 ms of ping adds 0.08; the 0.15 cap is reached from 187.5 ms. Survival at 100 ms thus
        // allows 3.0 + 0.1 + 0.08 = 3.18.
        double pingTolerance = Math.min(MAX_PING_TOLERANCE, data.getPing() * PING_TOLERANCE_PER_MS);
        double threshold = maxReach + baseTolerance + pingTolerance;

        PlayerData.AttackRecord lastAttack = data.getAttackRecords()
                .get(data.getAttackRecords().size() - 1);

        double px = data.getLastX();
        // Distance is measured from eye height above the feet position.
        double py = data.getLastY() + EYE_HEIGHT;
        double pz = data.getLastZ();

        double tx = lastAttack.targetX();
        double ty = lastAttack.targetY();
        double tz = lastAttack.targetZ();

        // Hitbox at least 0.6 wide and 1.8 tall (player AABB)
        double tw = Math.max(0.6, data.getLastTargetWidth());
        double th = Math.max(1.8, data.getLastTargetHeight());

        // Distance to nearest point on target AABB
        double closestX = clamp(px, tx - tw / 2, tx + tw / 2);
        // The target Y is treated as the bottom of its box.
        double closestY = clamp(py, ty, ty + th);
        double closestZ = clamp(pz, tz - tw / 2, tz + tw / 2);

        double dx = px - closestX;
        double dy = py - closestY;
        double dz = pz - closestZ;
        double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);

        // Recorded before the threshold test, so flagged hits also feed the statistical sample.
        data.recordReachDistance(distance);

        if (distance > threshold) {
            double excess = distance - threshold;
            // An excess of 0.25 blocks gives 0.25 * 8 = 2.0.
            double vl = Math.min(10.0, excess * 8.0);
            return CheckResult.fail(name, vl,
                    String.format("distance=%.3f max=%.1f ping=%dms", distance, maxReach, data.getPing()));
        }

        // Statistical reach check: with at least 20 recorded reaches, flag when
        // more than 50% of them exceed SURVIVAL_REACH + 0.05
        if (!creative) {
            int count = data.getRecentReachCount();
            if (count >= 20) {
                int overThree = 0;
                double[] reaches = data.getRecentReachDistances();
                for (int i = 0; i < count; i++) {
                    if (reaches[i] > SURVIVAL_REACH + 0.05) {
                        overThree++;
                    }
                }
                // For example, 11 of 20 over 3.05 gives a ratio of 0.55 and level 4.4.
                double ratio = (double) overThree / count;
                if (ratio > 0.5 && count >= 20) {
                    double vl = Math.min(8.0, ratio * 8.0);
                    return CheckResult.fail(name, vl,
                            String.format("statistical_reach %.0f%% over 3.0 (%d/%d)",
                                    ratio * 100, overThree, count));
                }
            }
        }

        return CheckResult.pass(name);
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
