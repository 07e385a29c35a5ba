/*
 * Checks what PacketListener refuses and what it records from incoming packets. Moves with bad
 * coordinates are dropped, too many moves in one tick or a tiny vertical hop trigger servercrasher
 * and kick the sender, and attacks on unknown entity ids leave no record.
 */
package net.cynono.fabric;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** What PacketListener keeps from a move packet, and the exploits it records from one. */
class PacketRulesTest {

    @Test
    void movesWithBadCoordinatesAreNotStored() throws Exception {
        try (TestServer s = TestServer.start()) {
            // A pitch of 91 is past the ±90 range, NaN is not a number and y -70 is below the
            // world, so none of these moves is kept and the join position stays.
            s.run("join A 0.5 64 0.5", "move A 0.5 64 0.5 true 10 91", "move A NaN 64 0.5 true", "move A 1.5 -70 0.5 true",
                "/cynono debug A");
            assertTrue(s.output().contains("Pos: 0.50 64.00 0.50\n"), s.output());
            assertTrue(s.output().contains("Pitch: 0.0\n"), s.output());
        }
    }

    @Test
    void aFourthMoveInATickIsAPacketFloodAndATinySecondStepIsAFakeCritical() throws Exception {
        try (TestServer s = TestServer.start()) {
            s.run("join A 0.5 64 0.5", "join B 4.5 64 0.5", "tick 5");
            // Four moves are sent with no tick between them, so the fourth goes past the per-tick
            // limit.
            for (int i = 0; i < 4; i++) s.run("move A 0.5 64 0.5 true");
            // B's second move rises just 0.005, far less than a real jump.
            s.run("move B 4.5 64 0.5 true", "move B 4.5 64.005 0.5 true", "tick 1");
            assertTrue(s.output().contains("[disconnect A] CynoNo: servercrasher"), s.output());
            assertTrue(s.output().contains("[disconnect B] CynoNo: servercrasher"), s.output());
        }
    }

    @Test
    void attacksOnUnknownEntitiesRecordNothing() throws Exception {
        try (TestServer s = TestServer.start()) {
            // Entity 999 was never spawned, so only the attack on entity 100 is recorded.
            s.run("join A 0.5 64 0.5", "spawn 100 30.5 64 0.5", "tick 5", "attack A 999", "attack A 100", "/cynono debug A");
            assertTrue(s.output().contains("Attack records: 1\n"), s.output());
        }
    }
}
