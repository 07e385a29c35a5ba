/*
 * Checks that a player using an item moves horizontally no faster than a fifth of the walking or
 * sprinting base speed. Excess speed feeds a per-check buffer on the player data rather than
 * failing at once, so a single fast step is forgiven but a run of them fails. The buffer is halved
 * after each failure, shrinks by 10% on each step within the limit, and is cleared when no item is
 * in use. Teleports, pending velocity, vehicles, elytra flight and game modes 1 and 3 return
 * before the buffer is touched.
 */
package net.cynono.common.checks.player;

import net.cynono.common.checks.Check;
import net.cynono.common.config.CynoNoConfig;
import net.cynono.common.player.PlayerData;

public class NoSlowCheck extends Check {
    private static final double BASE_SPRINT_SPEED = 0.286;
    private static final double USE_ITEM_MULTIPLIER = 0.2;
    private static final double WALK_SPEED = 0.221;

    public NoSlowCheck(CynoNoConfig.CheckEntry config) {
        super("noslow", CheckType.PLAYER, config);
    }

    @Override
    public CheckResult check(PlayerData data) {
        if (data.isTeleporting() || data.getTicksSinceLastTeleport() < 5) return CheckResult.pass(name);
        if (data.getVelocityPendingTicks() > 0) return CheckResult.pass(name);
        if (data.isInVehicle() || data.isElytraFlying()) return CheckResult.pass(name);
        if (data.getGameMode() == 1 || data.getGameMode() == 3) return CheckResult.pass(name);

        if (!data.isUsingItem()) {
            data.resetBuffer(name);
            return CheckResult.pass(name);
        }

        double dx = data.getLastX() - data.getLastLastX();
        double dz = data.getLastZ() - data.getLastLastZ();
        double horizontalSpeed = Math.sqrt(dx * dx + dz * dz);

        double baseSpeed = data.isSprinting() ? BASE_SPRINT_SPEED : WALK_SPEED;
        // Sprinting allows 0.286 * 0.2 = 0.0572 per step and walking allows 0.221 * 0.2 = 0.0442.
        double maxAllowed = baseSpeed * USE_ITEM_MULTIPLIER;
        double threshold = config.getThreshold() > 0 ? config.getThreshold() : 0.02;

        if (horizontalSpeed > maxAllowed + threshold) {
            double excess = horizontalSpeed - maxAllowed;
            // The threshold only widens the trigger, while excess is measured from maxAllowed.
            // Walking at 0.1 gives an excess of 0.0558 and adds about 1.4. From an empty buffer, a
            // second such step passes 1.5 and fails with a score of about 1.1.
            double add = Math.min(3.0, excess * 25.0);
            double buffer = data.addBuffer(name, add);
            if (buffer > 1.5) {
                double vl = Math.min(10.0, excess * 20.0);
                data.multiplyBuffer(name, 0.5);
                return CheckResult.fail(name, vl,
                    String.format("use_item_speed=%.4f max=%.4f buf=%.1f",
                        horizontalSpeed, maxAllowed, buffer));
            }
        } else {
            data.multiplyBuffer(name, 0.9);
        }

        return CheckResult.pass(name);
    }
}
