/*
 * Limits the horizontal speed and the upward movement per step while a player rides a boat or
 * chest boat. Speed is tested first, so a step that breaks both limits reports only the speed
 * failure.
 */
package net.cynono.common.checks.movement;

import net.cynono.common.checks.Check;
import net.cynono.common.config.CynoNoConfig;
import net.cynono.common.player.PlayerData;

public class BoatFlyCheck extends Check {

    private static final double MAX_BOAT_SPEED = 0.60;
    private static final double MAX_BOAT_VERTICAL_UP = 0.40;

    public BoatFlyCheck(CynoNoConfig.CheckEntry config) {
        super("boatfly", CheckType.MOVEMENT, config);
    }

    @Override
    public CheckResult check(PlayerData data) {
        if (!data.isInVehicle()) {
            return CheckResult.pass(name);
        }

        String vehicleType = data.getVehicleType();
        // Vehicle types are matched as exact strings, so a null type does not count as a boat.
        if (!isBoat(vehicleType)) {
            return CheckResult.pass(name);
        }

        if (data.isTeleporting() || data.getTicksSinceLastTeleport() < 5) {
            return CheckResult.pass(name);
        }

        double dx = data.getLastX() - data.getLastLastX();
        double dz = data.getLastZ() - data.getLastLastZ();
        double horizontalSpeed = Math.sqrt(dx * dx + dz * dz);

        double threshold = config.getThreshold() > 0 ? config.getThreshold() : 0.05;
        // With the default tolerance of 0.05, a step must exceed 0.65. A step of 0.8 gives (0.8 -
        // 0.6) * 10 = 2.
        if (horizontalSpeed > MAX_BOAT_SPEED + threshold) {
            double vl = Math.min(10.0, (horizontalSpeed - MAX_BOAT_SPEED) * 10.0);
            return CheckResult.fail(name, vl, String.format("boat_speed=%.4f max=%.4f",
                    horizontalSpeed, MAX_BOAT_SPEED));
        }

        double dy = data.getLastY() - data.getLastLastY();
        // No tolerance is added to the upward limit. A rise of 0.5 gives 10, capped to 5.
        if (dy > MAX_BOAT_VERTICAL_UP) {
            double vl = Math.min(5.0, dy * 20.0);
            return CheckResult.fail(name, vl, String.format("boat_fly_up=%.4f", dy));
        }

        return CheckResult.pass(name);
    }

    private static boolean isBoat(String vehicleType) {
        return "boat".equals(vehicleType) || "chestboat".equals(vehicleType);
    }
}
