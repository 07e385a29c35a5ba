package net.cynono.common.checks.movement;

import net.cynono.common.checks.Check;
import net.cynono.common.config.CynoNoConfig;
import net.cynono.common.player.PlayerData;
import net.cynono.common.prediction.MovementSimulationEngine;

public class NoFallCheck extends Check {

    private static final double MIN_FALL_PER_TICK = 0.1;
    private static final double DAMAGE_THRESHOLD = 3.0;

    private final MovementSimulationEngine engine;

    public NoFallCheck(CynoNoConfig.CheckEntry config, MovementSimulationEngine engine) {
        super("nofall", CheckType.MOVEMENT, config);
        this.engine = engine;
    }

    @Override
    public CheckResult check(PlayerData data) {
        if (data.isTeleporting() || data.getTicksSinceLastTeleport() < 5) {
            return CheckResult.pass(name);
        }

        if (data.getGameMode() == 1 || data.getGameMode() == 3) {
            return CheckResult.pass(name);
        }

        if (data.isInVehicle() || data.isElytraFlying()) {
            return CheckResult.pass(name);
        }

        if (data.getSlowFallingAmplifier() >= 0 || data.getLevitationAmplifier() >= 0) {
            return CheckResult.pass(name);
        }

        if (data.getVelocityPendingTicks() > 0) {
            return CheckResult.pass(name);
        }

        boolean claimsOnGround = data.isLastOnGround();
        double dy = data.getLastY() - data.getLastLastY();

        // Water, ladders and cobwebs stop fall damage. These clear the stored fall distance and
        // the buffer.
        if (engine.isInWater(data.getLastX(), data.getLastY(), data.getLastZ())) {
            data.resetFallDistance();
            data.resetBuffer(name);
            return CheckResult.pass(name);
        }

        if (engine.isOnLadder(data.getLastX(), data.getLastY(), data.getLastZ())) {
            data.resetFallDistance();
            data.resetBuffer(name);
            return CheckResult.pass(name);
        }

        if (engine.isInCobweb(data.getLastX(), data.getLastY(), data.getLastZ())) {
            data.resetFallDistance();
            data.resetBuffer(name);
            return CheckResult.pass(name);
        }

        // A ground claim with a block under the feet is a landing, not a spoof.
        boolean groundBelow = engine.isOnGround(data.getLastX(), data.getLastY(), data.getLastZ());

        // Claiming ground with no block below while still dropping more than 0.1 per tick is a
        // spoof. This runs before accumulation, so that drop is not added to the fall distance. A
        // drop of 0.6 gives a level of 3.
        if (claimsOnGround && !groundBelow && dy < -MIN_FALL_PER_TICK) {
            double vl = Math.min(10.0, Math.abs(dy) * 5.0);
            data.resetFallDistance();
            return CheckResult.fail(name, vl, String.format("ground_spoof dy=%.3f airTicks=%d",
                    dy, data.getAirTicks()));
        }

        // Fall distance only accumulates on descending ticks not claimed as ground.
        if (!claimsOnGround && dy < 0) {
            data.addFallDistance(Math.abs(dy));
        }

        // A ground claim with no block below, right after a fall of 0.5 to 3 blocks, is judged.
        // Shorter falls score higher. For example, fd 1.0 gives (3 - 1) * 2 = 4, within the cap of 5.
        if (claimsOnGround && !groundBelow && data.getFallDistance() > 0.5 && data.getFallDistance() < DAMAGE_THRESHOLD
                && data.getAirTicks() == 0 && data.getTicksSinceLastMovement() < 2) {
            double fallDistance = data.getFallDistance();
            double vl = Math.min(5.0, (DAMAGE_THRESHOLD - fallDistance) * 2.0);
            data.resetFallDistance();
            return CheckResult.fail(name, vl, String.format("fall_distance_reset fd=%.2f",
                    fallDistance));
        }

        // Any other ground tick clears the fall distance, so the next fall starts from zero.
        if (claimsOnGround) {
            data.resetFallDistance();
        }

        data.multiplyBuffer(name, 0.9);
        return CheckResult.pass(name);
    }
}
