/*
 * Fails a player who places more blocks in one tick than allowed, looking at both the current and
 * the previous tick counters. The current tick is tested first, so its count is the one reported
 * when both exceed the limit.
 */
package net.cynono.common.checks.player;

import net.cynono.common.checks.Check;
import net.cynono.common.config.CynoNoConfig;
import net.cynono.common.player.PlayerData;

public class FastPlaceCheck extends Check {
    private static final int MAX_PLACES_PER_TICK = 2;

    public FastPlaceCheck(CynoNoConfig.CheckEntry config) {
        super("fastplace", CheckType.PLAYER, config);
    }

    @Override
    public CheckResult check(PlayerData data) {
        int placesThisTick = data.getBlocksPlacedThisTick();
        int placesLastTick = data.getBlocksPlacedLastTick();
        // A positive configured threshold is truncated to an int, so 3.7 allows 3; zero or less
        // keeps the default of two.
        int maxPlaces = config.getThreshold() > 0 ? (int) config.getThreshold() : MAX_PLACES_PER_TICK;

        if (placesThisTick > maxPlaces) {
            // Each block over the limit adds 2, so five places against a limit of two scores 6,
            // and the score caps at 10.
            double vl = Math.min(10.0, (placesThisTick - maxPlaces) * 2);
            return CheckResult.fail(name, vl,
                String.format("blocks/tick=%d max=%d", placesThisTick, maxPlaces));
        }
        if (placesLastTick > maxPlaces) {
            double vl = Math.min(10.0, (placesLastTick - maxPlaces) * 2);
            return CheckResult.fail(name, vl,
                String.format("blocks/tick=%d max=%d", placesLastTick, maxPlaces));
        }

        return CheckResult.pass(name);
    }
}
