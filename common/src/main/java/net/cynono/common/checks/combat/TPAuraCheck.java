/*
 * Looks at the two newest attacks when they are at most 100 timestamp units apart, and flags when
 * the recorded target distance changes by more than 1.5 blocks while the newest target is closer
 * than 5. Attack checks are paused for five ticks after a teleport.
 */
package net.cynono.common.checks.combat;

import java.util.List;

import net.cynono.common.checks.Check;
import net.cynono.common.config.CynoNoConfig;
import net.cynono.common.player.PlayerData;

/**
 * Detects TPAura — teleport-based attack aura.
 * Flags a sudden jump in target distance between two attacks
 * at most 100 ms apart while the current target is within 5 blocks.
 */
public class TPAuraCheck extends Check {

    private static final double MAX_LEGIT_MOVE_PER_TICK = 0.6;
    private static final double TP_AURA_DISTANCE_THRESHOLD = 1.5;

    public TPAuraCheck(CynoNoConfig.CheckEntry config) {
        super("tpaura", CheckType.COMBAT, config);
    }

    @Override
    public CheckResult check(PlayerData data) {
        // The player's own teleport can shift their distance to the target, so the first five
        // ticks after one are passed.
        if (data.getTicksSinceLastTeleport() < 5) {
            return CheckResult.pass(name);
        }

        List<PlayerData.AttackRecord> records = data.getAttackRecords();
        // At least three records are needed, even though only the two newest are compared.
        if (records.size() < 3) return CheckResult.pass(name);

        var latest = records.get(records.size() - 1);
        var previous = records.get(records.size() - 2);

        double timeDiff = latest.timestamp() - previous.timestamp();
        if (timeDiff > 100) return CheckResult.pass(name);

        double targetDist = latest.distance();
        double prevTargetDist = previous.distance();
        double distChange = Math.abs(targetDist - prevTargetDist);
        // For example, a previous distance of 4.8 and a current one of 2.8 change by 2.0, which
        // gives 2.0 × 3 = 6.0.
        if (distChange > TP_AURA_DISTANCE_THRESHOLD && targetDist < 5.0) {
            double vl = Math.min(10.0, distChange * 3.0);
            return CheckResult.fail(name, vl,
                    String.format("dist_jump=%.2f prev=%.2f cur=%.2f", distChange, prevTargetDist, targetDist));
        }

        return CheckResult.pass(name);
    }
}
