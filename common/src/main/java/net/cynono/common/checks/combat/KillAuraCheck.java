/*
 * Runs five separate heuristics over a player's attack records and rotation history, and returns
 * the first one that flags, or a pass if none do. Attack records are read with the newest at the
 * end of the list, and rotation samples are [yaw, pitch] float arrays. The silent-rotation and
 * smooth-aim heuristics keep decaying buffers in PlayerData, keyed by the check name plus a
 * suffix, so their results build up over repeated calls rather than in one call.
 */
package net.cynono.common.checks.combat;

import java.util.List;

import net.cynono.common.checks.Check;
import net.cynono.common.config.CynoNoConfig;
import net.cynono.common.player.PlayerData;

/**
 * Detects KillAura — automatic attacking of nearby entities.
 * Uses multiple strategies: target switch patterns, consistent aim
 * across consecutive attacks, and rotation behavior analysis.
 */
public class KillAuraCheck extends Check {

    /**
     * Compared against timestamp differences as 5 × 50 = 250 units, which is five ticks at 50 per
     * tick.
     */
    private static final int MULTI_TARGET_WINDOW_TICKS = 5;
    /**
     * A record whose yaw is more than 30 degrees from the newest attack's yaw counts as aiming at
     * a different target.
     */
    private static final double MAX_HUMAN_ANGLE_DIFF = 30.0;
    /**
     * Six newest consecutive attack pairs in a row, each within 0.5 degree in both yaw and pitch,
     * are needed to flag.
     */
    private static final int CONSISTENT_AIM_THRESHOLD = 6;
    private static final double CONSISTENT_AIM_TOLERANCE = 0.5;
    private static final int GCD_SAMPLE_SIZE = 20;
    /**
     * With 20 samples, at least 18 must sit on the step for the GCD heuristic to flag.
     */
    private static final double GCD_ALIGN_RATIO = 0.9;
    private static final int SILENT_ROTATION_TICKS = 3;
    private static final double SMOOTH_AIM_STDDEV = 2.0;
    private static final int SMOOTH_AIM_SAMPLE = 10;

    public KillAuraCheck(CynoNoConfig.CheckEntry config) {
        super("killaura", CheckType.COMBAT, config);
    }

    @Override
    public CheckResult check(PlayerData data) {
        List<PlayerData.AttackRecord> records = data.getAttackRecords();
        // With fewer than three attack records every heuristic is skipped, including the
        // rotation-based ones.
        if (records.size() < 3) return CheckResult.pass(name);

        // Later heuristics do not run once an earlier one flags, so on that call the silent and
        // smooth buffers are neither raised nor decayed.
        CheckResult multiTarget = checkMultiTarget(data, records);
        if (multiTarget.flagged()) return multiTarget;

        CheckResult angleConsistency = checkAngleConsistency(data, records);
        if (angleConsistency.flagged()) return angleConsistency;

        CheckResult gcdCheck = checkGcdRotation(data);
        if (gcdCheck.flagged()) return gcdCheck;

        CheckResult silentCheck = checkSilentRotation(data);
        if (silentCheck.flagged()) return silentCheck;

        CheckResult smoothCheck = checkSmoothAim(data);
        if (smoothCheck.flagged()) return smoothCheck;

        return CheckResult.pass(name);
    }

    // 1. Multi-target switching: attacking different entities in quick succession
    private CheckResult checkMultiTarget(PlayerData data, List<PlayerData.AttackRecord> records) {
        int recent = 0;
        // The newest record is the reference point, and the loop walks backward from it.
        long firstTime = records.get(records.size() - 1).timestamp();
        float firstYaw = records.get(records.size() - 1).yaw();
        boolean hadDifferentTarget = false;

        for (int i = records.size() - 1; i >= 0; i--) {
            var r = records.get(i);
            long delta = firstTime - r.timestamp();
            // Stops at the first record more than 250 units older than the newest, so only the
            // latest burst is counted.
            if (delta > MULTI_TARGET_WINDOW_TICKS * 50L) break;
            recent++;
            float yawDiff = angleDistance(r.yaw(), firstYaw);
            if (yawDiff > MAX_HUMAN_ANGLE_DIFF && yawDiff < 330f) {
                hadDifferentTarget = true;
            }
        }

        if (hadDifferentTarget && recent >= 3) {
            // Four records in the window give 4 × 0.5 = 2.0, and the cap of 10 is reached at 20
            // records.
            return CheckResult.fail(name, Math.min(10.0, recent * 0.5),
                    String.format("multi_target_window ticks=%d", recent));
        }
        return CheckResult.pass(name);
    }

    // 2. Consistent aim: consecutive attacks with nearly identical angles
    private CheckResult checkAngleConsistency(PlayerData data, List<PlayerData.AttackRecord> records) {
        int consistentCount = 0;

        // Counts the unbroken streak of near-identical pairs that ends at the newest attack. The
        // first pair that differs ends the loop.
        for (int i = records.size() - 1; i >= 1; i--) {
            var r1 = records.get(i);
            var r2 = records.get(i - 1);
            float yawDiff = angleDistance(r1.yaw(), r2.yaw());
            // Pitch is compared as a plain difference, without the wrap-around that yaw gets.
            float pitchDiff = Math.abs(r1.pitch() - r2.pitch());

            if (yawDiff < CONSISTENT_AIM_TOLERANCE && pitchDiff < CONSISTENT_AIM_TOLERANCE) {
                consistentCount++;
            } else {
                break;
            }
        }

        if (consistentCount >= CONSISTENT_AIM_THRESHOLD) {
            // The minimum streak of 6 gives 6 × 0.3 = 1.8.
            return CheckResult.fail(name, Math.min(10.0, consistentCount * 0.3),
                    String.format("consistent_aim count=%d", consistentCount));
        }
        return CheckResult.pass(name);
    }

    // 3. GCD-quantized rotations: recent rotations aligned to a common step
    private CheckResult checkGcdRotation(PlayerData data) {
        List<float[]> rotations = data.getRotationHistory();
        if (rotations.size() < GCD_SAMPLE_SIZE) return CheckResult.pass(name);

        double gcd = computeRotationGcd(rotations);
        // A candidate of 0 means no delta fell inside the accepted range. A step of 0.002 or less
        // is rounding noise, not a sensitivity step: every angle lies within the 0.001 alignment
        // tolerance of one of its multiples.
        if (gcd <= 0.002 || gcd > 1.0) return CheckResult.pass(name);

        int aligned = 0;
        int total = 0;
        // Alignment is tested on the absolute yaw and pitch of the last 20 samples, not on their
        // deltas.
        int start = rotations.size() - GCD_SAMPLE_SIZE;
        for (int i = start; i < rotations.size(); i++) {
            float[] rot = rotations.get(i);
            double yaw = rot[0];
            double pitch = rot[1];

            if (isGcdAligned(yaw, gcd) && isGcdAligned(pitch, gcd)) {
                aligned++;
            }
            total++;
        }

        if (total > 0) {
            double ratio = (double) aligned / total;
            if (ratio >= GCD_ALIGN_RATIO) {
                // Because the ratio is at least 0.9 here, the value falls between 7.2 and 8.
                return CheckResult.fail(name, Math.min(8.0, ratio * 8.0),
                        String.format("gcd_rotation ratio=%.2f gcd=%.6f", ratio, gcd));
            }
        }

        return CheckResult.pass(name);
    }

    /**
     * Folds the larger of the yaw and pitch change between consecutive samples in the last 20 (19
     * pairs) into one floating-point GCD. Changes outside 0.0001 to 1.0 are skipped, and 0 is
     * returned if none qualify. For example, deltas of 0.5 and 0.375 give 0.125.
     */
    private double computeRotationGcd(List<float[]> rotations) {
        int count = Math.min(rotations.size(), GCD_SAMPLE_SIZE);
        int start = rotations.size() - count;
        double candidate = 0;
        boolean first = true;

        for (int i = start; i < rotations.size() - 1; i++) {
            float[] r1 = rotations.get(i);
            float[] r2 = rotations.get(i + 1);
            // Yaw change is taken raw here, without angleDistance, so a turn across the wrap point
            // shows up as a large delta and is skipped by the range test.
            double dyaw = Math.abs(r1[0] - r2[0]);
            double dpitch = Math.abs(r1[1] - r2[1]);
            double delta = Math.max(dyaw, dpitch);

            if (delta > 0.0001 && delta < 1.0) {
                if (first) {
                    candidate = delta;
                    first = false;
                } else {
                    candidate = gcd(candidate, delta);
                }
            }
        }

        return candidate;
    }

    /**
     * Euclid's algorithm on doubles, stopping once the remainder is 1e-9 or less. For 0.5 and
     * 0.375: 0.5 % 0.375 = 0.125, then 0.375 % 0.125 = 0, so the result is 0.125.
     */
    private double gcd(double a, double b) {
        double eps = 1e-9;
        while (b > eps) {
            double t = b;
            b = a % b;
            a = t;
        }
        return a;
    }

    private boolean isGcdAligned(double value, double gcd) {
        if (gcd <= 0) return false;
        // The double modulo maps negative values into [0, gcd). For example, -0.3 with a step of
        // 0.125 gives -0.05, then 0.075.
        double remainder = ((value % gcd) + gcd) % gcd;
        // The value counts as aligned when it lies within 0.001 of either the lower or the upper
        // neighbouring multiple.
        return remainder < 0.001 || (gcd - remainder) < 0.001;
    }

    // 4. Silent rotation: more than one position packet per tick
    private CheckResult checkSilentRotation(PlayerData data) {
        // Each tick with more than one position packet adds 1 to the buffer, so three such ticks
        // flag with 3 × 2 = 6. The buffer is then cleared.
        if (data.getPositionPacketsThisTick() > 1) {
            double buf = data.addBuffer(name + "_silent", 1.0);
            if (buf >= SILENT_ROTATION_TICKS) {
                data.resetBuffer(name + "_silent");
                return CheckResult.fail(name, Math.min(6.0, buf * 2.0),
                        String.format("silent_rotation packets=%d buf=%.1f", data.getPositionPacketsThisTick(), buf));
            }
        } else {
            // Quiet ticks only shrink the buffer, for example from 2 to 1.8, so a short gap slows
            // the count without clearing it.
            data.multiplyBuffer(name + "_silent", 0.9);
        }
        return CheckResult.pass(name);
    }

    // 5. Impossibly smooth aim: mechanical smooth rotations during combat
    private CheckResult checkSmoothAim(PlayerData data) {
        List<float[]> rotations = data.getRotationHistory();
        if (rotations.size() < SMOOTH_AIM_SAMPLE) return CheckResult.pass(name);

        double[] angularVelocities = new double[SMOOTH_AIM_SAMPLE];
        int start = rotations.size() - SMOOTH_AIM_SAMPLE;
        int count = 0;
        // Records only the yaw change between consecutive samples, giving 9 values from the last
        // 10 samples.
        for (int i = start; i < rotations.size() - 1; i++) {
            float[] r1 = rotations.get(i);
            float[] r2 = rotations.get(i + 1);
            double dyaw = angleDistance(r1[0], r2[0]);
            angularVelocities[count++] = dyaw;
        }

        if (count < 9) return CheckResult.pass(name);

        double mean = 0;
        for (int i = 0; i < count; i++) mean += angularVelocities[i];
        mean /= count;

        // A mean below 1 degree per sample is treated as no real turning and leaves the buffer
        // alone.
        if (mean < 1.0) return CheckResult.pass(name);

        double sqDiffSum = 0;
        for (int i = 0; i < count; i++) {
            double diff = angularVelocities[i] - mean;
            sqDiffSum += diff * diff;
        }
        // Population standard deviation, dividing by the count rather than count − 1.
        double stddev = Math.sqrt(sqDiffSum / count);

        // For example, steady turns of about 5 degrees give a mean of 5 and a deviation near 0, so
        // the buffer grows. Three such calls flag with 3 × 1.5 = 4.5.
        if (stddev < SMOOTH_AIM_STDDEV && mean > 2.0) {
            double buf = data.addBuffer(name + "_smooth", 1.0);
            if (buf >= 3.0) {
                data.resetBuffer(name + "_smooth");
                return CheckResult.fail(name, Math.min(6.0, buf * 1.5),
                        String.format("smooth_aim stddev=%.2f mean=%.2f", stddev, mean));
            }
        } else {
            data.multiplyBuffer(name + "_smooth", 0.85);
        }

        return CheckResult.pass(name);
    }

    /**
     * Returns the shortest angle between two yaws, from 0 to 180. For 350 and 10, the raw
     * difference is 340, which becomes 20.
     */
    private float angleDistance(float a, float b) {
        float diff = Math.abs(a - b) % 360f;
        return diff > 180f ? 360f - diff : diff;
    }
}
