package net.cynono.common.checks.player;

import net.cynono.common.checks.Check;
import net.cynono.common.config.CynoNoConfig;
import net.cynono.common.player.PlayerData;

/**
 * Detects fast breaking of blocks by measuring how long a player
 * takes from starting to finishing a block break.
 */
public class SpeedMineCheck extends Check {

    // Minimum time from START to FINISH to break any block in ms.
    private static final long MIN_BREAK_TIME_MS = 200;
    // Breaks at or below this duration are treated as instant breaks and exempt.
    private static final long INSTANT_BREAK_EXEMPT_MS = 50;

    public SpeedMineCheck(CynoNoConfig.CheckEntry config) {
        super("speedmine", Check.CheckType.PLAYER, config);
    }

    @Override
    public CheckResult check(PlayerData data) {
        // Exempt creative and spectator
        if (data.getGameMode() == 1 || data.getGameMode() == 3) {
            return CheckResult.pass(name);
        }

        long lastDuration = data.getLastCompletedBreakDuration();
        // Zero or negative means no completed break is waiting.
        if (lastDuration <= 0) {
            // No break to evaluate yet.
            return CheckResult.pass(name);
        }
        // Consume the measurement so we don't re-evaluate.
        data.clearLastCompletedBreakDuration();

        // Exempt very fast (instant-break) durations
        if (lastDuration <= INSTANT_BREAK_EXEMPT_MS) {
            return CheckResult.pass(name);
        }

        // Block broken way too fast
        if (lastDuration < MIN_BREAK_TIME_MS) {
            // For example, a 100 ms break gives (200 - 100) / 20 = 5. Durations of 51 to 199 ms
            // give VLs from about 7.45 down to 0.05.
            double vl = Math.min(10, (MIN_BREAK_TIME_MS - lastDuration) / 20.0);
            return CheckResult.fail(name, vl,
                    String.format("fast_break ms=%d min=%d", lastDuration, MIN_BREAK_TIME_MS));
        }

        return CheckResult.pass(name);
    }
}
