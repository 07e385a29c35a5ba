/*
 * Estimates clicks per second from a player's attack timestamps and tests the timing for
 * machine-like regularity, too high a rate, and clicking while standing still. check counts
 * records inside the last second, then builds intervals from the last 30 records, whatever their
 * age, and computes their population standard deviation and skewness. The tests run in a fixed
 * order and the first failure is returned, so the variance tests come before the rate caps.
 */
package net.cynono.common.checks.combat;

import java.util.List;

import net.cynono.common.checks.Check;
import net.cynono.common.config.CynoNoConfig;
import net.cynono.common.player.PlayerData;

public class AutoClickerCheck extends Check {

    private static final int MIN_SAMPLE = 5;
    private static final int MIN_SAMPLE_VARIANCE = 10;
    private static final double MAX_HUMAN_CPS = 14.0;
    private static final double HARD_CPS_CAP = 20.0;
    private static final double ROBOTIC_STDDEV_MS = 10.0;
    private static final long STALE_RECORD_MS = 2000;

    public AutoClickerCheck(CynoNoConfig.CheckEntry config) {
        super("autoclicker", CheckType.COMBAT, config);
    }

    @Override
    public CheckResult check(PlayerData data) {
        List<PlayerData.AttackRecord> records = data.getAttackRecords();
        if (records.size() < MIN_SAMPLE) return CheckResult.pass(name);

        long now = System.currentTimeMillis();
        long windowStart = now - 1000;

        int recentCount = 0;
        int i = records.size() - 1;
        long earliest = now;
        long latest = 0;
        // The walk stops at the first record older than one second, so it relies on records being
        // stored oldest first.
        while (i >= 0) {
            PlayerData.AttackRecord r = records.get(i);
            if (r.timestamp() < windowStart) break;
            recentCount++;
            if (r.timestamp() < earliest) earliest = r.timestamp();
            if (r.timestamp() > latest) latest = r.timestamp();
            i--;
        }

        if (recentCount < MIN_SAMPLE) return CheckResult.pass(name);

        // The span runs from the first to the last click in the window, not the whole second, and
        // holds one interval fewer than the clicks. For example, 5 clicks spread over 0.4 s give
        // 10 cps.
        double timeSpan = (latest - earliest) / 1000.0;
        // A zero span means every recent click shares one millisecond, and the rate would be
        // infinite.
        if (timeSpan <= 0) return CheckResult.pass(name);

        double cps = (recentCount - 1) / timeSpan;
        // A non-positive configured threshold falls back to 14 cps.
        double configuredThreshold = config.getThreshold() > 0 ? config.getThreshold() : MAX_HUMAN_CPS;

        // Build inter-click intervals
        int sampleSize = Math.min(records.size(), 30);
        int startIdx = records.size() - sampleSize;
        long[] intervals = new long[sampleSize - 1];
        int validIntervals = 0;
        for (i = records.size() - 1; i > startIdx; i--) {
            long interval = records.get(i).timestamp() - records.get(i - 1).timestamp();
            // Zero or negative intervals and gaps of 2000 ms or more are dropped; at most 29
            // remain from 30 records.
            if (interval > 0 && interval < STALE_RECORD_MS) {
                intervals[validIntervals++] = interval;
            }
        }

        // Compute statistics
        double stddev = validIntervals >= 2 ? computeStddev(intervals, validIntervals) : Double.MAX_VALUE;
        // With fewer than 3 intervals, skewness defaults to 1.0, outside the 0.3 band the
        // symmetric test needs.
        double skewness = validIntervals >= 3 ? computeSkewness(intervals, validIntervals, stddev) : 1.0;

        // Robotic variance check - too low stddev with enough sample
        if (validIntervals >= MIN_SAMPLE_VARIANCE && stddev < ROBOTIC_STDDEV_MS && cps > 6.0) {
            // Example: stddev 4 ms gives (10 - 4) * 0.8 + 2 = 6.8.
            double vl = Math.min(10, (ROBOTIC_STDDEV_MS - stddev) * 0.8 + 2.0);
            return CheckResult.fail(name, vl,
                    String.format("low_variance stddev=%.1fms cps=%.1f", stddev, cps));
        }

        // Near-symmetric interval distribution, flagged only with high CPS and low stddev
        if (validIntervals >= MIN_SAMPLE_VARIANCE && Math.abs(skewness) < 0.3
                && cps > 8.0 && stddev < 25.0) {
            // Example: skewness 0.1 and stddev 15 ms give 0.2 * 10 + 10 * 0.1 = 3.0, capped at 6.
            double vl = Math.min(6, (0.3 - Math.abs(skewness)) * 10 + (25.0 - stddev) * 0.1);
            return CheckResult.fail(name, vl,
                    String.format("symmetric_dist skewness=%.2f stddev=%.1fms cps=%.1f", skewness, stddev, cps));
        }

        // Hard caps
        if (cps > HARD_CPS_CAP) {
            // Example: 25 cps gives (25 - 20) * 1.2 = 6.
            double vl = Math.min(10, (cps - HARD_CPS_CAP) * 1.2);
            return CheckResult.fail(name, vl,
                    String.format("cps=%.1f hard_cap=%.1f", cps, HARD_CPS_CAP));
        }

        // A configured threshold above 20 is never reached here, since the hard cap fires first.
        // With the default 14, 16 cps gives vl 2.
        if (cps > configuredThreshold) {
            double vl = Math.min(8, cps - configuredThreshold);
            return CheckResult.fail(name, vl,
                    String.format("cps=%.1f max=%.1f", cps, configuredThreshold));
        }

        // Clicking without movement
        int totalClicks = data.getTotalClicksWithMovement();
        int zeroMovementClicks = data.getZeroMovementClicks();
        // Judged only after more than 20 counted clicks; ratio 0.9 gives (0.9 - 0.8) * 25 = 2.5,
        // and a ratio of 1.0 reaches the cap of 5.
        if (totalClicks > 20) {
            double zeroRatio = (double) zeroMovementClicks / totalClicks;
            if (zeroRatio > 0.8 && cps > 6.0) {
                double vl = Math.min(5, (zeroRatio - 0.8) * 25.0);
                return CheckResult.fail(name, vl,
                        String.format("no_move_clicks ratio=%.1f%% cps=%.1f", zeroRatio * 100, cps));
            }
        }

        return CheckResult.pass(name);
    }

    /**
     * Population standard deviation of the first count values, dividing by count rather than count
     * - 1. Fewer than two values give Double.MAX_VALUE, so the low-variance test cannot fire.
     */
    private double computeStddev(long[] values, int count) {
        if (count < 2) return Double.MAX_VALUE;
        double sum = 0;
        for (int i = 0; i < count; i++) sum += values[i];
        double mean = sum / count;
        double sqDiffSum = 0;
        for (int i = 0; i < count; i++) {
            double diff = values[i] - mean;
            sqDiffSum += diff * diff;
        }
        return Math.sqrt(sqDiffSum / count);
    }

    /**
     * Third standardized moment of the first count values, near zero for an even spread around the
     * mean. A stddev below 0.001, as with identical intervals, returns 1.0 instead of dividing by
     * almost nothing.
     */
    private double computeSkewness(long[] values, int count, double stddev) {
        if (count < 3 || stddev < 0.001) return 1.0;
        double sum = 0;
        for (int i = 0; i < count; i++) sum += values[i];
        double mean = sum / count;
        double cubedDiffSum = 0;
        for (int i = 0; i < count; i++) {
            double diff = values[i] - mean;
            cubedDiffSum += diff * diff * diff;
        }
        return (cubedDiffSum / count) / (stddev * stddev * stddev);
    }
}
