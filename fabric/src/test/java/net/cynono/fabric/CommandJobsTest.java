/*
 * Drives each /cynono subcommand through console lines and checks the text it prints, both for the
 * normal case and for the mistake that subcommand must handle. Every test opens a fresh TestServer
 * in try-with-resources, so each one starts from a wiped config directory and its server is
 * stopped on close. Lines run in order, so a later line sees whatever state the earlier ones left.
 * Assertions search the whole captured output and pass that output as the failure message.
 */
package net.cynono.fabric;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** The /cynono commands and the mistakes each handles, run from the console or by a player. */
class CommandJobsTest {

    @Test
    void helpAndInfoDescribeTheModAndItsChecks() throws Exception {
        try (TestServer s = TestServer.start()) {
            s.run("/cynono", "/cynono info");
            // The version line and the start of the command list are printed together, so the
            // newline between them is part of the match.
            assertTrue(s.output().contains("CynoNo v1.0.0\nCommands:"), s.output());
            // The total counts every loaded check, while the active count depends on the config in
            // force; reloadAppliesTheEditedConfig expects 34 active once its edited file is
            // loaded.
            assertTrue(s.output().contains("Total checks: 43\nActive checks: 36"), s.output());
        }
    }

    @Test
    void commandsNeedPermissionLevelTwo() throws Exception {
        try (TestServer s = TestServer.start()) {
            // Only O is given op level 2, and "as NAME" runs a line as that player, so A should
            // get the generic unknown-command reply, as if /cynono did not exist for them.
            s.run("join A", "join O", "op O 2", "as A /cynono info", "as O /cynono info");
            assertTrue(s.output().contains("[to A] Unknown or incomplete command"), s.output());
            assertTrue(s.output().contains("[to O] === CynoNo Info ==="), s.output());
        }
    }

    @Test
    void alertsToggleStopsAlertsToOps() throws Exception {
        try (TestServer s = TestServer.start()) {
            // Alerts are switched off from the console before A's fast ground step, so the
            // violation is still recorded but no alert line may reach op O.
            s.run("join A 0.5 64 0.5", "join O 5.5 64 0.5", "op O 2", "tick 5", "/cynono alerts",
                "moves A 0.3 0 0 1 true");
            assertTrue(s.output().contains("[to console] [CynoNo] Alerts: Disabled"), s.output());
            assertTrue(s.violations("A").contains("speed:"), s.output());
            assertFalse(s.output().contains("[to O]"), s.output());
        }
    }

    @Test
    void freezeTogglesAndSkipsChecks() throws Exception {
        try (TestServer s = TestServer.start()) {
            // A is frozen before the same kind of fast ground steps that flag speed elsewhere, so
            // an empty violation list shows that the checks were skipped.
            s.run("join A 0.5 64 0.5", "tick 5", "/cynono freeze A", "moves A 0.3 0 0 2 true");
            assertTrue(s.output().contains("[to A] You have been frozen by a moderator."), s.output());
            assertTrue(s.violations("A").contains("No violations"), s.output());
            // Running freeze a second time on the same player toggles it back off.
            s.run("/cynono freeze A");
            assertTrue(s.output().contains("[to console] [CynoNo] A unfrozen"), s.output());
        }
    }

    @Test
    void kickDisconnectsThePlayer() throws Exception {
        try (TestServer s = TestServer.start()) {
            // The second kick targets a player who is already disconnected, so it must report
            // Player not found rather than disconnect anyone again.
            s.run("join A", "/cynono kick A", "/cynono kick A");
            assertTrue(s.output().contains("[disconnect A] Kicked by CynoNo\n[to console] [CynoNo] Kicked A"), s.output());
            assertTrue(s.output().contains("[to console] [CynoNo] Player not found"), s.output());
        }
    }

    @Test
    void banDisconnectsAndRefusesTheNextJoin() throws Exception {
        try (TestServer s = TestServer.start()) {
            // The ban goes onto the server ban list, and the rejoin on the same line is refused
            // with a reason that ends in permanently.
            s.run("join A", "/cynono ban A", "join A");
            assertTrue(s.output().contains("[ban list] added A by CynoNo"), s.output());
            assertTrue(s.output().contains("[disconnect A] Banned by CynoNo\nBanned by CynoNo\npermanently"), s.output());
        }
    }

    @Test
    void tempbanRefusesJoinsUntilItExpiresAndNeedsAPositiveDuration() throws Exception {
        try (TestServer s = TestServer.start()) {
            // Zero fails the argument's lower bound of 1 before the command body runs, so A is
            // still online for the valid tempban that follows.
            s.run("join A", "/cynono tempban A 0");
            assertTrue(s.output().contains("Integer must not be less than 1, found 0"), s.output());
            s.run("/cynono tempban A 1", "join A");
            assertTrue(s.output().contains("[disconnect A] Temporarily banned by CynoNo\nDuration: 1s"), s.output());
            // The refusal at join and the ban list entry both carry an expiry time that varies
            // from run to run, so only the text up to until is compared.
            assertTrue(s.output().contains("[disconnect A] Banned by CynoNo\nTempbanned: 1s\nuntil "), s.output());
            assertTrue(s.output().contains("[ban list] added A by CynoNo (tempban) until "), s.output());
            // Waiting 1100 ms outlasts the 1-second ban, so this join succeeds and A is tracked
            // again.
            s.run("wait 1100", "join A", "/cynono info");
            assertTrue(s.output().contains("Players tracked: 1"), s.output());
        }
    }

    @Test
    void spectateIsForPlayersOnly() throws Exception {
        try (TestServer s = TestServer.start()) {
            // A is an op with a player body, so spectate works; the console has no body, so the
            // same command from it gets the combined not-found-or-console reply.
            s.run("join A", "join B", "op A 2", "as A /cynono spectate B", "/cynono spectate B");
            assertTrue(s.output().contains("[to A] [CynoNo] Now spectating B"), s.output());
            assertTrue(s.output().contains("[to console] [CynoNo] Player not found or console cannot spectate"), s.output());
        }
    }

    @Test
    void violationsAndHistoryShowLiveLevelsAndStoredRows() throws Exception {
        try (TestServer s = TestServer.start()) {
            // Only A is flagged; B is online but has no rows, and Nobody never joined.
            s.run("join A 0.5 64 0.5", "join B 5.5 64 0.5", "tick 5", "moves A 0.3 0 0 1 true",
                "/cynono history A", "/cynono history B", "/cynono violations Nobody");
            // violations prints the live level with two decimals, while history prints the stored
            // row as a plain double, so 5.00 here and 5.0 below.
            assertTrue(s.violations("A").contains("speed: 5.00"), s.output());
            assertTrue(s.output().contains("=== History: A (total: 1) ===\nspeed: 5.0"), s.output());
            assertTrue(s.output().contains("No history for B"), s.output());
            assertTrue(s.output().contains("[to console] [CynoNo] Player not found"), s.output());
        }
    }

    @Test
    void reloadAppliesTheEditedConfig() throws Exception {
        try (TestServer s = TestServer.start()) {
            // The file is written after start, so only the reload can apply it: speed is switched
            // off, step kicks once its level passes max_vl 1, and the alert minimum becomes 7.
            Files.writeString(Path.of("config", "cynono.yml"), "checks:\n  entries:\n    speed:\n      enabled: false\n"
                + "    step:\n      actions: [\"kick\"]\n      max_vl: 1\nalerts:\n  min_vl: 7\n");
            s.run("join A 0.5 64 0.5", "tick 5", "/cynono reload", "moves A 0.3 0 0 2 true", "/cynono info", "/cynono debug");
            assertTrue(s.output().contains("[CynoNo] Config reloaded"), s.output());
            // The reload must take effect at once, so fast moves made after it leave no speed
            // entry.
            assertFalse(s.violations("A").contains("speed:"), s.output());
            assertTrue(s.output().contains("Active checks: 34") && s.output().contains("Min VL: 7\n"), s.output());
            // A one-block rise in a single packet trips step, and with the kick action and max_vl
            // 1 the first flag disconnects A.
            s.run("move A 1.1 65 0.5 true", "tick 1");
            assertTrue(s.output().contains("[disconnect A] CynoNo: step VL="), s.output());
        }
    }

    @Test
    void debugShowsTheCoreAndAPlayer() throws Exception {
        try (TestServer s = TestServer.start()) {
            // A joins with distinct x and z, so the debug line proves that the player's real
            // coordinates are read.
            s.run("join A 2.5 64 3.5", "/cynono debug", "/cynono debug A");
            // Core debug reports the number of checks loaded, not the number active, together with
            // the database state.
            assertTrue(s.output().contains("Checks loaded: 43\nDatabase: connected"), s.output());
            assertTrue(s.output().contains("=== Debug: A ===") && s.output().contains("Pos: 2.50 64.00 3.50"), s.output());
        }
    }
}
