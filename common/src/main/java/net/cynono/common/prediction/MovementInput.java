package net.cynono.common.prediction;

/**
 * Input state for movement prediction.
 *
 * Represents the per-tick controls from mouse + keyboard.
 * Mirrors the movement packet data from the client.
 */
public record MovementInput(
    float forward,
    float strafe,
    boolean jumping,
    boolean sneaking,
    boolean sprinting,
    boolean usingItem,
    boolean swimming,
    boolean gliding,
    boolean onGround
) {
    /** Zero input (no movement) */
    public static final MovementInput ZERO = new MovementInput(
        0, 0, false, false, false, false, false, false, false
    );

    /**
     * Get forward movement input component clamped to [-1, 1].
     */
    public float forward() {
        // An out-of-range value such as 1.5 reads as 1.0. The raw value stays in the field and in
        // equals.
        return Math.max(-1.0f, Math.min(1.0f, forward));
    }

    /**
     * Get strafe movement input component clamped to [-1, 1].
     */
    public float strafe() {
        return Math.max(-1.0f, Math.min(1.0f, strafe));
    }

    /**
     * Whether the player has any directional input.
     */
    public boolean hasMovement() {
        // Reads the raw fields, not the clamped accessors. Values within 1e-5 of zero count as no
        // input.
        return Math.abs(forward) > 1e-5 || Math.abs(strafe) > 1e-5;
    }
}
