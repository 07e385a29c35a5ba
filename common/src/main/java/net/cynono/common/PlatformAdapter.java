/*
 * Declares what the shared core needs from the hosting server platform: shared components such as
 * the config and check manager, per-player state looked up by UUID, permission tests, teleport and
 * kick actions, the storage directory, async execution, and logging and alerts. CynoNo builds its
 * database path from getDataDirectory and loads checks through getCheckManager.
 */
package net.cynono.common;

import java.util.UUID;

import net.cynono.common.checks.CheckManager;
import net.cynono.common.config.CynoNoConfig;
import net.cynono.common.player.PlayerData;
import net.cynono.common.util.FloodgateChecker;
import net.cynono.common.util.VersionAdapter;

public interface PlatformAdapter {

    String getVersion();

    // Accessors for shared components
    CynoNoConfig getConfig();
    CheckManager getCheckManager();
    FloodgateChecker getFloodgateChecker();
    VersionAdapter getVersionAdapter();

    // Cross-platform state synchronization
    PlayerData getPlayerData(UUID uuid);
    void syncPlayerState(PlayerData data, UUID uuid);
    float getHealth(UUID uuid);
    boolean hasContainerOpen(UUID uuid);
    int getGameMode(UUID uuid);

    // Permissions
    boolean hasPermission(UUID playerUuid, int level);

    // Player actions
    void teleportPlayer(UUID playerUuid, double x, double y, double z);
    void kickPlayer(UUID playerUuid, String reason);

    // Storage
    String getDataDirectory();

    // Async execution
    void runAsync(Runnable task);

    // Logging
    void log(String message);
    void alert(String message);
}
