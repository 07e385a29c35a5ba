/*
 * Fails block interactions whose target lies beyond reach, measured from the player's last
 * position raised to eye height. Reach is a fixed 5 blocks plus a tolerance taken from a positive
 * configured threshold, or 0.3 by default.
 */
package net.cynono.common.checks.player;

import net.cynono.common.checks.Check;
import net.cynono.common.config.CynoNoConfig;
import net.cynono.common.player.PlayerData;

public class GhostHandCheck extends Check {
    private static final double MAX_INTERACT_DISTANCE = 4.5;
    private static final double BUFFER = 0.5;

    public GhostHandCheck(CynoNoConfig.CheckEntry config) {
        super("ghosthand", CheckType.PLAYER, config);
    }

    @Override
    public CheckResult check(PlayerData data) {
        if (!data.hasBlockInteraction()) return CheckResult.pass(name);

        double dx = data.getInteractBlockX() - data.getLastX();
        // measured from eye height
        double dy = data.getInteractBlockY() - (data.getLastY() + 1.62);
        double dz = data.getInteractBlockZ() - data.getLastZ();
        double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
        double maxDist = 5.0;
        double threshold = config.getThreshold() > 0 ? config.getThreshold() : 0.3;

        if (distance > maxDist + threshold) {
            // The score counts from 5 without the tolerance, so a distance of 6 scores (6 - 5) * 3
            // = 3, and 8.4 or more scores 10.
            double vl = Math.min(10.0, (distance - maxDist) * 3.0);
            return CheckResult.fail(name, vl,
                String.format("reach dist=%.2f max=%.1f", distance, maxDist));
        }

        return CheckResult.pass(name);
    }
}
