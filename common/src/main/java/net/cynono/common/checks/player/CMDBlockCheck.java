/*
 * Turns a suspected exploit label already stored on the player data into a verdict. The four
 * command and structure block labels fail with weight 8, an oversized sign fails with weight 6,
 * and any other label passes.
 */
package net.cynono.common.checks.player;

import net.cynono.common.checks.Check;
import net.cynono.common.config.CynoNoConfig;
import net.cynono.common.player.PlayerData;

public class CMDBlockCheck extends Check {
    public CMDBlockCheck(CynoNoConfig.CheckEntry config) {
        super("cmdblock", CheckType.PLAYER, config);
    }

    @Override
    public CheckResult check(PlayerData data) {
        if (!data.hasSuspectedExploit()) return CheckResult.pass(name);

        String exploit = data.getSuspectedExploit();
        // Labels are compared with equals, so a label differing only in case passes.
        if (exploit.equals("command_block") || exploit.equals("command_minecart") ||
            exploit.equals("structure_block") || exploit.equals("command_block_placement")) {
            return CheckResult.fail(name, 8.0, exploit);
        }

        if (exploit.equals("oversized_sign")) {
            return CheckResult.fail(name, 6.0, "oversized_sign_text");
        }

        return CheckResult.pass(name);
    }
}
