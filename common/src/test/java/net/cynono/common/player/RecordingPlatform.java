/*
 * Implements PlatformAdapter without a server: alert, kickPlayer and teleportPlayer append to
 * lists the tests read, and the other methods return fixed values. getPlayerData reads from the
 * manager field, which tests set after construction, before any tick asks for player data.
 * runAsync runs each task at once on the caller's thread, so work handed to it is finished before
 * the call returns and assertions made right after a tick see its effects.
 */
package net.cynono.common.player;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.cynono.common.PlatformAdapter;
import net.cynono.common.checks.CheckManager;
import net.cynono.common.config.CynoNoConfig;
import net.cynono.common.util.FloodgateChecker;
import net.cynono.common.util.VersionAdapter;

/** A platform with no server behind it that records the actions the core asks for. */
class RecordingPlatform implements PlatformAdapter {
    /**
     * Alert messages in the order they were sent.
     */
    final List<String> alerts = new ArrayList<>();
    final List<String> kicks = new ArrayList<>();
    /**
     * Each teleport as an x, y, z array.
     */
    final List<double[]> teleports = new ArrayList<>();
    /**
     * Tests register their checks here and pass the same instance to PlayerDataManager.initialize.
     */
    final CheckManager checkManager = new CheckManager();
    private final CynoNoConfig config;
    /**
     * Null until a test assigns it; getPlayerData fails before then.
     */
    PlayerDataManager manager;

    RecordingPlatform(CynoNoConfig config) {
        this.config = config;
    }

    @Override public String getVersion() { return "test"; }
    @Override public CynoNoConfig getConfig() { return config; }
    @Override public CheckManager getCheckManager() { return checkManager; }
    /**
     * Each call returns a new instance.
     */
    @Override public FloodgateChecker getFloodgateChecker() { return new FloodgateChecker(); }
    @Override public VersionAdapter getVersionAdapter() { return new VersionAdapter(); }
    @Override public PlayerData getPlayerData(UUID uuid) { return manager.get(uuid); }
    @Override public void syncPlayerState(PlayerData data, UUID uuid) {}
    /**
     * Fixed answers for every player: full health, no container open, game mode 0 and no
     * permissions.
     */
    @Override public float getHealth(UUID uuid) { return 20; }
    @Override public boolean hasContainerOpen(UUID uuid) { return false; }
    @Override public int getGameMode(UUID uuid) { return 0; }
    @Override public boolean hasPermission(UUID playerUuid, int level) { return false; }
    @Override public void teleportPlayer(UUID playerUuid, double x, double y, double z) { teleports.add(new double[] {x, y, z}); }
    @Override public void kickPlayer(UUID playerUuid, String reason) { kicks.add(reason); }
    @Override public String getDataDirectory() { return "unused"; }
    @Override public void runAsync(Runnable task) { task.run(); }
    @Override public void log(String message) {}
    @Override public void alert(String message) { alerts.add(message); }
}
