/*
 * Compares a player's actual horizontal movement with the knockback motion they were expected to
 * take. This runs only on a tick where health went down and the pending velocity count is 1 to 3.
 */
package net.cynono.common.checks.combat;

import net.cynono.common.checks.Check;
import net.cynono.common.config.CynoNoConfig;
import net.cynono.common.player.PlayerData;

public class AntiKnockbackCheck extends Check {

    private static final double MIN_KB_VELOCITY = 0.01;
    private static final double KNOCKBACK_RATIO_THRESHOLD = 0.85;

    public AntiKnockbackCheck(CynoNoConfig.CheckEntry config) {
        super("antiknockback", CheckType.COMBAT, config);
    }

    @Override
    public CheckResult check(PlayerData data) {
        boolean tookDamage = data.isHealthChangedThisTick()
                && data.getCurrentHealth() < data.getLastHealth();
        if (!tookDamage) return CheckResult.pass(name);

        if (data.getVelocityPendingTicks() > 0 && data.getVelocityPendingTicks() < 4) {
            double ex = data.getExpectedMotX();
            double ez = data.getExpectedMotZ();
            double expectedHorizontal = Math.sqrt(ex * ex + ez * ez);

            // Expected motion under 0.01 passes, which also keeps the ratio below from dividing by
            // a near-zero value.
            if (expectedHorizontal < MIN_KB_VELOCITY) return CheckResult.pass(name);

            double ax = data.getLastX() - data.getLastLastX();
            double az = data.getLastZ() - data.getLastLastZ();
            double actualHorizontal = Math.sqrt(ax * ax + az * az);

            double ratio = actualHorizontal / expectedHorizontal;
            double reduction = 1.0 - ratio;

            // Reduction is the share of expected motion not taken: expected 0.4 against actual
            // 0.04 gives 0.9. Any reduction above 0.85, times 15, exceeds 12.75, so a flag always
            // carries vl 10.
            if (reduction > KNOCKBACK_RATIO_THRESHOLD) {
                double vl = Math.min(10, reduction * 15.0);
                return CheckResult.fail(name, vl,
                        String.format("kb_reduction=%.1f%% expected=%.4f actual=%.4f",
                                reduction * 100, expectedHorizontal, actualHorizontal));
            }
        }

        return CheckResult.pass(name);
    }
}
