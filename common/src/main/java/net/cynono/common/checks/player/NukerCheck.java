/*
 * Fails breaking too many blocks in one tick or breaking a block too far away, skipping players
 * during or just after a teleport. The per-tick count is tested first and wins when both apply.
 * The distance test runs only while a break is in progress and uses the last recorded position
 * without any eye-height offset.
 */
package net.cynono.common.checks.player;

import net.cynono.common.checks.Check;
import net.cynono.common.config.CynoNoConfig;
import net.cynono.common.player.PlayerData;

public class NukerCheck extends Check {
    private static final int MAX_BLOCKS_PER_TICK = 3;
    private static final double MAX_BREAK_REACH = 6.0;

    public NukerCheck(CynoNoConfig.CheckEntry config) {
        super("nuker", CheckType.PLAYER, config);
    }

    @Override
    public CheckResult check(PlayerData data) {
        if (data.isTeleporting() || data.getTicksSinceLastTeleport() < 5) return CheckResult.pass(name);

        int brokenThisTick = data.getBlocksBrokenThisTick();
        // A positive configured threshold is truncated to an int; otherwise three blocks per tick
        // are allowed.
        int maxBlocks = config.getThreshold() > 0 ? (int) config.getThreshold() : MAX_BLOCKS_PER_TICK;

        if (brokenThisTick > maxBlocks) {
            double vl = Math.min(10.0, (brokenThisTick - maxBlocks) * 2);
            return CheckResult.fail(name, vl,
                String.format("blocks/tick=%d max=%d", brokenThisTick, maxBlocks));
        }

        if (data.isBreakingBlock()) {
            double dx = data.getBlockBreakTargetX() - data.getLastX();
            double dy = data.getBlockBreakTargetY() - data.getLastY();
            double dz = data.getBlockBreakTargetZ() - data.getLastZ();
            double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);

            // Breaks pass up to 7 blocks away, but the score counts from 6, so a distance of 8
            // scores (8 - 6) * 2 = 4.
            if (dist > MAX_BREAK_REACH + 1.0) {
                double vl = Math.min(10.0, (dist - MAX_BREAK_REACH) * 2.0);
                return CheckResult.fail(name, vl,
                    String.format("break_distance=%.2f max=%.2f", dist, MAX_BREAK_REACH));
            }
        }

        return CheckResult.pass(name);
    }
}
