/*
 * Flags the last two attack records when they are under 500 ms apart and their yaw and pitch each
 * differ by less than 0.1 degrees; older records are not read.
 */
package net.cynono.common.checks.combat;

import java.util.List;

import net.cynono.common.checks.Check;
import net.cynono.common.config.CynoNoConfig;
import net.cynono.common.player.PlayerData;

public class BowAimbotCheck extends Check {

    private static final long MAX_DRAW_TO_ATTACK = 500;

    public BowAimbotCheck(CynoNoConfig.CheckEntry config) {
        super("bowaimbot", CheckType.COMBAT, config);
    }

    @Override
    public CheckResult check(PlayerData data) {
        if (data.getAttackRecords().size() < 2) return CheckResult.pass(name);

        List<PlayerData.AttackRecord> records = data.getAttackRecords();
        PlayerData.AttackRecord latest = records.get(records.size() - 1);
        PlayerData.AttackRecord prev = records.get(records.size() - 2);

        long timeBetween = latest.timestamp() - prev.timestamp();
        // Equal or reversed timestamps are skipped. vl falls as the gap grows: 100 ms gives (500 -
        // 100) / 50 = 8, and only a gap near zero approaches 10.
        if (timeBetween > 0 && timeBetween < MAX_DRAW_TO_ATTACK) {
            float yawDiff = Math.abs(latest.yaw() - prev.yaw());
            float pitchDiff = Math.abs(latest.pitch() - prev.pitch());
            if (yawDiff < 0.1f && pitchDiff < 0.1f) {
                double vl = Math.min(10, (MAX_DRAW_TO_ATTACK - timeBetween) / 50.0);
                return CheckResult.fail(name, vl,
                        String.format("bow_lock time=%dms yaw=%.2f pitch=%.2f", timeBetween, yawDiff, pitchDiff));
            }
        }

        return CheckResult.pass(name);
    }
}
