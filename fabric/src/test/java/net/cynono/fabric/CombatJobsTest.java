/*
 * Each test starts a TestServer in try-with-resources, feeds it text commands and reads back a
 * player's violations or the full log. near joins player A at 0.5 64 0.5 and places entity 100 on
 * the same row at a chosen x, so the attack distance is that x minus 0.5. Assertions look for a
 * "checkname:" entry in s.violations, and pass s.output() as the failure message so a failing run
 * prints the whole log. withChecks starts a server with the named check enabled.
 */
package net.cynono.fabric;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Each combat check flags the way jobs.md describes, on the stand-in server. */
class CombatJobsTest {

    private static final String JOIN = "join A 0.5 64 0.5";

    /**
     * Five ticks after the spawn let the join and spawn take effect before the first command; a
     * spawn x of 1.5 puts the target 1 block from A, 4.5 puts it 4 blocks away.
     */
    private static TestServer near(TestServer s, String spawnX) throws InterruptedException {
        return s.run(JOIN, "spawn 100 " + spawnX + " 64 0.5", "tick 5");
    }

    @Test
    void killAuraFlagsQuickAttacksWithABigTurnButNotNoisyAim() throws Exception {
        try (TestServer s = TestServer.start()) {
            // Three attacks one tick apart, with a 90 degree turn between the first and the
            // second.
            near(s, "1.5").run("attack A 100", "tick 1", "look A 90 0", "attack A 100", "tick 1", "attack A 100", "tick 1");
            assertTrue(s.violations("A").contains("killaura:"), s.output());
            s.run("join B 0.5 64 0.5", "tick 5", "attack B 100", "tick 1", "attack B 100", "tick 1", "attack B 100", "tick 1");
            // B turns by small, uneven steps of i * 0.37 + (i % 3) * 0.11 degrees, with no large
            // turn between its attacks.
            for (int i = 0; i < 20; i++) s.run("look B " + (i * 0.37 + i % 3 * 0.11) + " 0", "tick 1");
            assertFalse(s.violations("B").contains("killaura:"), s.output());
        }
    }

    @Test
    void reachFlagsAHitFourBlocksAwayWithTheDefaultConfig() throws Exception {
        try (TestServer s = TestServer.start()) {
            near(s, "4.5").run("attack A 100", "tick 1");
            assertTrue(s.violations("A").contains("reach:"), s.output());
        }
    }

    @Test
    void aimAssistFlagsSwingsWithoutTurning() throws Exception {
        try (TestServer s = TestServer.start()) {
            s.run(JOIN, "tick 5");
            // Ten swings with no look command among them.
            for (int i = 0; i < 10; i++) s.run("swing A");
            s.run("tick 1");
            assertTrue(s.violations("A").contains("aimassist:"), s.output());
        }
    }

    @Test
    void autoBlockFlagsAttackingWhileBlockingWithOthersOnlineButNotOneBlockHit() throws Exception {
        try (TestServer s = TestServer.start()) {
            // B joins 5 blocks away so another player is online; a single attack while blocking,
            // followed by three ticks, must not flag.
            near(s, "1.5").run("join B 5.5 64 0.5", "set A blocking true", "attack A 100", "tick 3");
            assertFalse(s.violations("A").contains("autoblock:"), s.output());
            s.run("attack A 100", "tick 1", "attack A 100", "tick 1");
            assertTrue(s.violations("A").contains("autoblock:"), s.output());
        }
    }

    @Test
    void criticalsFlagsAnAllCriticalHitRateButNotGroundHits() throws Exception {
        try (TestServer s = TestServer.withChecks("criticals")) {
            // G joins one block from A along z; A moves down 0.1 three times without claiming
            // ground, then both attack entity 100 on each of 20 ticks.
            near(s, "1.5").run("join G 0.5 64 1.5", "tick 1", "moves A 0 -0.1 0 3 false");
            for (int i = 0; i < 20; i++) s.run("attack A 100", "attack G 100", "tick 1");
            // The crit-rate flag is found by its detail in the stored rows; up to 200 are read.
            var rows = CynoNoMod.INSTANCE.getDatabaseManager().getViolations(MovementJobsTest.uuid(s, "A"), 200, 0);
            assertTrue(rows.stream().anyMatch(r -> r.detail().startsWith("suspicious_crit_rate")), s.output());
            assertFalse(s.violations("G").contains("criticals:"), s.output());
        }
    }

    @Test
    void criticalsFlagsACriticalHitWhileClaimingGround() throws Exception {
        try (TestServer s = TestServer.withChecks("criticals")) {
            // A falls without ground, attacks, then claims ground at 63.6 in the same tick.
            near(s, "1.5").run("moves A 0 -0.2 0 2 false", "attack A 100", "move A 0.5 63.6 0.5 true", "tick 1");
            assertTrue(s.violations("A").contains("criticals:"), s.output());
        }
    }

    @Test
    void velocityAndAntiKnockbackFlagIgnoredKnockbackButNotAPartialPushAndThePushIsExempt() throws Exception {
        try (TestServer s = TestServer.start()) {
            // Both players get the same push of 0.4 up and 0.8 along z; M moves only 0.6 of it
            // along z while A never moves.
            s.run(JOIN, "join M 0.5 64 4.5", "tick 5", "velocity A 0 0.4 0.8", "velocity M 0 0.4 0.8",
                "move M 0.5 64.4 5.1 false", "tick 2", "set A health 15", "tick 3");
            String a = s.violations("A");
            assertTrue(a.contains("velocity:") && a.contains("antiknockback:"), s.output());
            String m = s.violations("M");
            assertFalse(m.contains("velocity:") || m.contains("antiknockback:"), s.output());
            assertFalse(m.contains("speed:") || m.contains("fly:"), "knockback exempts the push itself: " + m);
        }
    }

    @Test
    void hitBoxesFlagsAHitAtFourPointThreeButNotAFreshPlayer() throws Exception {
        try (TestServer s = TestServer.start()) {
            // The target is 4.3 blocks from A; B joins but never attacks.
            near(s, "4.8").run("join B 0.5 64 3.5", "attack A 100", "tick 2");
            assertTrue(s.violations("A").contains("hitboxes:"), s.output());
            assertFalse(s.violations("B").contains("hitboxes:"), s.output());
        }
    }

    @Test
    void autoClickerFlagsFiveHitsFiftyMillisApartButNotEightyApart() throws Exception {
        try (TestServer s = TestServer.start()) {
            near(s, "1.5");
            // Five attacks, one tick apart.
            for (int i = 0; i < 5; i++) s.run("attack A 100", "tick 1");
            assertTrue(s.violations("A").contains("autoclicker:"), s.output());
            s.run("join B 0.5 64 0.5", "tick 5");
            for (int i = 0; i < 5; i++) s.run("attack B 100", "wait 80");
            assertFalse(s.violations("B").contains("autoclicker:"), "four gaps of 80 ms are 12.5 cps: " + s.output());
        }
    }

    @Test
    void backtrackFlagsAHitOnATargetThreeBlocksAway() throws Exception {
        try (TestServer s = TestServer.start()) {
            // The target is 3 blocks away.
            near(s, "3.5").run("attack A 100", "tick 1");
            assertTrue(s.violations("A").contains("backtrack:"), s.output());
        }
    }

    @Test
    void triggerBotFlagsHitsFiftyMillisApart() throws Exception {
        try (TestServer s = TestServer.start()) {
            // Two attacks one tick apart, then five ticks before the violations are read.
            near(s, "1.5").run("attack A 100", "tick 1", "attack A 100", "tick 5");
            assertTrue(s.violations("A").contains("triggerbot:"), s.output());
        }
    }

    @Test
    void bowAimbotFlagsTwoHitsWithoutTurning() throws Exception {
        try (TestServer s = TestServer.start()) {
            // Two attacks 100 ms apart with no turn between them.
            near(s, "1.5").run("attack A 100", "wait 100", "attack A 100", "tick 1");
            assertTrue(s.violations("A").contains("bowaimbot:"), s.output());
        }
    }

    @Test
    void tpAuraFlagsAJumpInTargetDistance() throws Exception {
        try (TestServer s = TestServer.start()) {
            // Entity 101 is 3 blocks away against 1 block for entity 100, so the third attack
            // jumps 2 blocks in target distance.
            near(s, "1.5").run("spawn 101 3.5 64 0.5", "attack A 100", "tick 1", "attack A 100", "tick 1", "attack A 101", "tick 1");
            assertTrue(s.violations("A").contains("tpaura:"), s.output());
        }
    }

    @Test
    void multiAuraFlagsTwoTargetsInOneTickAndKicks() throws Exception {
        try (TestServer s = TestServer.start()) {
            // Entity 101 is one block from A along z, and both targets are hit before the same
            // tick; the assertion expects A to be disconnected with multiaura at VL 5.
            near(s, "1.5").run("spawn 101 0.5 64 1.5", "attack A 100", "attack A 101", "tick 1");
            assertTrue(s.output().contains("[disconnect A] CynoNo: multiaura VL=5"), s.output());
        }
    }
}
