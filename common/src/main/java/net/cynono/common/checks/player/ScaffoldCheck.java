package net.cynono.common.checks.player;

import java.util.List;

import net.cynono.common.checks.Check;
import net.cynono.common.config.CynoNoConfig;
import net.cynono.common.player.PlayerData;

/**
 * Detects scaffolding / bridging cheats by analyzing block placement behavior.
 * Key indicators: placing blocks at high pitch (down-looking), consecutive
 * placements near the player, overly regular placement timing and rotations
 * that don't match the placed blocks.
 */
public class ScaffoldCheck extends Check {

    private static final double SCAFFOLD_PITCH_THRESHOLD = 85.0;
    private static final int MIN_CONSECUTIVE_PLACES = 3;
    private static final double MAX_PLACE_DISTANCE = 4.5;
    private static final int MIN_CADENCE_SAMPLE = 8;
    private static final double SUSPICIOUS_CADENCE_STDDEV_MS = 15.0;
    private static final double ROBOTIC_CADENCE_STDDEV_MS = 5.0;
    private static final double MAX_ROTATION_BLOCK_MISMATCH_DEG = 60.0;

    public ScaffoldCheck(CynoNoConfig.CheckEntry config) {
        super("scaffold", Check.CheckType.PLAYER, config);
    }

    @Override
    public CheckResult check(PlayerData data) {
        List<PlayerData.BlockPlaceRecord> records = data.getBlockPlaceRecords();
        // Fewer than three records skips every pattern, so the pitch streak counter is not updated
        // on those calls either.
        if (records.size() < MIN_CONSECUTIVE_PLACES) return CheckResult.pass(name);

        // Pattern 1: Vertical look + block placement (classic scaffold indicator)
        CheckResult pitchResult = checkPitch(data);
        if (pitchResult.flagged()) return pitchResult;

        // Pattern 2: Block placement below player position (scaffolding down)
        CheckResult belowResult = checkBelowPlacement(data, records);
        if (belowResult.flagged()) return belowResult;

        // Pattern 3: Robotic block placement cadence (bots / macros produce too-regular timing)
        CheckResult cadenceResult = checkCadence(data, records);
        if (cadenceResult.flagged()) return cadenceResult;

        // Pattern 4: Rotation-block coupling - blocks placed while looking away from them
        CheckResult rotationResult = checkRotationCoupling(data, records);
        if (rotationResult.flagged()) return rotationResult;

        return CheckResult.pass(name);
    }

    /**
     * Keeps a streak counter in the player data. A steep placement adds one, and any other
     * placement removes one (never below 0). The third steep placement in a row flags, with a VL
     * equal to the streak, capped at 10.
     */
    private CheckResult checkPitch(PlayerData data) {
        float pitch = Math.abs(data.getLastPlacePitch());
        if (pitch >= SCAFFOLD_PITCH_THRESHOLD) {
            int count = data.getConsecutivePitchPlaces() + 1;
            data.setConsecutivePitchPlaces(count);
            if (count >= MIN_CONSECUTIVE_PLACES) {
                return CheckResult.fail(name, Math.min(10, count),
                        String.format("vertical_look pitch=%.1f count=%d", pitch, count));
            }
        } else {
            data.setConsecutivePitchPlaces(Math.max(0, data.getConsecutivePitchPlaces() - 1));
        }
        return CheckResult.pass(name);
    }

    private CheckResult checkBelowPlacement(PlayerData data, List<PlayerData.BlockPlaceRecord> records) {
        int belowCount = 0;
        // Walks from the newest record backwards and stops at the first one outside the zone. Only
        // the unbroken trailing run counts.
        for (int i = records.size() - 1; i >= 0; i--) {
            PlayerData.BlockPlaceRecord r = records.get(i);
            double dx = r.playerX() - r.placedX();
            double dz = r.playerZ() - r.placedZ();
            double dy = r.playerY() - r.placedY();

            // Block placed from half a block above the feet down to 2.5 below them, within
            // horizontal reach
            if (dy >= -0.5 && dy <= 2.5 && Math.abs(dx) < MAX_PLACE_DISTANCE
                    && Math.abs(dz) < MAX_PLACE_DISTANCE) {
                belowCount++;
            } else {
                break;
            }
        }
        if (belowCount >= MIN_CONSECUTIVE_PLACES) {
            return CheckResult.fail(name, Math.min(10, belowCount),
                    String.format("below_placement count=%d", belowCount));
        }
        return CheckResult.pass(name);
    }

    /**
     * Uses population standard deviation over up to 19 intervals from the last 20 records.
     */
    private CheckResult checkCadence(PlayerData data, List<PlayerData.BlockPlaceRecord> records) {
        if (records.size() < MIN_CADENCE_SAMPLE) return CheckResult.pass(name);

        // Compute inter-placement intervals from the most recent 20 records
        int sampleSize = Math.min(records.size(), 20);
        int startIdx = records.size() - sampleSize;
        long[] intervals = new long[sampleSize - 1];
        int valid = 0;
        for (int i = records.size() - 1; i > startIdx; i--) {
            long interval = records.get(i).timestamp() - records.get(i - 1).timestamp();
            // Zero, negative and 2-second-plus gaps are dropped so pauses between bridging runs
            // don't inflate the variance.
            if (interval > 0 && interval < 2000) {
                intervals[valid++] = interval;
            }
        }
        // At least 7 usable intervals are needed. The second rule below needs 8.
        if (valid < MIN_CADENCE_SAMPLE - 1) return CheckResult.pass(name);

        // Compute mean
        double sum = 0;
        for (int i = 0; i < valid; i++) sum += intervals[i];
        double mean = sum / valid;

        // Compute standard deviation
        double sqDiffSum = 0;
        for (int i = 0; i < valid; i++) {
            double diff = intervals[i] - mean;
            sqDiffSum += diff * diff;
        }
        double stddev = Math.sqrt(sqDiffSum / valid);

        // Human scaffold placement has natural variance. Bots usually don't.
        if (stddev < ROBOTIC_CADENCE_STDDEV_MS && mean < 80) {
            // stddev 1 ms gives (5 - 1) * 0.5 + 3 = 5. The highest possible value is 5.5, at
            // stddev 0.
            double vl = Math.min(8.0, (ROBOTIC_CADENCE_STDDEV_MS - stddev) * 0.5 + 3);
            return CheckResult.fail(name, vl,
                    String.format("robotic_cadence mean=%.1fms stddev=%.1fms", mean, stddev));
        }

        // Fast and fairly regular = likely macro/bot
        if (stddev < SUSPICIOUS_CADENCE_STDDEV_MS && mean < 100 && valid >= MIN_CADENCE_SAMPLE) {
            // stddev 10 ms gives (15 - 10) * 0.2 = 1.0.
            double vl = Math.min(5.0, (SUSPICIOUS_CADENCE_STDDEV_MS - stddev) * 0.2);
            return CheckResult.fail(name, vl,
                    String.format("low_cadence_variance mean=%.1fms stddev=%.1fms", mean, stddev));
        }

        return CheckResult.pass(name);
    }

    private CheckResult checkRotationCoupling(PlayerData data, List<PlayerData.BlockPlaceRecord> records) {
        if (records.size() < MIN_CADENCE_SAMPLE) return CheckResult.pass(name);

        int mismatches = 0;
        int checked = 0;
        // Check last up to 10 block placements
        int sampleSize = Math.min(records.size(), 10);
        // With the size gate above, between 8 and 10 records are checked.
        for (int i = records.size() - 1; i >= records.size() - sampleSize && i >= 0; i--) {
            PlayerData.BlockPlaceRecord r = records.get(i);
            // Compute the yaw/pitch relative to the placed block
            double dx = r.placedX() + 0.5 - r.playerX();
            // Aims from the eye (1.62 above the feet) at the block centre.
            double dy = r.placedY() + 0.5 - (r.playerY() + 1.62); // account for eye height
            double dz = r.placedZ() + 0.5 - r.playerZ();

            double requiredYaw = Math.toDegrees(Math.atan2(-dx, dz));
            // Negated so that a block below the eye gives a positive pitch.
            double requiredPitch = -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));

            double yawDiff = angleDifference(r.yaw(), (float) requiredYaw);
            double pitchDiff = Math.abs(r.pitch() - requiredPitch);

            checked++;
            // If the player's rotation differs significantly from the block they placed
            if (yawDiff > 100 && pitchDiff > MAX_ROTATION_BLOCK_MISMATCH_DEG) {
                mismatches++;
            }
        }

        // Most rotation-block pairings are mismatched → scaffold signal
        if (checked >= MIN_CADENCE_SAMPLE && mismatches >= checked * 0.7) {
            double vl = Math.min(6.0, mismatches * 0.8);
            return CheckResult.fail(name, vl,
                    String.format("rotation_decoupled mismatches=%d/%d", mismatches, checked));
        }

        return CheckResult.pass(name);
    }

    /**
     * Returns the shortest angular distance in [0, 180]. For example, 350 and 10 give 340, which
     * becomes 20.
     */
    private static float angleDifference(float a, float b) {
        float diff = Math.abs(a - b) % 360;
        return diff > 180 ? 360 - diff : diff;
    }
}
