/*
 * Measures the interval between the player's two newest attacks and keeps up to 20 of these
 * intervals in a per-player deque. It flags when at least five stored intervals are under 100 and
 * their average is also under 100.
 */
package net.cynono.common.checks.combat;

import java.util.Deque;
import java.util.List;

import net.cynono.common.checks.Check;
import net.cynono.common.config.CynoNoConfig;
import net.cynono.common.player.PlayerData;

public class TriggerBotCheck extends Check {

    private static final long HUMAN_MIN_REACTION = 100;
    private static final int REQUIRED_SAMPLES = 5;

    public TriggerBotCheck(CynoNoConfig.CheckEntry config) {
        super("triggerbot", CheckType.COMBAT, config);
    }

    @Override
    public CheckResult check(PlayerData data) {
        List<PlayerData.AttackRecord> records = data.getAttackRecords();
        if (records.size() < 2) return CheckResult.pass(name);

        var latest = records.get(records.size() - 1);
        var prev = records.get(records.size() - 2);

        // The interval between the two newest attack timestamps. A non-positive value is ignored
        // and not stored.
        long reaction = latest.timestamp() - prev.timestamp();
        if (reaction <= 0) return CheckResult.pass(name);

        Deque<Long> times = data.getAttackReactionTimes();
        times.addLast(reaction);
        // Only the newest 20 intervals are kept, dropped oldest first.
        if (times.size() > 20) times.removeFirst();

        if (times.size() < REQUIRED_SAMPLES) return CheckResult.pass(name);

        long fastCount = 0;
        long avg = 0;
        for (Long t : times) {
            avg += t;
            if (t < HUMAN_MIN_REACTION) fastCount++;
        }
        // Integer division, so the average is truncated. For example, 20 intervals totalling 1210
        // give 60.
        avg /= times.size();

        if (fastCount >= REQUIRED_SAMPLES && avg < HUMAN_MIN_REACTION) {
            // An average of 60 gives (100 − 60) / 10 = 4.0, using integer arithmetic before the
            // division by 10.0.
            double vl = Math.min(10.0, (HUMAN_MIN_REACTION - avg) / 10.0);
            return CheckResult.fail(name, vl,
                    String.format("avg_reaction=%dms min=%dms fast=%d/%d",
                            avg, HUMAN_MIN_REACTION, fastCount, times.size()));
        }

        return CheckResult.pass(name);
    }
}
