/*
 * Flags the player's latest move when their collision box overlaps a full solid block, when they
 * rise or drop more than one block in a single move without having been falling, or when they
 * glide horizontally through the air with almost no vertical change and no ground just below.
 * check works from the last two recorded positions in PlayerData. It asks the engine for block
 * shapes and ground tests, and calls checkWorldIntersection first for the endpoint and then for
 * sample points along the move. The first failing test returns; later tests are not run.
 */
package net.cynono.common.checks.movement;

import net.cynono.common.checks.Check;
import net.cynono.common.config.CynoNoConfig;
import net.cynono.common.player.PlayerData;
import net.cynono.common.prediction.AABB;
import net.cynono.common.prediction.BlockShape;
import net.cynono.common.prediction.MovementSimulationEngine;

public class PhaseCheck extends Check {

    private static final double MAX_HORIZONTAL_DELTA = 10.0;
    private static final double VCLIP_THRESHOLD = 1.0;
    /**
     * With 4 steps the loop samples t = 0.25, 0.5 and 0.75; the endpoint is tested on its own
     * beforehand.
     */
    private static final int INTERPOLATION_STEPS = 4;

    private final MovementSimulationEngine engine;

    public PhaseCheck(CynoNoConfig.CheckEntry config, MovementSimulationEngine engine) {
        super("phase", CheckType.MOVEMENT, config);
        this.engine = engine;
    }

    @Override
    public CheckResult check(PlayerData data) {
        // The first five ticks after a teleport pass, as does game mode 3.
        if (data.isTeleporting() || data.getTicksSinceLastTeleport() < 5) return CheckResult.pass(name);
        if (data.getGameMode() == 3) return CheckResult.pass(name);

        double dx = data.getLastX() - data.getLastLastX();
        double dy = data.getLastY() - data.getLastLastY();
        double dz = data.getLastZ() - data.getLastLastZ();
        double horizontalDelta = Math.sqrt(dx * dx + dz * dz);

        // Horizontal moves wider than 10 blocks pass outright instead of being tested.
        if (horizontalDelta > MAX_HORIZONTAL_DELTA) {
            return CheckResult.pass(name);
        }

        // VClip detection: large instantaneous vertical moves not explained by falling
        if (Math.abs(dy) > VCLIP_THRESHOLD) {
            // A last-last X and Z of both zero counts as no history, so a move starting at that
            // point skips this test.
            if (data.getLastLastX() != 0 || data.getLastLastZ() != 0) {
                // Only a downward move after more than 2 air ticks counts as falling. Otherwise dy
                // = 2.0 gives vl 6.0, and any dy of about 3.34 or more is capped at 10.
                boolean wasFalling = data.getAirTicks() > 2 && dy < 0;
                if (!wasFalling) {
                    double vl = Math.min(10.0, Math.abs(dy) * 3.0);
                    return CheckResult.fail(name, vl, String.format(
                        "vclip dy=%.3f airTicks=%d", dy, data.getAirTicks()));
                }
            }
        }

        // Check position directly against world geometry
        CheckResult worldCheck = checkWorldIntersection(
            data.getLastX(), data.getLastY(), data.getLastZ(),
            data.getPlayerWidth(), data.getPlayerHeight()
        );
        // An overlap at the endpoint returns with vl 10 before any sampling.
        if (worldCheck.flagged()) return worldCheck;

        // Interpolated intersection check: sample between the previous and the last position
        // to catch "skip-over" phasing where the endpoint alone isn't inside any block
        boolean hasValidHistory = data.getLastLastX() != 0 || data.getLastLastY() != 0 || data.getLastLastZ() != 0;
        // Only moves of more than 0.5 horizontally or vertically are sampled, so short moves rely
        // on the endpoint test alone.
        if (hasValidHistory && (horizontalDelta > 0.5 || Math.abs(dy) > 0.5)) {
            for (int i = 1; i < INTERPOLATION_STEPS; i++) {
                double t = (double) i / INTERPOLATION_STEPS;
                double ix = data.getLastLastX() + dx * t;
                double iy = data.getLastLastY() + dy * t;
                double iz = data.getLastLastZ() + dz * t;
                CheckResult interpCheck = checkWorldIntersection(ix, iy, iz, data.getPlayerWidth(), data.getPlayerHeight());
                if (interpCheck.flagged()) return interpCheck;
            }
        }

        // Applies to a horizontal move over 0.5 with |dy| under 0.05, off ground for more than 3
        // air ticks. Ground is probed 0.3 below the feet, and h = 0.8 gives vl 0.8, capped at 5.
        if (horizontalDelta > 0.5 && Math.abs(dy) < 0.05 && !data.isLastOnGround() && data.getAirTicks() > 3) {
            boolean nearGround = engine.isOnGround(data.getLastX(), data.getLastY() - 0.3, data.getLastZ());
            if (!nearGround) {
                double vl = Math.min(5.0, horizontalDelta);
                return CheckResult.fail(name, vl, String.format(
                    "suspicious_phase h=%.2f dy=%.3f airTicks=%d", horizontalDelta, dy, data.getAirTicks()));
            }
        }

        return CheckResult.pass(name);
    }

    /**
     * Covers every block cell the box touches by flooring its bounds. A box spanning x 0.7 to 1.3
     * scans cells 0 and 1. It returns vl 10 at the first hit.
     */
    private CheckResult checkWorldIntersection(double px, double py, double pz, double width, double height) {
        AABB playerBox = AABB.playerBox(px, py, pz, width, height);

        int minX = (int) Math.floor(playerBox.minX());
        int maxX = (int) Math.floor(playerBox.maxX());
        int minY = (int) Math.floor(playerBox.minY());
        int maxY = (int) Math.floor(playerBox.maxY());
        int minZ = (int) Math.floor(playerBox.minZ());
        int maxZ = (int) Math.floor(playerBox.maxZ());

        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    BlockShape shape = engine.getBlockShapeAt(x, y, z);
                    // Missing and non-full shapes are skipped, so partial shapes never flag here.
                    if (shape == null || !shape.fullBlock()) continue;

                    for (AABB blockBox : shape.collisionBoxes()) {
                        // Collision boxes are relative to the block, so they are offset to world
                        // coordinates before the overlap test.
                        if (playerBox.intersects(blockBox.offset(x, y, z))) {
                            return CheckResult.fail(name, 10.0, String.format(
                                "phase_into_solid at %d,%d,%d", x, y, z));
                        }
                    }
                }
            }
        }
        return CheckResult.pass(name);
    }
}
