/*
 * Checks what happens after a check flags. The tick loop decays levels once flagging stops. A
 * check's actions then run: notify sends the alert to ops only, setback teleports the player to
 * their last safe position and later moves are measured from there, and the ban action gives a
 * tempban up to the threshold and a permanent ban after it, each refused again at join.
 */
package net.cynono.fabric;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The tick loop's decay and the actions a check's total sets off. */
class PunishmentJobsTest {

    /**
     * One 0.3 step on the ground, which flags speed at VL 5 as the notify test shows.
     */
    private static final String FAST = "moves A 0.3 0 0 1 true";

    @Test
    void levelsDecayOnceTheChecksStopFlagging() throws Exception {
        try (TestServer s = TestServer.withConfig("checks:\n  entries:\n    speed:\n      decay_ticks: 1\n      max_vl: 100\n")) {
            // With decay_ticks 1, the level after the fast step must fall over the four ticks, and
            // it is expected at 3.00 rather than at zero.
            s.run("join A 0.5 64 0.5", "tick 5", FAST, "move A 0.8 64 0.5 true", "tick 4");
            assertTrue(s.violations("A").contains("speed: 3.00"), s.output());
        }
    }

    @Test
    void notifyAlertsOpsAndSetbackReturnsToTheLastSafePosition() throws Exception {
        try (TestServer s = TestServer.start()) {
            // Three still moves on the ground give A a safe spot at 0.5 64 0.5; then one fast step
            // flags, op O gets the alert, and A is teleported back there.
            s.run("join A 0.5 64 0.5", "join O 5.5 64 0.5", "op O 2", "tick 5", "moves A 0 0 0 3 true", FAST);
            assertTrue(s.output().contains("[to O] [CynoNo] [CynoNo] speed VL=5 (offense #1)"), s.output());
            assertFalse(s.output().contains("[to A] [CynoNo]"), s.output());
            assertTrue(s.output().contains("[teleport A] 0.5 64.0 0.5"), s.output());
        }
    }

    @Test
    void walkingOnFromTheSetbackSpotIsNotJudgedAsAJumpFromTheFlaggedOne() throws Exception {
        try (TestServer s = TestServer.start()) {
            // A walks four 0.1 steps, flags with a 0.6 step and is set back to its last safe spot;
            // the six 0.1 steps that follow are measured from that spot, so the level stays at the
            // one flag's 5.00.
            s.run("join A 3.5 64 0.5", "tick 6", "moves A 0.1 0 0 4 true", "moves A 0.6 0 0 1 true", "moves A 0.1 0 0 6 true");
            assertTrue(s.violations("A").contains("speed: 5.00"), s.output());
        }
    }

    @Test
    void banActionTempbansWithinTheThresholdThenBansForGoodAndEachIsRefusedAtJoin() throws Exception {
        // A ban action with max_vl 3 and a tempban threshold of 1 makes the first offense a
        // 1-second tempban and the next a permanent ban.
        try (TestServer s = TestServer.withConfig("checks:\n  entries:\n    speed:\n      actions: [\"ban\"]\n      max_vl: 3\n"
                + "punishment:\n  tempban_threshold: 1\n  tempban_duration_seconds: 1\n")) {
            s.run("join A 0.5 64 0.5", "tick 5", FAST, "join A");
            // A 1-second tempban shows as 0h in the kick message.
            assertTrue(s.output().contains("[disconnect A] CynoNo Tempban (0h): speed VL=5"), s.output());
            assertTrue(s.output().contains("[disconnect A] Banned by CynoNo\nCynoNo: speed VL=5\nuntil "), s.output());
            // After the tempban runs out, A rejoins and flags again, and this second offense bans
            // for good.
            s.run("wait 1100", "join A 0.5 64 0.5", "tick 5", FAST, "join A");
            assertTrue(s.output().contains("[disconnect A] CynoNo Banned: speed VL=5"), s.output());
            assertTrue(s.output().contains("[disconnect A] Banned by CynoNo\nCynoNo: speed VL=5\npermanently"), s.output());
        }
    }
}
