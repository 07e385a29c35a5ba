/*
 * Flags health gains faster than 0.1 health per tick, turning the wall-clock time since the last
 * health update into 50 ms ticks. Gains below 0.5 and ticks without a health change pass.
 */
package net.cynono.common.checks.player;

import net.cynono.common.checks.Check;
import net.cynono.common.config.CynoNoConfig;
import net.cynono.common.player.PlayerData;

public class RegenCheck extends Check {
    private static final double MAX_HEAL_PER_TICK = 0.1;
    private static final double MIN_SUSPICIOUS_HEAL = 0.5;

    public RegenCheck(CynoNoConfig.CheckEntry config) {
        super("regen", CheckType.PLAYER, config);
    }

    @Override
    public CheckResult check(PlayerData data) {
        if (!data.isHealthChangedThisTick()) return CheckResult.pass(name);

        double gained = data.getHealthGainThisTick();
        if (gained <= 0) return CheckResult.pass(name);

        if (gained < MIN_SUSPICIOUS_HEAL) return CheckResult.pass(name);

        long now = System.currentTimeMillis();
        long timeSinceLastUpdate = now - data.getLastHealthUpdateTime();
        // Elapsed ticks are floored at one, so a gain within 50 ms of the last update is spread
        // over a single tick rather than divided by a fraction.
        double ticksElapsed = Math.max(1, timeSinceLastUpdate / 50.0);
        double healPerTick = gained / ticksElapsed;

        if (healPerTick > MAX_HEAL_PER_TICK) {
            // A gain of 1.0 health 200 ms after the last update spans 4 ticks, giving 0.25 per
            // tick and a score of 5.
            double vl = Math.min(10.0, healPerTick * 20.0);
            return CheckResult.fail(name, vl,
                String.format("heal_rate=%.3f hp/tick gained=%.1f", healPerTick, gained));
        }

        return CheckResult.pass(name);
    }
}
