/*
 * Measures the distance from the attacker's eye point to the nearest point of the last target's
 * box, judging only attacks made within the last 2 ticks, and flags those beyond the allowed
 * reach.
 */
package net.cynono.common.checks.combat;

import net.cynono.common.checks.Check;
import net.cynono.common.config.CynoNoConfig;
import net.cynono.common.player.PlayerData;

public class HitBoxesCheck extends Check {

    private static final double EYE_HEIGHT = 1.62;
    private static final double MARGIN = 0.1;

    public HitBoxesCheck(CynoNoConfig.CheckEntry config) {
        super("hitboxes", CheckType.COMBAT, config);
    }

    @Override
    public CheckResult check(PlayerData data) {
        // Attacks more than 2 ticks old are not judged, nor is a player who has attacked nothing.
        if (data.getAttackRecords().isEmpty() || data.getTicksSinceLastAttack() > 2) return CheckResult.pass(name);

        double tx = data.getLastTargetX();
        double ty = data.getLastTargetY();
        double tz = data.getLastTargetZ();
        double tw = data.getLastTargetWidth();
        double th = data.getLastTargetHeight();

        double px = data.getLastX();
        double py = data.getLastY() + EYE_HEIGHT;
        double pz = data.getLastZ();

        double halfW = tw / 2.0;
        double targetCenterY = ty + th / 2.0;

        // The box spans width tw centered on the target's X and Z, and height th from ty upward,
        // since targetCenterY plus or minus th/2 gives back ty and ty + th. An eye point inside
        // the box gives distance 0.
        double closestX = clamp(px, tx - halfW, tx + halfW);
        double closestY = clamp(py, targetCenterY - th / 2.0, targetCenterY + th / 2.0);
        double closestZ = clamp(pz, tz - halfW, tz + halfW);

        double dx = px - closestX;
        double dy = py - closestY;
        double dz = pz - closestZ;
        double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);

        double maxReach = 3.0;
        if (data.isSprinting()) maxReach += 0.5;
        // Example: target width 0.6 without sprinting allows 3.0 + 0.3 + 0.1 = 3.4, and the
        // default threshold of 0.1 flags above 3.5. A distance of 3.8 gives (3.8 - 3.4) * 5 = 2.0.
        double allowed = maxReach + halfW + MARGIN;

        double threshold = config.getThreshold() > 0 ? config.getThreshold() : MARGIN;
        if (distance > allowed + threshold) {
            double vl = Math.min(10, (distance - allowed) * 5.0);
            // The message shows "?" when the recorded attack distance is zero or below.
            return CheckResult.fail(name, vl,
                    String.format("dist=%.3f target=%s allowed=%.3f", distance,
                            data.getLastAttackDistance() > 0 ? String.format("%.3f", data.getLastAttackDistance()) : "?",
                            allowed));
        }

        return CheckResult.pass(name);
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
