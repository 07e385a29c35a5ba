/*
 * Limits how far a player may rise in one move. Rises above the jump height fail hard, and that
 * height is raised by jump boost. Rises above the step height fail when the last input shows no
 * jump. Teleports, game modes 1 and 3, vehicles and pending velocity are exempt.
 */
package net.cynono.common.checks.movement;

import net.cynono.common.checks.Check;
import net.cynono.common.config.CynoNoConfig;
import net.cynono.common.player.PlayerData;

public class StepCheck extends Check {

    private static final double MAX_STEP_HEIGHT = 0.6;
    private static final double MAX_JUMP_HEIGHT = 1.25;
    /**
     * An amplifier of 1 adds 0.4, which raises the limit to 1.65.
     */
    private static final double JUMP_BOOST_PER_LEVEL = 0.2;

    public StepCheck(CynoNoConfig.CheckEntry config) {
        super("step", CheckType.MOVEMENT, config);
    }

    @Override
    public CheckResult check(PlayerData data) {
        if (data.isTeleporting() || data.getTicksSinceLastTeleport() < 5) {
            return CheckResult.pass(name);
        }

        if (data.getGameMode() == 1 || data.getGameMode() == 3) {
            return CheckResult.pass(name);
        }

        if (data.isInVehicle()) {
            return CheckResult.pass(name);
        }

        if (data.getVelocityPendingTicks() > 0) {
            return CheckResult.pass(name);
        }

        double dy = data.getLastY() - data.getLastLastY();

        // Level and downward moves always pass.
        if (dy <= 0) return CheckResult.pass(name);

        double maxAllowed = MAX_JUMP_HEIGHT;
        int jumpAmp = data.getJumpAmplifier();
        if (jumpAmp >= 0) {
            maxAllowed += (JUMP_BOOST_PER_LEVEL * (jumpAmp + 1));
        }

        if (dy > maxAllowed) {
            // Rising 1.5 without boost is 0.25 over and gives vl 5; 0.5 over hits the cap of 10.
            double vl = Math.min(10.0, (dy - maxAllowed) * 20);
            return CheckResult.fail(name, vl,
                String.format("step=%.3f max=%.3f", dy, maxAllowed));
        }

        // A rise between 0.6 and the jump limit needs jump input. Rising 0.9 without it gives vl
        // 3.0.
        if (dy > MAX_STEP_HEIGHT && !isJumping(data)) {
            double vl = Math.min(5.0, (dy - MAX_STEP_HEIGHT) * 10);
            return CheckResult.fail(name, vl,
                String.format("step=%.3f max=%.3f", dy, MAX_STEP_HEIGHT));
        }

        return CheckResult.pass(name);
    }

    private boolean isJumping(PlayerData data) {
        // A missing input counts as not jumping.
        return data.getLastInput() != null && data.getLastInput().jumping();
    }
}
