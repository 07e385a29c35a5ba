/*
 * Detects vertical movement that breaks expected physics through three sub-checks run in order: an
 * anti-kick pattern counter, a gravity prediction and a hover test. The first one that flags
 * returns its result. Before they run, check rules out states with their own vertical rules, such
 * as flight, gliding, vehicles, effects and pending velocity. All three sub-checks report through
 * failWithBuffer and share one per-player buffer under this check's name.
 */
package net.cynono.common.checks.movement;

import net.cynono.common.checks.Check;
import net.cynono.common.config.CynoNoConfig;
import net.cynono.common.player.PlayerData;
import net.cynono.common.prediction.MovementSimulationEngine;

public class FlyCheck extends Check {

    private static final double GRAVITY = 0.08;
    private static final double DRAG = 0.98;
    private static final double JUMP_VELOCITY = 0.42;
    private static final int MIN_AIR_TICKS_FOR_HOVER = 40;
    private static final double Y_TOLERANCE = 0.05;

    private final MovementSimulationEngine engine;

    public FlyCheck(CynoNoConfig.CheckEntry config, MovementSimulationEngine engine) {
        super("fly", CheckType.MOVEMENT, config);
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

        if (data.isFlying()) {
            return CheckResult.pass(name);
        }

        if (data.isElytraFlying()) {
            return CheckResult.pass(name);
        }

        if (data.isInVehicle()) {
            return CheckResult.pass(name);
        }

        // Only a negative amplifier lets the check go on past the levitation and slow falling
        // tests.
        if (data.getLevitationAmplifier() >= 0) {
            return CheckResult.pass(name);
        }

        if (data.getSlowFallingAmplifier() >= 0) {
            return CheckResult.pass(name);
        }

        if (data.getVelocityPendingTicks() > 0) {
            return CheckResult.pass(name);
        }

        // More than three ticks without movement passes, so stale positions are not judged.
        if (data.getTicksSinceLastMovement() > 3) {
            return CheckResult.pass(name);
        }

        // Anti-kick runs first so that its per-player count is updated on every tick that reaches
        // this point, even when a later sub-check would flag.
        CheckResult antiKick = checkAntiKick(data);
        if (antiKick.flagged()) return antiKick;

        CheckResult gravity = checkGravity(data);
        if (gravity.flagged()) return gravity;

        CheckResult hover = checkHover(data);
        if (hover.flagged()) return hover;

        return CheckResult.pass(name);
    }

    private CheckResult checkGravity(PlayerData data) {
        if (data.isLastOnGround()) {
            return CheckResult.pass(name);
        }

        // At least three air ticks are needed, so the first steps of an airborne stretch are not
        // judged.
        if (data.getAirTicks() < 3) {
            return CheckResult.pass(name);
        }

        double dy = data.getLastY() - data.getLastLastY();
        double prevDy = data.getLastLastY() - data.getLastLastLastY();

        if (engine.isInWater(data.getLastX(), data.getLastY(), data.getLastZ())) {
            return CheckResult.pass(name);
        }

        if (engine.isOnLadder(data.getLastX(), data.getLastY(), data.getLastZ())) {
            return CheckResult.pass(name);
        }

        double expectedDy;
        if (data.getAirTicks() == 1 && Math.abs(prevDy) < 0.005) {
            expectedDy = JUMP_VELOCITY;
        } else {
            // Each step should lose 0.08 and then be scaled by 0.98: a previous step of 0.42
            // predicts (0.42 - 0.08) * 0.98 = 0.3332.
            expectedDy = (prevDy - GRAVITY) * DRAG;
        }

        // Only rising predictions are judged. A step of 0.45 against 0.3332 clears the 0.05
        // tolerance and adds a raw level of (0.45 - 0.3332) * 20 = 2.34.
        if (expectedDy > 0 && dy > expectedDy + Y_TOLERANCE) {
            double excess = dy - expectedDy;
            return failWithBuffer(data, Math.min(10.0, excess * 20.0),
                    String.format("y_too_high dy=%.4f expected=%.4f airTicks=%d",
                            dy, expectedDy, data.getAirTicks()));
        }

        return CheckResult.pass(name);
    }

    private CheckResult checkHover(PlayerData data) {
        if (data.isLastOnGround()) {
            return CheckResult.pass(name);
        }

        if (data.getAirTicks() < MIN_AIR_TICKS_FOR_HOVER) {
            return CheckResult.pass(name);
        }

        // Treading water or holding still on a ladder is not hovering.
        if (engine.isInWater(data.getLastX(), data.getLastY(), data.getLastZ())
                || engine.isOnLadder(data.getLastX(), data.getLastY(), data.getLastZ())) {
            return CheckResult.pass(name);
        }

        double dy = data.getLastY() - data.getLastLastY();
        if (Math.abs(dy) < Y_TOLERANCE) {
            // The raw level is zero at the fortieth air tick. 60 air ticks give 2.0.
            double vl = Math.min(10.0, (data.getAirTicks() - MIN_AIR_TICKS_FOR_HOVER) * 0.1);
            return failWithBuffer(data, vl,
                    String.format("hovering airTicks=%d dy=%.4f", data.getAirTicks(), dy));
        }

        return CheckResult.pass(name);
    }

    private CheckResult checkAntiKick(PlayerData data) {
        if (data.isLastOnGround()) {
            return CheckResult.pass(name);
        }

        if (data.getAirTicks() < 10) {
            return CheckResult.pass(name);
        }

        // Sinking or swimming slowly in water gives the same small vertical steps.
        if (engine.isInWater(data.getLastX(), data.getLastY(), data.getLastZ())) {
            return CheckResult.pass(name);
        }

        double dy = data.getLastY() - data.getLastLastY();

        boolean meteorPattern = Math.abs(dy - (-0.0313)) < 0.003;
        boolean wurstDown = Math.abs(dy - (-0.035)) < 0.005;
        boolean wurstUp = Math.abs(dy - 0.035) < 0.005;
        // This range, any step between 0.02 and 0.05 in size, also covers every value the three
        // narrower tests match.
        boolean microMove = Math.abs(dy) > 0.02 && Math.abs(dy) < 0.05;

        if (meteorPattern || wurstDown || wurstUp || microMove) {
            data.setAntiKickCount(data.getAntiKickCount() + 1);
        } else if (Math.abs(dy) > 0.1) {
            data.setAntiKickCount(0);
        }

        if (data.getAntiKickCount() >= 3) {
            // Three matching ticks give a raw level of 6.
            double vl = Math.min(10, data.getAntiKickCount() * 2);
            return failWithBuffer(data, vl,
                    String.format("anti_kick_pattern dy=%.5f count=%d", dy, data.getAntiKickCount()));
        }

        return CheckResult.pass(name);
    }

    /**
     * Raw levels build up in a buffer capped at 10, and nothing is reported until the buffer
     * reaches 5. On a report, the level is the smaller of the raw level and half the buffer, and
     * the buffer keeps 90%. For example, a buffer of 3 plus 2.34 becomes 5.34, reports 2.34 and
     * stores 4.81.
     */
    private CheckResult failWithBuffer(PlayerData data, double rawVl, String detail) {
        double buf = data.getBuffer(name);
        buf += rawVl;
        if (buf > 10.0) buf = 10.0;
        data.setBuffer(name, buf);

        if (buf < 5.0) {
            return CheckResult.pass(name);
        }

        double vl = Math.min(rawVl, buf / 2.0);
        data.setBuffer(name, buf * 0.9);

        return CheckResult.fail(name, vl, detail);
    }
}
