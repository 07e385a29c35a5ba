/*
 * Flags gaps in a player's movement packet stream, using the timestamp deque and the last packet
 * time kept in PlayerData. A run of stale timestamps at the tail of the deque fails first.
 * Otherwise a long silence since the last movement packet fails.
 */
package net.cynono.common.checks.movement;

import java.util.Deque;
import java.util.Iterator;

import net.cynono.common.checks.Check;
import net.cynono.common.config.CynoNoConfig;
import net.cynono.common.player.PlayerData;

public class BlinkCheck extends Check {

    private static final long MAX_PACKET_INTERVAL_MS = 1000L;
    private static final long MIN_MOVEMENT_DELAY_MS = 50L;
    private static final int BLINK_THRESHOLD = 3;

    public BlinkCheck(CynoNoConfig.CheckEntry config) {
        super("blink", CheckType.MOVEMENT, config);
    }

    @Override
    public CheckResult check(PlayerData data) {
        if (data.isTeleporting() || data.getTicksSinceLastTeleport() < 5) {
            return CheckResult.pass(name);
        }

        Deque<Long> times = data.getMovementPacketTimes();
        // Fewer than ten recorded timestamps is too little history to judge.
        if (times.size() < 10) {
            return CheckResult.pass(name);
        }

        long now = System.currentTimeMillis();
        long cutoff = now - MAX_PACKET_INTERVAL_MS;

        int staleCount = 0;
        // Counting from the tail stops at the first timestamp inside the last second, so only an
        // unbroken stale run at that end counts. For example, 4 stale entries give a level of 2.0.
        Iterator<Long> it = times.descendingIterator();
        while (it.hasNext()) {
            long t = it.next();
            if (t < cutoff) {
                staleCount++;
            } else {
                break;
            }
        }

        if (staleCount >= BLINK_THRESHOLD) {
            double vl = Math.min(10.0, staleCount * 0.5);
            return CheckResult.fail(name, vl, String.format("packet_gap=%d packets stale", staleCount));
        }

        long lastPacketTime = data.getLastMovementPacketTime();
        // A last packet time of zero or less is treated as none recorded. A 2.5 s gap gives a
        // level of 1.25, and the cap of 10 is reached at 20 s.
        if (lastPacketTime > 0 && now - lastPacketTime > MAX_PACKET_INTERVAL_MS) {
            double gap = (now - lastPacketTime) / 1000.0;
            double vl = Math.min(10.0, gap * 0.5);
            return CheckResult.fail(name, vl, String.format("no_movement_packet for %.1fs", gap));
        }

        return CheckResult.pass(name);
    }
}
