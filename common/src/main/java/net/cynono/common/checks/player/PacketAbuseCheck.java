/*
 * Rejects position and rotation values no legitimate client would send. Tests run in a fixed
 * order, and the first hit decides the result. They cover NaN coordinates, infinite coordinates, a
 * height below -256, pitch outside -90 to 90, and NaN or infinite rotation. Last comes a jump of
 * more than 100 blocks between the last two positions, checked only once more than ten ticks have
 * passed since a teleport.
 */
package net.cynono.common.checks.player;

import net.cynono.common.checks.Check;
import net.cynono.common.config.CynoNoConfig;
import net.cynono.common.player.PlayerData;

public class PacketAbuseCheck extends Check {
    private static final double MIN_Y = -64.0;
    private static final double MAX_POSITION_DELTA = 100.0;
    private static final double VOID_KICK_Y = -256.0;

    public PacketAbuseCheck(CynoNoConfig.CheckEntry config) {
        super("packetabuse", CheckType.PLAYER, config);
    }

    @Override
    public CheckResult check(PlayerData data) {
        double x = data.getLastX();
        double y = data.getLastY();
        double z = data.getLastZ();
        float pitch = data.getLastPitch();
        float yaw = data.getLastYaw();

        if (Double.isNaN(x) || Double.isNaN(y) || Double.isNaN(z)) {
            return CheckResult.fail(name, 10.0, "nan_position");
        }

        if (Double.isInfinite(x) || Double.isInfinite(y) || Double.isInfinite(z)) {
            return CheckResult.fail(name, 10.0, "infinite_position");
        }

        if (y < VOID_KICK_Y) {
            // The int cast truncates toward zero, so -300.7 is reported as -300.
            return CheckResult.fail(name, 5.0, "below_void_y=" + (int)y);
        }

        // A NaN pitch fails both comparisons and falls through to the rotation test below, while
        // an infinite pitch is caught here.
        if (pitch > 90.0f || pitch < -90.0f) {
            return CheckResult.fail(name, 5.0, "invalid_pitch=" + pitch);
        }

        if (Float.isNaN(yaw) || Float.isNaN(pitch) || Float.isInfinite(yaw) || Float.isInfinite(pitch)) {
            return CheckResult.fail(name, 10.0, "nan_rotation");
        }

        double dx = Math.abs(x - data.getLastLastX());
        double dy = Math.abs(y - data.getLastLastY());
        double dz = Math.abs(z - data.getLastLastZ());
        // The jump is the sum of absolute axis differences rather than a straight-line distance,
        // so 60 blocks along x plus 60 along z counts as 120 and scores 120 / 20 = 6.
        double totalDelta = dx + dy + dz;

        if (totalDelta > MAX_POSITION_DELTA && data.getTicksSinceLastTeleport() > 10) {
            double vl = Math.min(10.0, totalDelta / 20.0);
            return CheckResult.fail(name, vl,
                String.format("impossible_delta=%.1f max=%.1f", totalDelta, MAX_POSITION_DELTA));
        }

        return CheckResult.pass(name);
    }
}
