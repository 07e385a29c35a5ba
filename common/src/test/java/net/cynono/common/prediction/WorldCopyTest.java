/*
 * Builds a WorldReplicator by hand and shares it with a MovementSimulationEngine. The tests cover
 * block lookup across chunks, queued updates and lag-compensated lookups, ground and water tests,
 * PhaseCheck, and validateMovement's predictions. The load helper fills chunk 0,0 with air before
 * placing blocks, because a fresh snapshot reads unset blocks as solid. The moving and standingAt
 * helpers build the PlayerData the engine and the check read.
 */
package net.cynono.common.prediction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.Test;

import net.cynono.common.checks.Check;
import net.cynono.common.config.CynoNoConfig;
import net.cynono.common.checks.movement.PhaseCheck;
import net.cynono.common.player.PlayerData;
import net.cynono.common.util.VersionAdapter;

/** The world copy, the block rules the engine and the phase check read from it, and the engine's prediction. */
class WorldCopyTest {

    private final WorldReplicator world = new WorldReplicator();
    private final MovementSimulationEngine engine = new MovementSimulationEngine(new VersionAdapter(), world);

    /** Loads chunk 0,0 with air everywhere but the given blocks. */
    private void load(Object... xyzShape) {
        // Chunk 0,0 spans world x and z 0 to 15, so the local coordinates given to setBlock are
        // also world coordinates.
        WorldReplicator.ChunkSnapshot chunk = new WorldReplicator.ChunkSnapshot(0, 0);
        // Every block is set to empty first; any block left unset would read as solid.
        for (int x = 0; x < 16; x++)
            for (int y = WorldReplicator.ChunkSnapshot.MIN_Y; y < WorldReplicator.ChunkSnapshot.MAX_Y; y++)
                for (int z = 0; z < 16; z++) chunk.setBlock(x, y, z, BlockShape.EMPTY);
        // Arguments come in groups of four (x, y, z, shape); a count that is not a multiple of
        // four fails on the casts.
        for (int i = 0; i < xyzShape.length; i += 4) {
            chunk.setBlock((int) xyzShape[i], (int) xyzShape[i + 1], (int) xyzShape[i + 2], (BlockShape) xyzShape[i + 3]);
        }
        world.loadChunk(0, 0, chunk);
    }

    @Test
    void chunksMapBlocksByPositionIncludingNegativeOnes() {
        assertEquals(BlockShape.EMPTY, world.getBlockShape(3, 64, 3), "a chunk not loaded reads as empty");
        // Chunk -1,-1 spans world x and z -16 to -1, so block -1,64,-1 lies inside it even though
        // it was never set.
        world.loadChunk(-1, -1, new WorldReplicator.ChunkSnapshot(-1, -1));
        assertEquals(BlockShape.FULL, world.getBlockShape(-1, 64, -1), "an unknown block in a loaded chunk is solid");
        load(2, 63, 3, BlockShape.WATER);
        assertEquals(BlockShape.WATER, world.getBlockShape(2, 63, 3));
        world.unloadChunk(0, 0);
        assertEquals(BlockShape.EMPTY, world.getBlockShape(2, 63, 3));
    }

    @Test
    void aQueuedChangeAppliesOnTheNextTickAndIsKeptForLagCompensation() {
        load(1, 63, 1, BlockShape.FULL);
        // The tick before the first update, used later as the lookback point.
        int queuedAt = world.getCurrentTick();
        world.queueBlockUpdate(1, 63, 1, BlockShape.EMPTY);
        assertEquals(BlockShape.FULL, world.getBlockShape(1, 63, 1));
        world.tick();
        assertEquals(BlockShape.EMPTY, world.getBlockShape(1, 63, 1));
        world.queueBlockUpdate(1, 63, 1, BlockShape.LAVA);
        world.tick();
        // Looking back to that tick returns the first update's empty block, not the lava applied a
        // tick later.
        assertEquals(BlockShape.EMPTY, world.getBlockShapeCompensated(1, 63, 1, queuedAt));
        // After 100 more ticks the lookback no longer reaches that tick, so the current lava is
        // returned.
        for (int i = 0; i < 100; i++) world.tick();
        assertEquals(BlockShape.LAVA, world.getBlockShapeCompensated(1, 63, 1, queuedAt), "compensation reaches back 100 ticks");
    }

    @Test
    void groundIsABlockTopJustBelowTheFeetAndWaterIsHalfABlockUp() {
        load(0, 63, 0, BlockShape.FULL, 5, 64, 5, BlockShape.WATER, 8, 63, 8, BlockShape.SLAB_BOTTOM);
        // The full block at y 63 has its top at 64; feet at 64.05 still count as on ground and
        // feet at 64.1 do not.
        assertTrue(engine.isOnGround(0.5, 64.0, 0.5));
        assertTrue(engine.isOnGround(0.5, 64.05, 0.5));
        assertFalse(engine.isOnGround(0.5, 64.1, 0.5));
        assertFalse(engine.isOnGround(1.3, 64.0, 0.5), "touching the block's side is not standing on it");
        // The slab at y 63 has its top at 63.5.
        assertTrue(engine.isOnGround(8.5, 63.5, 8.5), "a bottom slab is half a block high");
        assertFalse(engine.isOnGround(8.5, 63.6, 8.5), "just above the slab, over the same blocks");
        // Feet at 63.6 count as in the water block at y 64; feet at 64.6 do not.
        assertTrue(engine.isInWater(5.5, 63.6, 5.5));
        assertFalse(engine.isInWater(5.5, 64.6, 5.5));
    }

    @Test
    void phaseFlagsOnlyABoxInsideAFullBlock() {
        load(0, 63, 0, BlockShape.FULL, 4, 64, 0, BlockShape.SLAB_BOTTOM);
        PhaseCheck phase = new PhaseCheck(new CynoNoConfig.CheckEntry(), engine);
        // Feet at 64.0 put the box's bottom exactly on the block's top face, and the strict
        // AABB.intersects does not count touching faces.
        assertFalse(phase.check(standingAt(0.5, 64.0, 0.5)).flagged(), "standing on top only touches the block");
        Check.CheckResult inside = phase.check(standingAt(0.5, 63.9, 0.5));
        // The detail names the block the box is inside.
        assertTrue(inside.detail().startsWith("phase_into_solid at 0,63,0"), inside.toString());
        assertFalse(phase.check(standingAt(4.5, 64.0, 0.5)).flagged(), "partial blocks never count");
    }

    @Test
    void aMoveIsPredictedAlongTheYawFromTheMotionAndGroundBeforeIt() {
        // Full blocks at x 0, 5 and 10 under y 64, one for each scenario below.
        load(0, 63, 0, BlockShape.FULL, 5, 63, 0, BlockShape.FULL, 10, 63, 0, BlockShape.FULL);
        double[] still = {0, 0, 0};
        // Yaw 90 with no prior motion: the last step goes 5.5 to 5.4454, 0.0546 toward -X.
        assertTrue(engine.validateMovement(moving(90, true, true, still, 5.5, 64, 0.5, 5.5, 64, 0.5, 5.4454, 64, 0.5)).valid(), "walking to -X");
        // The last step, 79.9216 to 79.766368, is exactly the given y motion of -0.155232.
        assertTrue(engine.validateMovement(moving(0, false, false, new double[]{0, -0.155232, 0},
            0.5, 80, 0.5, 0.5, 79.9216, 0.5, 0.5, 79.766368, 0.5)).valid(), "falling");
        // Falls 65, 64.5, 64 and ends on the block's top, with ground claimed after the move.
        assertTrue(engine.validateMovement(moving(0, false, true, still, 0.5, 65, 0.5, 0.5, 64.5, 0.5, 0.5, 64, 0.5)).valid(), "landing on the block top");
        // From the ground, the last step equals the given motion: -0.25298 on x and +0.3332 on y.
        assertTrue(engine.validateMovement(moving(90, true, false, new double[]{-0.25298, 0.3332, 0},
            10.5, 64, 0.5, 10.5, 64, 0.5, 10.24702, 64.3332, 0.5)).valid(), "a sprint jump to -X");
        // A whole block sideways in one move with no motion does not fit the prediction.
        assertFalse(engine.validateMovement(moving(0, true, true, still, 5.5, 64, 0.5, 5.5, 64, 0.5, 5.5, 64, 1.5)).valid(), "a one-block step");
    }

    /**
     * A current client with three positions in order, the yaw, the ground state before and after
     * the last move, and its motion.
     */
    private static PlayerData moving(float yaw, boolean fromGround, boolean onGround, double[] motion, double... xyz) {
        PlayerData data = new PlayerData(UUID.randomUUID());
        // Three calls push the positions in order, so the last move is from the second to the
        // third.
        for (int i = 0; i < 9; i += 3) data.setLastPosition(xyz[i], xyz[i + 1], xyz[i + 2]);
        data.setLastRotation(yaw, 0);
        // Sets a current protocol version for the prediction.
        data.setProtocolVersion(VersionAdapter.MC_1_21);
        data.setWasOnGround(fromGround);
        data.setLastOnGround(onGround);
        data.setLastMotion(motion[0], motion[1], motion[2]);
        return data;
    }

    private static PlayerData standingAt(double x, double y, double z) {
        PlayerData data = new PlayerData(UUID.randomUUID());
        // The same position twice, so the last move has zero length.
        data.setLastPosition(x, y, z);
        data.setLastPosition(x, y, z);
        data.setLastOnGround(true);
        // Ticks the teleport state five times before the player is handed to the check.
        for (int i = 0; i < 5; i++) data.tickTeleport();
        return data;
    }
}
