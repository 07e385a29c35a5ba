/*
 * Flags when the last target position lies more than 2.0 blocks, measured horizontally only, from
 * the last server-side position, once any attack has been recorded.
 */
package net.cynono.common.checks.combat;

import net.cynono.common.checks.Check;
import net.cynono.common.config.CynoNoConfig;
import net.cynono.common.player.PlayerData;

public class BacktrackCheck extends Check {

    private static final double MAX_BACK_DISTANCE = 2.0;
    private static final int MAX_BACK_TICKS = 5;

    public BacktrackCheck(CynoNoConfig.CheckEntry config) {
        super("backtrack", CheckType.COMBAT, config);
    }

    @Override
    public CheckResult check(PlayerData data) {
        if (data.getAttackRecords().isEmpty()) return CheckResult.pass(name);

        double atkX = data.getLastTargetX();
        double atkZ = data.getLastTargetZ();

        double serverX = data.getLastServerX();
        double serverZ = data.getLastServerZ();

        double distBehind = Math.sqrt(Math.pow(atkX - serverX, 2) + Math.pow(atkZ - serverZ, 2));
        if (distBehind > MAX_BACK_DISTANCE) {
            // Example: a gap of 3.5 gives (3.5 - 2.0) * 2 = 3; vl reaches its cap of 10 at a gap
            // of 7.
            double vl = Math.min(10, (distBehind - MAX_BACK_DISTANCE) * 2);
            return CheckResult.fail(name, vl,
                    String.format("behind=%.2f max=%.1f", distBehind, MAX_BACK_DISTANCE));
        }

        return CheckResult.pass(name);
    }
}
