/*
 * Judges critical attacks by where the attacker was (in water or on a ladder, on the ground, or
 * barely airborne after a short fall), then by the share of crits over all attacks. Teleports, the
 * 5 ticks after one, non-critical attacks and game modes 1 and 3 pass. A per-player buffer under
 * this check's name builds up the ground and fake-fall cases, is halved after each of their flags,
 * and decays by 0.9 on a crit that reaches the end.
 */
package net.cynono.common.checks.combat;

import net.cynono.common.checks.Check;
import net.cynono.common.config.CynoNoConfig;
import net.cynono.common.player.PlayerData;
import net.cynono.common.prediction.MovementSimulationEngine;

public class CriticalsCheck extends Check {

    private static final double CRIT_RATE_THRESHOLD = 0.90;
    private static final int MIN_ATTACKS_FOR_RATE = 20;

    /**
     * Used only to test the last position for water and ladders.
     */
    private final MovementSimulationEngine engine;

    public CriticalsCheck(CynoNoConfig.CheckEntry config, MovementSimulationEngine engine) {
        super("criticals", CheckType.COMBAT, config);
        this.engine = engine;
    }

    @Override
    public CheckResult check(PlayerData data) {
        if (data.isTeleporting() || data.getTicksSinceLastTeleport() < 5) return CheckResult.pass(name);
        if (!data.isLastAttackCritical()) return CheckResult.pass(name);
        if (data.getGameMode() == 1 || data.getGameMode() == 3) return CheckResult.pass(name);

        boolean onGround = data.isLastOnGround();
        double dy = data.getLastY() - data.getLastLastY();
        boolean inWater = engine.isInWater(data.getLastX(), data.getLastY(), data.getLastZ());
        boolean onLadder = engine.isOnLadder(data.getLastX(), data.getLastY(), data.getLastZ());

        if (inWater || onLadder) {
            // Every crit here fails at a fixed vl 2.0 whatever the buffer holds; the buffer is
            // still halved.
            data.multiplyBuffer(name, 0.5);
            return CheckResult.fail(name, 2.0, "crit_while_in_water_or_ladder");
        }

        if (onGround) {
            // From an empty buffer the returned total is 2.0, above 1.5, so even a first ground
            // crit flags with vl 2.0.
            double buffer = data.addBuffer(name, 2.0);
            if (buffer > 1.5) {
                data.multiplyBuffer(name, 0.5);
                return CheckResult.fail(name, Math.min(8, buffer),
                        String.format("crit_on_ground dy=%.3f buf=%.1f", dy, buffer));
            }
            return CheckResult.pass(name);
        }

        // Fake fall criticals: only a tiny falling velocity just before an airborne attack
        if (data.getAirTicks() <= 1 && dy >= 0) {
            double[] preVy = data.getPreAttackYVelocity();
            if (data.getPreAttackYVelocityCount() >= 2) {
                boolean wasFalling = preVy[0] < 0 && preVy[1] < 0;
                if (wasFalling && Math.abs(preVy[0]) < 0.15) {
                    // From an empty buffer 1.5 is not above 1.5, so one such crit alone passes; a
                    // second before any decay makes 3.0 and flags.
                    double buffer = data.addBuffer(name, 1.5);
                    if (buffer > 1.5) {
                        data.multiplyBuffer(name, 0.5);
                        return CheckResult.fail(name, Math.min(8, buffer),
                                String.format("fake_fall_crit preVy=%.3f buf=%.1f", preVy[0], buffer));
                    }
                    return CheckResult.pass(name);
                }
            }
        }

        // Check overall crit rate
        if (data.getTotalAttacks() >= MIN_ATTACKS_FOR_RATE) {
            double critRate = (double) data.getTotalCriticalHits() / data.getTotalAttacks();
            if (critRate > CRIT_RATE_THRESHOLD) {
                // The rate is at most 1.0, so this vl never passes 5; a rate of 0.95 gives 4.75.
                return CheckResult.fail(name, Math.min(6, critRate * 5),
                        String.format("suspicious_crit_rate=%.2f attacks=%d", critRate, data.getTotalAttacks()));
            }
        }

        data.multiplyBuffer(name, 0.9);
        return CheckResult.pass(name);
    }
}
