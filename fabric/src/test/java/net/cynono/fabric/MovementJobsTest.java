/*
 * Runs each movement check through one case that must flag and, where a check has a lawful
 * look-alike, a case that must not. Players are placed by join coordinates and blocks by block
 * lines, moves arrive as packets, and tick lines advance the server's tick loop. withChecks
 * narrows the config to the named checks where other checks would also react to the same moves.
 * Results are read back through /cynono violations, or from the database when the detail string
 * matters.
 */
package net.cynono.fabric;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Each movement check flags the way jobs.md describes, on the stand-in server. */
class MovementJobsTest {

    /**
     * The main player stands at x 0.5, z 0.5, the centre of block column 0,0, with feet at y 64.
     */
    private static final String JOIN = "join A 0.5 64 0.5";

    @Test
    void flyFlagsARiseThatBeatsGravity() throws Exception {
        try (TestServer s = TestServer.start()) {
            s.run(JOIN, "tick 5", "moves A 0 0.1 0 3 false", "moves A 0 0.59 0 1 false");
            assertTrue(s.violations("A").contains("fly:"), s.output());
        }
    }

    @Test
    void flyLeavesTreadingWaterHoldingALadderAndSinkingInWaterAlone() throws Exception {
        try (TestServer s = TestServer.start()) {
            s.run("block 4 64 0 minecraft:ladder");
            // Water fills y 60 to 65 at x 0 and at x 8, and a ladder stands at x 4: A treads
            // water, L holds the ladder, and S sinks through water with nothing else to hold.
            for (int y = 60; y < 66; y++) s.run("block 0 " + y + " 0 minecraft:water", "block 8 " + y + " 0 minecraft:water");
            s.run(JOIN, "join L 4.5 64 0.5", "join S 8.5 64 0.5", "tick 5");
            for (int i = 0; i < 60; i++) {
                // Each pass sends one move per player and then one tick, for 60 ticks; S drops
                // 0.03 a pass, from y 64 at i = 0 to 62.23 at i = 59.
                s.run("move A 0.5 64 0.5 false", "move L 4.5 64 0.5 false", "move S 8.5 " + (64 - 0.03 * i) + " 0.5 false", "tick 1");
            }
            for (String name : new String[]{"A", "L", "S"}) assertFalse(s.violations(name).contains("fly:"), s.output());
        }
    }

    @Test
    void speedFlagsRunningTooFastOnTheGroundButNotWalkingOrFlying() throws Exception {
        try (TestServer s = TestServer.start()) {
            // W steps 0.21 against A's 0.3, so the speed limit must lie between them; F is flying,
            // which must exempt its 0.5 air steps.
            s.run(JOIN, "join W 0.5 64 4.5", "join F 0.5 70 8.5", "set F flying true", "tick 5",
                "moves A 0.3 0 0 3 true", "moves W 0.21 0 0 3 true", "moves F 0.5 0 0 3 false");
            assertTrue(s.violations("A").contains("speed:"), s.output());
            assertFalse(s.violations("W").contains("speed:"), s.output());
            assertFalse(s.violations("F").contains("speed:"), s.output());
        }
    }

    @Test
    void noFallFlagsClaimingGroundWhileDroppingButNotALanding() throws Exception {
        // Only nofall is enabled, so any violation seen comes from that check alone.
        try (TestServer s = TestServer.withChecks("nofall")) {
            // A claims ground while dropping 0.5 with nothing below it; L falls from y 66 to 64.5
            // in three air steps, then lands at 64.0 on the stone at y 63, and that ground claim
            // is lawful.
            s.run("block 4 63 0 minecraft:stone", JOIN, "join L 4.5 66 0.5", "tick 5",
                "moves A 0 -0.5 0 1 true", "moves L 0 -0.5 0 3 false", "moves L 0 -0.5 0 1 true");
            assertTrue(s.violations("A").contains("nofall:"), s.output());
            assertFalse(s.violations("L").contains("nofall:"), s.output());
        }
    }

    @Test
    void stepFlagsAFullBlockRiseInOnePacket() throws Exception {
        try (TestServer s = TestServer.start()) {
            // Feet rise from y 64 to 65 in one packet that claims ground.
            s.run(JOIN, "tick 5", "move A 0.5 65 0.5 true", "tick 1");
            assertTrue(s.violations("A").contains("step:"), s.output());
        }
    }

    @Test
    void jesusFlagsStandingOnWaterButNotOnStone() throws Exception {
        try (TestServer s = TestServer.withChecks("jesus")) {
            // A stands on water, B on stone and P on a lily pad floating on water, where P's y is
            // 64 plus the pad's 1.5/16-block height.
            s.run("block 0 63 0 minecraft:water", "block 4 63 0 minecraft:stone", "block 8 63 0 minecraft:water",
                "block 8 64 0 minecraft:lily_pad", JOIN, "join B 4.5 64 0.5", "join P 8.5 64.09375 0.5", "tick 6");
            assertTrue(s.violations("A").contains("jesus:"), s.output());
            assertFalse(s.violations("B").contains("jesus:"), s.output());
            assertFalse(s.violations("P").contains("jesus:"), "a lily pad carries the player: " + s.output());
        }
    }

    @Test
    void elytraFlyFlagsLevelGlidingButNotAClimbThatTradesSpeed() throws Exception {
        try (TestServer s = TestServer.withChecks("elytrafly")) {
            // A glides level at 0.5 per step with elytra, which must flag.
            s.run(JOIN, "join C 0.5 100 8.5", "tick 5", "set A elytra true", "set C elytra true", "moves A 0.5 0 0 3 false");
            assertTrue(s.violations("A").contains("elytrafly:"), s.output());
            // C dives to x 2.5, y 99, then pitches 30 degrees up facing +x and climbs while its
            // forward steps shrink from 0.9 to 0.8 to 0.7, trading speed for height.
            s.run("moves C 1 -0.5 0 2 false", "move C 3.4 99.15 8.5 false 270 -30", "tick 1",
                "move C 4.2 99.25 8.5 false 270 -30", "tick 1", "move C 4.9 99.3 8.5 false 270 -30", "tick 1");
            assertFalse(s.violations("C").contains("elytrafly:"), s.output());
        }
    }

    @Test
    void spiderFlagsClimbingAwayFromLaddersOnly() throws Exception {
        try (TestServer s = TestServer.withChecks("spider")) {
            // Ladders stack from y 64 to 66 at x 9, beside L's column; A's column has none.
            s.run("block 9 64 0 minecraft:ladder", "block 9 65 0 minecraft:ladder", "block 9 66 0 minecraft:ladder",
                JOIN, "join L 8.5 64 0.5", "tick 5");
            // Both players rise 0.2 per tick, to 64.2, 64.4, 64.6 and 64.8.
            for (int i = 0; i < 4; i++) s.run("move A 0.5 " + (64.2 + 0.2 * i) + " 0.5 false", "move L 8.5 " + (64.2 + 0.2 * i) + " 0.5 false", "tick 1");
            assertTrue(s.violations("A").contains("spider:"), s.output());
            assertFalse(s.violations("L").contains("spider:"), s.output());
        }
    }

    @Test
    void blinkFlagsMovesFollowedBySilence() throws Exception {
        try (TestServer s = TestServer.start()) {
            // Ten moves are followed by 1200 ms with no packets and no tick line, so the silence
            // alone must flag blink.
            s.run(JOIN, "tick 5", "moves A 0 0 0 10 true", "wait 1200");
            assertTrue(s.violations("A").contains("blink:"), s.output());
        }
    }

    @Test
    void phaseFlagsAVerticalClipAndAMoveIntoAWall() throws Exception {
        try (TestServer s = TestServer.withChecks("phase")) {
            // The stones at x 2, y 64 and 65, form a two-high wall.
            s.run("block 2 64 0 minecraft:stone", "block 2 65 0 minecraft:stone",
                JOIN, "join V 0.5 64 3.5", "tick 5", "move A 1.9 64 0.5 true", "move V 0.5 65.5 3.5 true", "tick 1");
            // The stored rows are queried so the assertion can see the detail string, which names
            // the kind of phase.
            var rows = CynoNoMod.INSTANCE.getDatabaseManager().getViolations(uuid(s, "A"), 10, 0);
            assertTrue(rows.stream().anyMatch(r -> r.detail().startsWith("phase_into_solid")), s.output());
            assertTrue(s.violations("V").contains("phase:"), s.output());
        }
    }

    @Test
    void bhopFlagsFastAirMovement() throws Exception {
        try (TestServer s = TestServer.start()) {
            // Three 0.5 steps, none of them on the ground.
            s.run(JOIN, "tick 5", "moves A 0.5 0 0 3 false");
            assertTrue(s.violations("A").contains("bhop:"), s.output());
        }
    }

    @Test
    void boatFlyAndEntitySpeedFlagAFastBoat() throws Exception {
        try (TestServer s = TestServer.start()) {
            // While riding a boat, two 0.7 steps must flag both boatfly and entityspeed.
            s.run(JOIN, "tick 5", "set A vehicle boat", "moves A 0.7 0 0 2 false");
            String v = s.violations("A");
            assertTrue(v.contains("boatfly:") && v.contains("entityspeed:"), s.output());
        }
    }

    /**
     * Finds an online player's UUID by name through the server's player list; other test classes
     * call it too.
     */
    static java.util.UUID uuid(TestServer s, String name) {
        return s.server.getPlayerList().getPlayerByName(name).getUUID();
    }
}
