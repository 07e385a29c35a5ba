package net.cynono.common.prediction;

import java.util.Collections;
import java.util.List;

/**
 * Block collision shape representation.
 *
 * Mirrors Minecraft's VoxelShape for collision geometry.
 * Used by the physics engine for movement simulation.
 * 
 * Provides pre-defined shapes for common blocks and a factory
 * method for creating custom shapes.
 */
public record BlockShape(
    List<AABB> collisionBoxes,
    boolean fullBlock,
    boolean liquid,
    boolean climbable,
    boolean cobweb
) {
    /** Empty shape (air) */
    public static final BlockShape EMPTY = new BlockShape(
        List.of(), false, false, false, false
    );

    /** Full solid block (1x1x1)  */
    public static final BlockShape FULL = new BlockShape(
        List.of(AABB.of(0, 0, 0, 1, 1, 1)), true, false, false, false
    );

    /** Bottom half slab  */
    public static final BlockShape SLAB_BOTTOM = new BlockShape(
        List.of(AABB.of(0, 0, 0, 1, 0.5, 1)), false, false, false, false
    );

    /** Top half slab  */
    public static final BlockShape SLAB_TOP = new BlockShape(
        List.of(AABB.of(0, 0.5, 0, 1, 1, 1)), false, false, false, false
    );

    /** Stairs  */
    public static final BlockShape STAIRS = new BlockShape(
        List.of(
            AABB.of(0, 0, 0, 1, 0.5, 1),     // Bottom
            AABB.of(0.5, 0.5, 0, 1, 1, 1)   // Top
        ), false, false, false, false
    );

    /** Fence  */
    public static final BlockShape FENCE = new BlockShape(
        List.of(AABB.of(0.375, 0, 0.375, 0.625, 1.5, 0.625)),
        false, false, false, false
    );

    /** Water  */
    public static final BlockShape WATER = new BlockShape(
        List.of(), false, true, false, false
    );

    /** Lava  */
    public static final BlockShape LAVA = new BlockShape(
        List.of(), false, true, false, false
    );

    /** Ladder  */
    public static final BlockShape LADDER = new BlockShape(
        List.of(AABB.of(0, 0, 0, 1, 1, 0.1875)),
        false, false, true, false
    );

    /** Vine  */
    public static final BlockShape VINE = new BlockShape(
        List.of(), false, false, true, false
    );

    /** Cobweb  */
    public static final BlockShape COBWEB = new BlockShape(
        List.of(AABB.of(0.25, 0, 0.25, 0.75, 0.25, 0.75)),
        false, false, false, true
    );

    /** Bubble column — treated as liquid without collision. */
    public static final BlockShape BUBBLE_COLUMN = new BlockShape(
        List.of(), false, true, false, false
    );

    /** Generic liquid  */
    public static final BlockShape LIQUID = new BlockShape(
        List.of(), false, true, false, false
    );

    /**
     * Get the collision boxes (immutable view).
     */
    public List<AABB> collisionBoxes() {
        // Wraps on every call. equals, hashCode and isEmpty use the stored list directly. of(List)
        // stores the caller's list as given.
        return Collections.unmodifiableList(collisionBoxes);
    }

    /**
     * Only collision boxes count, so water, lava, vine, bubble column and generic liquid all
     * report empty. Read the liquid and climbable flags separately.
     */
    public boolean isEmpty() { return collisionBoxes.isEmpty(); }

    // ── Convenience factory methods ──

    /**
     * Create a shape from a single AABB.
     */
    public static BlockShape of(AABB box) {
        // All flags are false, so even a 0..1 cube built here is not marked fullBlock.
        return new BlockShape(List.of(box), false, false, false, false);
    }

    /**
     * Create a shape from multiple AABBs.
     */
    public static BlockShape of(List<AABB> boxes) {
        // Same as above: no flags are set, whatever the boxes cover.
        return new BlockShape(boxes, false, false, false, false);
    }
}
