/*
 * Flags fishing whose reel timing is too regular. It walks the player's stored reel timestamps
 * from newest to oldest and keeps the gaps between neighbouring reels that fall inside the last
 * ten seconds. It fails when the spread between the longest and shortest kept gap is under 200 ms.
 * Gaps of 500 ms or less, or of 3000 ms or more, are dropped, and at least five kept gaps are
 * needed before any verdict.
 */
package net.cynono.common.checks.player;

import java.util.Deque;
import java.util.Iterator;

import net.cynono.common.checks.Check;
import net.cynono.common.config.CynoNoConfig;
import net.cynono.common.player.PlayerData;

public class AutoFishCheck extends Check {
    private static final int MIN_SAMPLE_SIZE = 5;
    private static final long MAX_FISH_TIME_MS = 3000;
    private static final int MAX_VARIANCE_MS = 200;

    public AutoFishCheck(CynoNoConfig.CheckEntry config) {
        super("autofish", CheckType.PLAYER, config);
    }

    @Override
    public CheckResult check(PlayerData data) {
        Deque<Long> times = data.getFishingReelTimes();
        if (times.size() < MIN_SAMPLE_SIZE) return CheckResult.pass(name);

        long now = System.currentTimeMillis();
        long window = 10000;
        long minInterval = Long.MAX_VALUE;
        long maxInterval = 0;
        long prev = 0;
        int count = 0;

        // Walking from the tail makes prev the later entry when timestamps are appended in time
        // order, so prev - t comes out positive.
        for (Iterator<Long> it = times.descendingIterator(); it.hasNext(); ) {
            long t = it.next();
            // Stops at the first timestamp older than ten seconds, so entries beyond it are never
            // examined.
            if (now - t > window) break;
            // A prev of zero marks the first pass, so the newest timestamp only seeds prev and
            // yields no gap.
            if (prev > 0) {
                long interval = prev - t;
                if (interval > 500 && interval < MAX_FISH_TIME_MS) {
                    if (interval < minInterval) minInterval = interval;
                    if (interval > maxInterval) maxInterval = interval;
                    count++;
                }
            }
            prev = t;
        }

        // Five timestamps give at most four gaps, so at least six recent reels with in-range gaps
        // are needed to get past here.
        if (count < MIN_SAMPLE_SIZE) return CheckResult.pass(name);

        long variance = maxInterval - minInterval;
        if (variance < MAX_VARIANCE_MS) {
            // Gaps spanning 1200 to 1250 ms give a spread of 50 and a score of (200 - 50) * 0.1 =
            // 15, capped to 10; a spread of 150 gives 5.
            double vl = Math.min(10.0, (MAX_VARIANCE_MS - variance) * 0.1);
            return CheckResult.fail(name, vl,
                String.format("fish_timing_variance=%dms samples=%d", variance, count));
        }

        return CheckResult.pass(name);
    }
}
