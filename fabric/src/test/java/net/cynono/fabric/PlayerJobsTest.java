/*
 * Runs each player check through a case that must flag it, and, for scaffold, badpackets and
 * invwalk, a lawful case that must not. Blocks, placements, digs, item uses, health and container
 * state are driven by console lines, and tick or wait lines advance the server or the wall clock
 * so the checks see the timing. Only the check named in each test is asserted, so other checks may
 * also flag the same player.
 */
package net.cynono.fabric;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Each player check flags the way jobs.md describes, on the stand-in server. */
class PlayerJobsTest {

    private static final String JOIN = "join A 0.5 64 0.5";

    /**
     * Passes when A's violation listing has an entry for the check key, which the output follows
     * with a colon.
     */
    private static void flags(TestServer s, String check) throws InterruptedException {
        assertTrue(s.violations("A").contains(check + ":"), s.output());
    }

    @Test
    void scaffoldFlagsPlacementsAtFootLevelAndOneBelow() throws Exception {
        try (TestServer s = TestServer.start()) {
            s.run(JOIN, "join B 4.5 64 0.5", "tick 5");
            // In each of three ticks, A places at y 64, its foot level, and B at y 63, one below;
            // z runs 1, 2, 3, so each placement is a new block.
            for (int z = 1; z < 4; z++) s.run("place A 0 64 " + z, "place B 4 63 " + z, "tick 1");
            flags(s, "scaffold");
            assertTrue(s.violations("B").contains("scaffold:"), s.output());
        }
    }

    @Test
    void scaffoldFlagsBlocksPlacedBehindThePlayer() throws Exception {
        try (TestServer s = TestServer.start()) {
            // Yaw 180 faces -z and pitch -60 looks up, so placements at z 6 are behind A.
            s.run(JOIN, "tick 5", "look A 180 -60");
            // The tick count is 1 + i % 2 * 2, so the gaps alternate 1, 3, 1, 3 and the placements
            // are not evenly spaced.
            for (int i = 0; i < 8; i++) s.run("place A 0 60 6", "tick " + (1 + i % 2 * 2));
            flags(s, "scaffold");
        }
    }

    @Test
    void timerFlagsTwoMovesPerTick() throws Exception {
        try (TestServer s = TestServer.start()) {
            s.run(JOIN, "tick 5");
            // Two moves in every tick, kept up for 20 ticks.
            for (int i = 0; i < 20; i++) s.run("move A 0.5 64 0.5 true", "move A 0.5 64 0.5 true", "tick 1");
            flags(s, "timer");
        }
    }

    @Test
    void fastUseFlagsAnItemUse() throws Exception {
        try (TestServer s = TestServer.start()) {
            // One use followed by one tick is enough to flag.
            s.run(JOIN, "tick 5", "use A", "tick 1");
            flags(s, "fastuse");
        }
    }

    @Test
    void speedMineFlagsABreakInAHundredMillis() throws Exception {
        try (TestServer s = TestServer.start()) {
            // The stone at y 63 is broken 100 ms after digging starts.
            s.run("block 0 63 0 minecraft:stone", JOIN, "tick 5", "dig A start 0 63 0", "wait 100", "dig A stop 0 63 0", "tick 1");
            flags(s, "speedmine");
        }
    }

    @Test
    void ghostHandFlagsUsingABlockOutOfReach() throws Exception {
        try (TestServer s = TestServer.start()) {
            // A block at z 7 is about 6.5 blocks from A at z 0.5.
            s.run(JOIN, "tick 5", "place A 0 64 7", "tick 1");
            flags(s, "ghosthand");
        }
    }

    @Test
    void noSlowFlagsWalkingWhileUsingAnItem() throws Exception {
        try (TestServer s = TestServer.start()) {
            // A is marked as using an item, then walks two 0.2 steps on the ground.
            s.run(JOIN, "tick 5", "set A using true", "moves A 0.2 0 0 2 true");
            flags(s, "noslow");
        }
    }

    @Test
    void fastPlaceFlagsThreePlacementsInATick() throws Exception {
        try (TestServer s = TestServer.start()) {
            // Three placements arrive before the next tick.
            s.run(JOIN, "tick 5", "place A 0 63 1", "place A 0 63 2", "place A 0 63 3", "tick 1");
            flags(s, "fastplace");
        }
    }

    @Test
    void nukerFlagsFourBreaksInATick() throws Exception {
        try (TestServer s = TestServer.start()) {
            // Four blocks in a 2×2 square are broken before the next tick.
            s.run(JOIN, "tick 5", "dig A stop 0 63 0", "dig A stop 1 63 0", "dig A stop 0 63 1", "dig A stop 1 63 1", "tick 1");
            flags(s, "nuker");
        }
    }

    @Test
    void packetAbuseFlagsAHundredBlockMove() throws Exception {
        try (TestServer s = TestServer.start()) {
            // A goes from x 0.5 to 101.5, 101 blocks, in a single packet.
            s.run(JOIN, "tick 11", "move A 101.5 64 0.5 true", "tick 1");
            flags(s, "packetabuse");
        }
    }

    @Test
    void freecamFlagsAnElevenBlockDesync() throws Exception {
        try (TestServer s = TestServer.start()) {
            // A goes from x 0.5 to 11.6, 11.1 blocks, in one move.
            s.run(JOIN, "tick 5", "move A 11.6 64 0.5 true", "tick 1");
            flags(s, "freecam");
        }
    }

    @Test
    void xrayFlagsBreakingOnlyOres() throws Exception {
        try (TestServer s = TestServer.start()) {
            s.run(JOIN, "tick 5");
            // Each pass sets a diamond ore and breaks it at once; i % 5 gives x 0 to 4 and i / 5
            // gives z 0 to 9, so 50 ores are broken at y 60 and nothing else.
            for (int i = 0; i < 50; i++) s.run("block " + (i % 5) + " 60 " + (i / 5) + " minecraft:diamond_ore", "dig A stop " + (i % 5) + " 60 " + (i / 5));
            s.run("tick 1");
            flags(s, "xray");
        }
    }

    @Test
    void autoFishFlagsEvenlyTimedReels() throws Exception {
        try (TestServer s = TestServer.start()) {
            s.run(JOIN, "tick 5", "set A mainhand minecraft:fishing_rod");
            // Twelve uses of the rod, exactly 300 ms apart.
            for (int i = 0; i < 12; i++) s.run("use A", "wait 300");
            flags(s, "autofish");
        }
    }

    @Test
    void badPacketsFlagsGroundWithNoBlockBelowOnly() throws Exception {
        try (TestServer s = TestServer.withChecks("badpackets")) {
            // A has stone under its feet; B at x 8 has nothing below it.
            s.run("block 0 63 0 minecraft:stone", JOIN, "join B 8.5 64 0.5", "tick 6");
            assertFalse(s.violations("A").contains("badpackets:"), s.output());
            assertTrue(s.violations("B").contains("badpackets:"), s.output());
        }
    }

    @Test
    void invWalkFlagsMovingWithAContainerOpenButNotKnockback() throws Exception {
        try (TestServer s = TestServer.start()) {
            // Both players have container 1 open; K is given 0.5 velocity along x first, so its
            // 0.5 step matches that push, while A's 0.2 step has no such cause.
            s.run(JOIN, "join K 4.5 64 0.5", "tick 5", "set A container 1", "set K container 1", "velocity K 0.5 0 0",
                "moves A 0.2 0 0 1 true", "moves K 0.5 0 0 1 true");
            flags(s, "invwalk");
            assertFalse(s.violations("K").contains("invwalk:"), s.output());
        }
    }

    @Test
    void serverCrasherKicksForAnOversizedSignAndACommandBlock() throws Exception {
        try (TestServer s = TestServer.start()) {
            // A sends a 101-character sign line and B sends a command block packet, and each must
            // be kicked for servercrasher.
            s.run(JOIN, "join B 4.5 64 0.5", "tick 5", "sign A " + "x".repeat(101), "cmdblock B", "tick 1");
            assertTrue(s.output().contains("[disconnect A] CynoNo: servercrasher"), s.output());
            assertTrue(s.output().contains("[disconnect B] CynoNo: servercrasher"), s.output());
        }
    }

    @Test
    void cmdBlockFlagsCommandBlockPacketsWhenServerCrasherIsOff() throws Exception {
        // With servercrasher switched off, the command block packet reaches the cmdblock check and
        // is recorded rather than kicked.
        try (TestServer s = TestServer.withConfig("checks:\n  entries:\n    servercrasher:\n      enabled: false\n")) {
            s.run(JOIN, "tick 5", "cmdblock A", "tick 1");
            flags(s, "cmdblock");
        }
    }

    @Test
    void regenFlagsHealthRisingOneBetweenTicks() throws Exception {
        try (TestServer s = TestServer.start()) {
            // Health rises from 15 to 16 across one tick.
            s.run(JOIN, "tick 5", "set A health 15", "tick 1", "set A health 16", "tick 1");
            flags(s, "regen");
        }
    }
}
