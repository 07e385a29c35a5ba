/*
 * Compares a mounted player's horizontal speed with a per-vehicle limit, looked up by vehicle type
 * name. The check fails only when the speed exceeds that limit by half again.
 */
package net.cynono.common.checks.movement;

import java.util.Map;

import net.cynono.common.checks.Check;
import net.cynono.common.config.CynoNoConfig;
import net.cynono.common.player.PlayerData;

public class EntitySpeedCheck extends Check {

    private static final double MAX_HORSE_SPEED = 14.0;
    private static final double MAX_BOAT_SPEED = 6.0;
    private static final double MAX_MINECART_SPEED = 8.0;
    private static final double MAX_PIG_SPEED = 5.0;
    private static final double MAX_STRIDER_SPEED = 5.0;
    private static final double MAX_GENERIC_SPEED = 10.0;
    private static final double BUFFER = 1.5;

    /**
     * Any type missing from this map, including "chestboat", falls back to the generic limit of
     * 10.
     */
    private static final Map<String, Double> VEHICLE_SPEED_LIMITS = Map.of(
            "horse", MAX_HORSE_SPEED,
            "boat", MAX_BOAT_SPEED,
            "minecart", MAX_MINECART_SPEED,
            "pig", MAX_PIG_SPEED,
            "strider", MAX_STRIDER_SPEED
    );

    public EntitySpeedCheck(CynoNoConfig.CheckEntry config) {
        super("entityspeed", CheckType.MOVEMENT, config);
    }

    @Override
    public CheckResult check(PlayerData data) {
        if (!data.isInVehicle()) {
            return CheckResult.pass(name);
        }

        if (data.isTeleporting()) {
            return CheckResult.pass(name);
        }

        double dx = data.getLastX() - data.getLastLastX();
        double dz = data.getLastZ() - data.getLastLastZ();
        // The step between the two latest positions is scaled by 20 to put it on the same scale as
        // the limits.
        double speed = Math.sqrt(dx * dx + dz * dz) * 20.0;

        double limit = VEHICLE_SPEED_LIMITS.getOrDefault(data.getVehicleType(), MAX_GENERIC_SPEED);
        double threshold = limit * BUFFER;

        if (speed > threshold) {
            // The level is measured from the limit, not from the failing threshold. A boat at 10
            // against a limit of 6 (threshold 9) gives (10 - 6) / 6 * 5 = 3.33.
            double vl = Math.min(10.0, (speed - limit) / limit * 5.0);
            return CheckResult.fail(name, vl, String.format("vehicle=%s speed=%.1f limit=%.1f",
                    data.getVehicleType(), speed, limit));
        }

        return CheckResult.pass(name);
    }
}
