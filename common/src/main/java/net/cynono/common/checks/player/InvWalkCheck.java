/*
 * Fails horizontal movement of more than 0.1 blocks between the last two recorded positions while
 * the inventory is open. Only x and z are measured, so falling or jumping alone never triggers it.
 */
package net.cynono.common.checks.player;

import net.cynono.common.checks.Check;
import net.cynono.common.config.CynoNoConfig;
import net.cynono.common.player.PlayerData;

public class InvWalkCheck extends Check {
    private static final double MIN_MOVE_DISTANCE = 0.1;

    public InvWalkCheck(CynoNoConfig.CheckEntry config) {
        super("invwalk", CheckType.PLAYER, config);
    }

    @Override
    public CheckResult check(PlayerData data) {
        if (!data.isInventoryOpen()) return CheckResult.pass(name);

        // Teleports, knockback and vehicles move the player without input.
        if (data.isTeleporting() || data.getTicksSinceLastTeleport() < 5
                || data.getVelocityPendingTicks() > 0 || data.isInVehicle()) {
            return CheckResult.pass(name);
        }

        double dx = data.getLastX() - data.getLastLastX();
        double dz = data.getLastZ() - data.getLastLastZ();
        double horizontal = Math.sqrt(dx * dx + dz * dz);

        if (horizontal > MIN_MOVE_DISTANCE) {
            // Ten points per block moved: 0.25 blocks scores 2.5, and one block or more scores 10.
            double vl = Math.min(10.0, horizontal * 10.0);
            return CheckResult.fail(name, vl,
                String.format("moved=%.3f inventory_open", horizontal));
        }

        return CheckResult.pass(name);
    }
}
