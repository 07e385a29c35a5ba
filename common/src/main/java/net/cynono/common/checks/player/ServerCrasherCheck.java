package net.cynono.common.checks.player;

import net.cynono.common.checks.Check;
import net.cynono.common.config.CynoNoConfig;
import net.cynono.common.player.PlayerData;

/**
 * Flags server crash exploits such as oversized payloads, oversized sign text
 * and command block placement. This check consumes exploit flags recorded
 * on the player data.
 */
public class ServerCrasherCheck extends Check {

    public ServerCrasherCheck(CynoNoConfig.CheckEntry config) {
        super("servercrasher", Check.CheckType.PLAYER, config);
    }

    @Override
    public CheckResult check(PlayerData data) {
        if (!data.hasSuspectedExploit()) return CheckResult.pass(name);

        String exploit = data.getSuspectedExploit();
        // Cleared before classifying, so each recorded exploit is reported once.
        data.clearSuspectedExploit();

        // Severity depends on exploit type
        if (exploit.startsWith("oversized_payload")) {
            return CheckResult.fail(name, 10.0, exploit);
        }
        if (exploit.equals("oversized_sign")) {
            return CheckResult.fail(name, 8.0, "oversized_sign_text");
        }
        if (exploit.equals("command_block_placement")) {
            return CheckResult.fail(name, 5.0, "command_block_attempt");
        }

        // Unrecognised exploit kinds still fail, at the base severity.
        return CheckResult.fail(name, 5.0, exploit);
    }
}
