/*
 * Wires together the core services of the anti-cheat and drives their start and stop. The
 * constructor builds the player data manager, database, world replicator and simulation engine,
 * and takes the version adapter from the platform. Initialize then starts them in a fixed order
 * and has the platform's check manager load the checks. Shutdown stops player data before the
 * database. The running flag records which of the two was called last.
 */
package net.cynono.common;

import net.cynono.common.config.CynoNoConfig;
import net.cynono.common.db.DatabaseManager;
import net.cynono.common.player.PlayerDataManager;
import net.cynono.common.prediction.MovementSimulationEngine;
import net.cynono.common.prediction.WorldReplicator;
import net.cynono.common.util.VersionAdapter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CynoNo {

    private static final Logger LOGGER = LoggerFactory.getLogger("CynoNo");

    private final CynoNoConfig config;
    private final PlatformAdapter platform;
    private final PlayerDataManager playerDataManager;
    private final DatabaseManager databaseManager;
    private final VersionAdapter versionAdapter;
    private final WorldReplicator worldReplicator;
    private final MovementSimulationEngine simulationEngine;
    private boolean running;

    public CynoNo(CynoNoConfig config, PlatformAdapter platform) {
        this.config = config;
        this.platform = platform;
        this.playerDataManager = new PlayerDataManager();
        // The database file sits directly in the platform's data directory, joined with a forward
        // slash.
        this.databaseManager = new DatabaseManager(platform.getDataDirectory() + "/cynono.db");
        this.versionAdapter = platform.getVersionAdapter();
        this.worldReplicator = new WorldReplicator();
        // The engine takes the version adapter and the replicator, so both must be assigned before
        // this line.
        this.simulationEngine = new MovementSimulationEngine(this.versionAdapter, this.worldReplicator);
        this.running = false;
    }

    public void initialize() {
        LOGGER.info("Starting CynoNo v{}", platform.getVersion());
        this.running = true;

        versionAdapter.initialize(platform);
        databaseManager.initialize();
        // Player data receives the check manager before loadChecks runs, so it holds the same
        // manager whose lists get filled on the next line.
        playerDataManager.initialize(platform.getCheckManager(),
                                     simulationEngine,
                                     worldReplicator,
                                     config,
                                     platform,
                                     databaseManager);
        platform.getCheckManager().loadChecks(config, simulationEngine, platform);

        // The count covers enabled checks only, and the database shows as offline when its
        // initialization did not succeed.
        LOGGER.info("CynoNo loaded {} checks, database: {}",
                platform.getCheckManager().getActiveChecks().size(),
                databaseManager.isInitialized() ? "connected" : "offline");
    }

    public void shutdown() {
        LOGGER.info("Shutting down CynoNo");
        this.running = false;
        // Player data shuts down before the database it was handed in initialize.
        playerDataManager.shutdown();
        databaseManager.shutdown();
    }

    /**
     * Reads the config from the platform on each call, not the instance passed to the constructor.
     */
    public CynoNoConfig getConfig() { return platform.getConfig(); }
    public PlatformAdapter getPlatform() { return platform; }
    public PlayerDataManager getPlayerDataManager() { return playerDataManager; }
    public DatabaseManager getDatabaseManager() { return databaseManager; }
    public VersionAdapter getVersionAdapter() { return versionAdapter; }
    public WorldReplicator getWorldReplicator() { return worldReplicator; }
    public MovementSimulationEngine getSimulationEngine() { return simulationEngine; }
    public boolean isRunning() { return running; }
}
