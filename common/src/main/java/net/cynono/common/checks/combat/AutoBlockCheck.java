package net.cynono.common.checks.combat;

import net.cynono.common.checks.Check;
import net.cynono.common.config.CynoNoConfig;
import net.cynono.common.player.PlayerData;

/**
 * Counts consecutive attacks that the player blocks within 3 ticks of, while blocking continues.
 */
public class AutoBlockCheck extends Check {

    private static final int BLOCK_AFTER_ATTACK_TICKS = 3;
    private static final int MIN_CONSECUTIVE_BLOCK_PATTERNS = 3;

    private int lastAttackResetTick;

    public AutoBlockCheck(CynoNoConfig.CheckEntry config) {
        super("autoblock", CheckType.COMBAT, config);
    }

    @Override
    public CheckResult check(PlayerData data) {
        boolean recentlyAttacked = data.getTicksSinceLastAttack() <= BLOCK_AFTER_ATTACK_TICKS;
        boolean isNowBlocking = data.isBlocking();

        // Each attack adds one, on the first blocking call within 3 ticks of it. Blocking later
        // than that keeps the streak as it is. Only not blocking resets it. The streak and the
        // last counted attack live in the player's own buffers, since one check instance serves
        // every player.
        if (recentlyAttacked && isNowBlocking && data.getBuffer(name + "_attack") != data.getLastAttackTime()) {
            data.setBuffer(name + "_attack", data.getLastAttackTime());
            data.addBuffer(name, 1);
        } else if (!isNowBlocking) {
            data.resetBuffer(name);
        }
        int consecutiveBlockPatterns = (int) data.getBuffer(name);

        if (consecutiveBlockPatterns >= MIN_CONSECUTIVE_BLOCK_PATTERNS) {
            // The vl equals the streak length, capped at 10.
            double vl = Math.min(10, consecutiveBlockPatterns);
            return CheckResult.fail(name, vl,
                    String.format("auto_block patterns=%d", consecutiveBlockPatterns));
        }

        return CheckResult.pass(name);
    }
}
