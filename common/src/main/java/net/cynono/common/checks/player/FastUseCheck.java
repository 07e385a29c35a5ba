/*
 * Fails item use that is still under way when very little wall-clock time has passed since it
 * began. In the tick of a block place or attack, only the 500 ms bound applies, with a fixed
 * weight of 2. Otherwise any use under 500 ms is scored by how far it falls short of 1500 ms.
 */
package net.cynono.common.checks.player;

import net.cynono.common.checks.Check;
import net.cynono.common.config.CynoNoConfig;
import net.cynono.common.player.PlayerData;

public class FastUseCheck extends Check {
    private static final long MIN_USE_TIME_MS = 1500;
    private static final long FAST_USE_THRESHOLD_MS = 500;

    public FastUseCheck(CynoNoConfig.CheckEntry config) {
        super("fastuse", CheckType.PLAYER, config);
    }

    @Override
    public CheckResult check(PlayerData data) {
        if (!data.isUsingItemNow()) return CheckResult.pass(name);

        long startTime = data.getItemUseStartTime();
        // A start time of zero or less means no start was recorded, so no elapsed time can be
        // measured.
        if (startTime <= 0) return CheckResult.pass(name);

        long elapsed = System.currentTimeMillis() - startTime;

        if (data.getTicksSinceLastBlockPlace() == 0 || data.getTicksSinceLastAttack() == 0) {
            if (elapsed < FAST_USE_THRESHOLD_MS) {
                return CheckResult.fail(name, 2.0,
                    String.format("fast_use_attack ms=%d", elapsed));
            }
            return CheckResult.pass(name);
        }

        // Because 500 is below 1500, this holds only for elapsed under 500, and then (1500 -
        // elapsed) / 100 exceeds 10. For example, 200 ms gives 13, so the capped score here is
        // always 10.
        if (elapsed < MIN_USE_TIME_MS && elapsed < FAST_USE_THRESHOLD_MS) {
            double vl = Math.min(10.0, (MIN_USE_TIME_MS - elapsed) / 100.0);
            return CheckResult.fail(name, vl,
                String.format("fast_use ms=%d min=%d", elapsed, MIN_USE_TIME_MS));
        }

        return CheckResult.pass(name);
    }
}
