/*
 * Drives a TestServer with text commands and checks that the mod's WorldReplicator follows the
 * server's blocks. A block placed after player A's chunk loaded shows up as FULL. The chunk A
 * walks away from reads back as EMPTY. A block broken while its chunk was away stays EMPTY once A
 * returns. A's badpackets violation text is checked alongside.
 */
package net.cynono.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.cynono.common.prediction.BlockShape;
import net.cynono.common.prediction.WorldReplicator;

/** The world copy follows the server's chunks and block changes. */
class WorldFeedTest {

    @Test
    void aBlockChangedAfterTheChunkLoadedReachesTheCopyAndUnloadingDropsIt() throws Exception {
        try (TestServer s = TestServer.withChecks("badpackets")) {
            WorldReplicator world = CynoNoMod.INSTANCE.getWorldReplicator();
            s.run("join A 0.5 64 0.5", "tick 1", "block 0 63 0 minecraft:stone", "tick 1");
            assertEquals(BlockShape.FULL, world.getBlockShape(0, 63, 0));
            assertEquals(BlockShape.EMPTY, world.getBlockShape(0, 64, 0));
            assertTrue(s.violations("A").contains("badpackets: 3.00"), s.output());
            s.run("tick 5");
            // Five more ticks still leave the text at 3.00, so the level has not risen while A
            // stands on the stone.
            assertTrue(s.violations("A").contains("badpackets: 3.00"), "once the stone is there, standing on it is not flagged");

            s.run("move A 100.5 64 0.5 true");
            assertEquals(BlockShape.EMPTY, world.getBlockShape(0, 63, 0), "the chunk left behind is unloaded");
            s.run("dig A stop 0 63 0", "move A 0.5 64 0.5 true", "tick 1");
            assertEquals(BlockShape.EMPTY, world.getBlockShape(0, 63, 0), "reloaded with the block broken meanwhile");
        }
    }
}
