/*
 * Flags a player who hits more than one entity in a single tick, at 3 per target: two targets give
 * 6, three give 9, and four or more reach the cap of 10.
 */
package net.cynono.common.checks.combat;

import net.cynono.common.checks.Check;
import net.cynono.common.config.CynoNoConfig;
import net.cynono.common.player.PlayerData;

public class MultiAuraCheck extends Check {
    public MultiAuraCheck(CynoNoConfig.CheckEntry config) {
        super("multiaura", CheckType.COMBAT, config);
    }

    @Override
    public CheckResult check(PlayerData data) {
        int attacked = data.getEntitiesAttackedThisTick();
        if (attacked > 1) {
            double vl = Math.min(10.0, attacked * 3.0);
            return CheckResult.fail(name, vl,
                    "targets_this_tick=" + attacked);
        }
        return CheckResult.pass(name);
    }
}
