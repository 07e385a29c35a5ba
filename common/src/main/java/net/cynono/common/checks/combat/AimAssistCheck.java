/*
 * Flags aim patterns in a player's rotation history, reading index 0 of each entry as yaw and
 * index 1 as pitch. check needs at least 10 entries, runs the smoothness scan and, only if it
 * passes, the snap scan, and returns the first that flags. Both scans slide a three-entry window
 * from the end of the list backward, comparing the step between the two lower-index entries with
 * the step after it.
 */
package net.cynono.common.checks.combat;

import java.util.List;

import net.cynono.common.checks.Check;
import net.cynono.common.config.CynoNoConfig;
import net.cynono.common.player.PlayerData;

public class AimAssistCheck extends Check {

    private static final double MIN_SNAP_SPEED = 8.0;
    private static final double MAX_SNAP_SPEED = 25.0;
    private static final int MIN_SNAPS = 3;

    public AimAssistCheck(CynoNoConfig.CheckEntry config) {
        super("aimassist", CheckType.COMBAT, config);
    }

    @Override
    public CheckResult check(PlayerData data) {
        List<float[]> history = data.getRotationHistory();
        if (history.size() < 10) return CheckResult.pass(name);

        CheckResult smoothness = checkSmoothness(history);
        if (smoothness.flagged()) return smoothness;

        CheckResult snap = checkSnapAiming(history);
        if (snap.flagged()) return snap;

        return CheckResult.pass(name);
    }

    /**
     * Counts windows whose two steps match within 5% on both axes; yaw steps 2.00 then 2.05 give a
     * ratio near 0.976 and count. A zero earlier step yields ratio 1.0, inside the band. Six
     * windows fail with vl 1.8, and vl reaches its cap of 10 only at 34.
     */
    private CheckResult checkSmoothness(List<float[]> history) {
        int tooSmooth = 0;
        // The loop stops at i = 2, so index 0 serves as r3 of the oldest window, as in the snap
        // loop below.
        for (int i = history.size() - 1; i >= 2; i--) {
            float[] r1 = history.get(i);
            float[] r2 = history.get(i - 1);
            float[] r3 = history.get(i - 2);

            float dyaw1 = Math.abs(r1[0] - r2[0]);
            float dyaw2 = Math.abs(r2[0] - r3[0]);
            float dpitch1 = Math.abs(r1[1] - r2[1]);
            float dpitch2 = Math.abs(r2[1] - r3[1]);

            double yawRatio = dyaw2 > 0 ? dyaw1 / dyaw2 : 1.0;
            double pitchRatio = dpitch2 > 0 ? dpitch1 / dpitch2 : 1.0;

            if (yawRatio > 0.95 && yawRatio < 1.05 && pitchRatio > 0.95 && pitchRatio < 1.05) {
                tooSmooth++;
            }
        }

        if (tooSmooth >= 6) {
            return CheckResult.fail(name, Math.min(10, tooSmooth * 0.3),
                    String.format("too_smooth count=%d", tooSmooth));
        }

        return CheckResult.pass(name);
    }

    /**
     * Counts windows where the lower-index step is under 0.5 on both axes and the next step is 8
     * to 25 on both axes. Three such windows fail with vl 3, adding one per window up to 10.
     */
    private CheckResult checkSnapAiming(List<float[]> history) {
        int snaps = 0;
        for (int i = history.size() - 1; i >= 2; i--) {
            float[] r1 = history.get(i);
            float[] r2 = history.get(i - 1);
            float[] r3 = history.get(i - 2);

            float dyaw1 = Math.abs(r1[0] - r2[0]);
            float dyaw2 = Math.abs(r2[0] - r3[0]);
            float dpitch1 = Math.abs(r1[1] - r2[1]);
            float dpitch2 = Math.abs(r2[1] - r3[1]);

            boolean snapStart = dyaw2 < 0.5 && dpitch2 < 0.5;
            boolean snapActive = dyaw1 >= MIN_SNAP_SPEED && dyaw1 <= MAX_SNAP_SPEED
                    && dpitch1 >= MIN_SNAP_SPEED && dpitch1 <= MAX_SNAP_SPEED;

            if (snapActive && snapStart) snaps++;
        }

        if (snaps >= MIN_SNAPS) {
            return CheckResult.fail(name, Math.min(10, snaps),
                    String.format("snap_aim count=%d", snaps));
        }

        return CheckResult.pass(name);
    }
}
