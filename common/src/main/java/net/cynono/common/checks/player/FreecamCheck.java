package net.cynono.common.checks.player;

import net.cynono.common.checks.Check;
import net.cynono.common.config.CynoNoConfig;
import net.cynono.common.player.PlayerData;

public class FreecamCheck extends Check {
    private static final double MAX_DESYNC_DISTANCE = 10.0;
    private static final double MIN_MOVEMENT_SPEED = 0.01;

    public FreecamCheck(CynoNoConfig.CheckEntry config) {
        super("freecam", CheckType.PLAYER, config);
    }

    @Override
    public CheckResult check(PlayerData data) {
        if (data.isTeleporting() || data.getTicksSinceLastTeleport() < 5) return CheckResult.pass(name);

        double lastLastX = data.getLastLastX();
        double lastLastY = data.getLastLastY();
        double lastLastZ = data.getLastLastZ();
        double serverX = data.getLastServerX();
        double serverY = data.getLastServerY();
        double serverZ = data.getLastServerZ();

        // An all-zero server position is taken as none recorded, so a player exactly at the world
        // origin is skipped as well.
        if (serverX == 0 && serverY == 0 && serverZ == 0) return CheckResult.pass(name);

        double dx = lastLastX - serverX;
        double dy = lastLastY - serverY;
        double dz = lastLastZ - serverZ;
        double desync = Math.sqrt(dx * dx + dy * dy + dz * dz);

        double threshold = config.getThreshold() > 0 ? config.getThreshold() : MAX_DESYNC_DISTANCE;

        if (desync > threshold) {
            // Each 5 blocks of distance adds 1 point, so a desync of 30 blocks scores 6 and
            // anything from 50 blocks up scores 10.
            double vl = Math.min(10.0, desync / 5.0);
            return CheckResult.fail(name, vl,
                String.format("desync=%.1f max=%.1f server_pos=%.1f,%.1f,%.1f",
                    desync, threshold, serverX, serverY, serverZ));
        }

        return CheckResult.pass(name);
    }
}
