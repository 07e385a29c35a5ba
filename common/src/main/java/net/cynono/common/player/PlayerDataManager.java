package net.cynono.common.player;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.cynono.common.PlatformAdapter;
import net.cynono.common.checks.Check;
import net.cynono.common.checks.CheckManager;
import net.cynono.common.config.CynoNoConfig;
import net.cynono.common.db.DatabaseManager;
import net.cynono.common.prediction.MovementSimulationEngine;
import net.cynono.common.prediction.WorldReplicator;

/**
 * Platform-agnostic player data manager.
 * Owns the player map, runs checks, produces alerts.
 * Platform modules provide: threading, packets, teleport, players.
 *
 * <p>Separation of concerns:
 * <ul>
 *   <li><b>DataManager</b> — player lifecycle, check execution, violation accumulation, alert generation</li>
 *   <li><b>Platform</b> — tick scheduling (threading), packet capture,
 *       action execution (kick/teleport/alert), player state sync</li>
 * </ul>
 *
 * <p>The tick loop runs on a single thread (typically the platform's main thread
 * or a dedicated scheduler). All player data mutations happen on this thread.
 */
public class PlayerDataManager {

    /**
     * Concurrent map so player join/quit calls can change it while a tick is running. tick()
     * snapshots the keys and tolerates entries that vanish before lookup.
     */
    private final Map<UUID, PlayerData> playerDataMap = new ConcurrentHashMap<>();
    /**
     * Sliding window of the most recent tick start times in milliseconds, oldest first, capped at
     * 20 entries. calculateTps derives TPS from its span.
     */
    private final Deque<Long> tickTimes = new ArrayDeque<>();

    // Core engines (instantiated by platform module)
    private CheckManager checkManager;
    private MovementSimulationEngine simulationEngine;
    private WorldReplicator worldReplicator;

    // Configuration
    private CynoNoConfig config;
    private PlatformAdapter platform;

    // Database manager for SQL logging
    private DatabaseManager databaseManager;

    // State
    private boolean running = false;

    // Per-player decay counters: player UUID -> (check name -> ticks since last decay)
    private final Map<UUID, Map<String, Integer>> decayCounters = new ConcurrentHashMap<>();

    // Offense tracking: player UUID -> (check name -> offense count)
    private final Map<UUID, Map<String, Integer>> offenseHistory = new ConcurrentHashMap<>();

    // Action suppression: player UUID -> (check name -> highest action stage reached)
    private final Map<UUID, Map<String, Integer>> actionStages = new ConcurrentHashMap<>();

    // Tick cursor — ensures all players get checked over multiple ticks
    private int playerCursor;

    // Cleanup timer: counts ticks until next cleanupOldRecords() call
    private int cleanupTickCounter;

    /**
     * Initialize with all dependencies.
     */
    public void initialize(CheckManager checkManager,
                           MovementSimulationEngine engine,
                           WorldReplicator worldReplicator,
                           CynoNoConfig config,
                           PlatformAdapter platform,
                           DatabaseManager databaseManager) {
        this.checkManager = checkManager;
        this.simulationEngine = engine;
        this.worldReplicator = worldReplicator;
        this.config = config;
        this.platform = platform;
        this.databaseManager = databaseManager;
        // Set last, so tick() stays a no-op until every dependency above has been assigned.
        this.running = true;
    }

    /**
     * Shut down — clear all state.
     */
    public void shutdown() {
        // Cleared first so a later tick() returns at once instead of walking the emptied maps.
        running = false;
        playerDataMap.clear();
        decayCounters.clear();
        offenseHistory.clear();
        actionStages.clear();
        playerCursor = 0;
    }

    /**
     * Called every game tick.
     * This is the heart of the anticheat.
     *
     * <p>Order:
     * <ol>
     *   <li>Track server tick time for TPS</li>
     *   <li>Check TPS guard (low TPS = skip all checks)</li>
     *   <li>Advance world replicator</li>
     *   <li>Periodic DB cleanup (every 1200 ticks)</li>
     *   <li>Sync platform-specific player state</li>
     *   <li>Skip frozen players and Bedrock-exempt players</li>
     *   <li>Apply violation decay</li>
     *   <li>Run checks with timing guard (over 5ms → log)</li>
     *   <li>Record violations → dispatch actions</li>
     *   <li>Update last-safe-position for setback</li>
     *   <li>Tick all player data</li>
     * </ol>
     */
    public void tick() {
        if (!running) return;
        config = platform.getConfig(); // /cynono reload swaps the platform's config

        // Track server tick time for TPS calculation
        long now = System.currentTimeMillis();
        tickTimes.addLast(now);
        while (tickTimes.size() > 20) {
            tickTimes.removeFirst();
        }

        // TPS guard: if server TPS is below the configured minimum, the server is
        // likely lagging which makes velocity mismatches natural. Skip ALL
        // checks this tick to avoid false positives on laggy servers.
        double tps = calculateTps();
        // On a low-TPS tick nothing else advances: no replicator tick, no cleanup count, no cursor
        // move. Player data still ticks so per-tick state keeps moving. With fewer than 5 samples
        // calculateTps reports 20, so the first ticks are never skipped.
        if (tps < config.getPerformance().getMinTps()) {
            // Still tick all player data
            for (PlayerData data : playerDataMap.values()) {
                data.tickAll();
            }
            return; // Skip all checks — server is lagging, not players
        }

        // Advance world replicator
        worldReplicator.tick();

        // Periodic SQL record cleanup (every 1200 ticks)
        cleanupTickCounter++;
        // Counts only ticks that passed the TPS guard, so at a steady 20 TPS cleanup runs about
        // every 60 seconds, and later while the server lags.
        if (cleanupTickCounter >= 1200 && databaseManager != null) {
            databaseManager.cleanupOldRecords(config.getLogging().getRetentionDays());
            cleanupTickCounter = 0;
        }

        // Snapshot keys for index-based access during round-robin selection
        ArrayList<UUID> playerIds = new ArrayList<>(playerDataMap.keySet());
        int playerCount = playerIds.size();
        // With no players, the tickAll loop below would have nothing to do either.
        if (playerCount == 0) return;

        // Clamped to [1, playerCount]. A config value of 0 or less still processes one player, and
        // a large value never visits a player twice in one tick.
        int maxPerTick = Math.min(
            Math.max(1, config.getPerformance().getMaxPlayersPerTick()),
            playerCount
        );

        // Round-robin player selection: only process a subset of players per tick
        // to avoid main-thread stalls on large servers.
        // The cursor advances so all players get checked over multiple ticks.
        int start = Math.floorMod(playerCursor, playerCount);
        // floorMod absorbs a cursor left over from a larger player count. Example: 10 players, 4
        // per tick, cursor 8 processes indexes 8, 9, 0, 1 and leaves the cursor at 2. Indexes
        // follow the map's iteration order, which can shift as players join or leave.
        playerCursor = (start + maxPerTick) % playerCount;

        for (int offset = 0; offset < maxPerTick; offset++) {
            UUID uuid = playerIds.get((start + offset) % playerCount);
            PlayerData data = playerDataMap.get(uuid);
            // The player was removed after the key snapshot was taken.
            if (data == null) continue;

            // Sync platform-specific state
            if (platform != null) {
                // Runs before the frozen and Bedrock skips, so those players still get their state
                // synced.
                platform.syncPlayerState(data, uuid);
            }

            // Skip checks for players who are frozen.
            if (data.isFrozen()) continue;

            // Bedrock exemption: Geyser players are skipped when configured
            if (data.isBedrock() && config.getGeyser().isExempt()) continue;

            // Apply decay to existing violations
            applyDecay(data, uuid);

            // Reset per-tick violation level (but NOT totals — decay handles that)
            checkManager.resetTickVl();

            // Run all enabled checks with execution timing guard
            long checkStart = System.nanoTime();
            List<Check.CheckResult> results = checkManager.runChecks(data);
            long checkElapsed = System.nanoTime() - checkStart;

            // Log when the check loop exceeded 5ms for this player
            if (checkElapsed > 5_000_000L) {
                // 5_000_000 ns is 5 ms. Integer division truncates, so 7.9 ms is logged as "7ms".
                platform.log("Check loop took " + (checkElapsed / 1_000_000L) + "ms for " + uuid);
            }

            // Process results
            boolean movementFlagged = false;
            for (Check.CheckResult result : results) {
                if (result.flagged()) {
                    // Track if any movement-type check flagged (for setback safety)
                    if (isMovementCheck(result.checkName())) {
                        movementFlagged = true;
                    }

                    // Added before the total is read, so both the DB threshold and the action
                    // stages see the post-add total.
                    data.addViolationByName(result.checkName(), result.vl());

                    double totalVl = data.getViolationLevel(result.checkName());

                    // Persist violations once the total VL reaches the alert minimum
                    if (databaseManager != null && databaseManager.isInitialized() && totalVl >= config.getAlerts().getMinVl()) {
                        // The row stores this result's VL, not the total, and "unknown" as the
                        // name.
                        databaseManager.recordViolation(
                            uuid, "unknown", result.checkName(),
                            result.vl(), result.detail(), ""
                        );
                    }

                    // Dispatch actions based on thresholds + punishment ladder
                    dispatchActions(result.checkName(), totalVl, uuid);
                }
            }

            // Update last-safe-position for setback (only if no movement checks flagged)
            // Only update after at least 3 entries of position history
            if (!movementFlagged && data.getPositionHistory().size() >= 3) {
                // Only players processed this tick get here. Frozen, exempt or unvisited players
                // keep their previous safe position.
                data.setLastSafePosition(data.getLastX(), data.getLastY(), data.getLastZ());
            }
        }

        // ── Per-tick player data update ─────────────────────────────────────
        // Run once per tick for all players, not only the processed subset
        for (PlayerData data : playerDataMap.values()) {
            // Runs for every player each tick, including those skipped by round-robin, frozen or
            // exempt.
            data.tickAll();
        }
    }

    // ── Decay ───────────────────────────────────────────────────────────────

    private void applyDecay(PlayerData data, UUID uuid) {
        // Created on a player's first decay pass and dropped in remove().
        Map<String, Integer> counters = decayCounters.computeIfAbsent(
            uuid, k -> new ConcurrentHashMap<>()
        );

        // Iterates configured checks, so a check name missing from the config never decays.
        for (Map.Entry<String, CynoNoConfig.CheckEntry> checkEntry :
                 config.getChecks().getChecks().entrySet()) {

            String checkName = checkEntry.getKey();
            int decayTicks = checkEntry.getValue().getDecayTicks();
            double totalVl = data.getViolationLevel(checkName);

            if (totalVl > 0) {
                // Counts processed ticks of this player, not server ticks. Example: 100 players at
                // 25 per tick are each visited every 4 ticks, so decayTicks 20 removes 0.5 VL
                // every 80 server ticks. Once VL reaches 0 the counter stops and keeps its value.
                int counter = counters.merge(checkName, 1, Integer::sum);
                if (counter >= decayTicks) {
                    // Decay by 0.5 VL and reset counter
                    data.decayViolation(checkName, 0.5);
                    counters.put(checkName, 0);
                }
            }
        }
    }

    // ── Action Dispatch ─────────────────────────────────────────────────────

    private void dispatchActions(String checkName, double totalVl, UUID uuid) {
        CynoNoConfig.CheckEntry checkEntry =
            config.getChecks().getChecks().get(checkName);
        // A flagged check with no config entry never triggers actions, though its violation is
        // still stored.
        if (checkEntry == null) return;

        int maxVl = checkEntry.getMaxVlBeforeAction();
        if (totalVl < maxVl) return;

        // ── Stage crossing ───────────────────────────────────────────────────
        // maxVlBeforeAction is the action threshold — actions fire at the
        // crossing of every multiple of this value.

        int stage = (int) Math.floor(totalVl / Math.max(1, maxVl));
        // Example: maxVl 10 and total 25 give stage 2, so the next action fires once the total
        // reaches 30. Math.max guards maxVl 0, where the stage is floor(totalVl).
        Map<String, Integer> stages = actionStages.computeIfAbsent(
            uuid, k -> new ConcurrentHashMap<>()
        );
        // Stages are never lowered as VL decays. After decay the total must climb past the highest
        // stage already reached before anything fires again. A jump over several stages fires
        // once.
        int previousStage = stages.getOrDefault(checkName, 0);

        // Only fire if we've crossed into a new stage
        if (stage <= previousStage) return;
        stages.put(checkName, stage);

        // ── Resolve offense count BEFORE punishment ladder ──────────────────
        Map<String, Integer> offenses = offenseHistory.computeIfAbsent(
            uuid, k -> new ConcurrentHashMap<>()
        );
        // Counted once per new stage, before the actions run, so the first crossing is reported as
        // offense #1.
        int offenseCount = offenses.merge(checkName, 1, Integer::sum);

        // ── Use punishment ladder for tempban/permban ────────────────────────
        CynoNoConfig.PunishmentConfig pcfg = config.getPunishment();

        // Actions run in configured order and match case-insensitively. Unknown names fall through
        // to the empty default.
        List<String> actions = checkEntry.getActions();
        for (String action : actions) {
            switch (action.toLowerCase()) {
                case "kick" ->
                    platform.kickPlayer(uuid,
                        "CynoNo: " + checkName + " VL=" + (int) totalVl);

                case "notify" -> {
                    if (config.getAlerts().isEnabled()) {
                        platform.alert("§6[CynoNo] §e" + checkName +
                            " §7VL=" + (int) totalVl + " (offense #" + offenseCount + ")");
                    }
                }

                case "setback" -> {
                    PlayerData data = platform.getPlayerData(uuid);
                    if (data != null) {
                        // With fewer than 3 history entries tick() never set a safe position, so
                        // the last server position is used instead.
                        if (data.getPositionHistory().size() >= 3) {
                            platform.teleportPlayer(uuid,
                                data.getLastSafeX(),
                                data.getLastSafeY(),
                                data.getLastSafeZ());
                        } else {
                            platform.teleportPlayer(uuid,
                                data.getLastServerX(),
                                data.getLastServerY(),
                                data.getLastServerZ());
                        }
                        data.resetTeleportTicks();
                    }
                }

                case "ban" -> {
                    // Determine punishment based on punishment ladder config:
                    // offenses up to the tempban threshold → tempban, beyond → permaban
                    if (pcfg.isEnabled() && offenseCount <= pcfg.getTempbanThreshold()) {
                        // The 1000L literal makes the product a long, so long durations don't
                        // wrap.
                        long durationMs = pcfg.getTempbanDurationSeconds() * 1000L;
                        long expiry = System.currentTimeMillis() + durationMs;
                        if (databaseManager != null && databaseManager.isInitialized()) {
                            databaseManager.recordBan(uuid, "player",
                                "CynoNo: " + checkName + " VL=" + (int) totalVl,
                                "CynoNo", "", expiry);
                        }
                        // Format duration for display in kick message
                        long seconds = pcfg.getTempbanDurationSeconds();
                        // Whole days or hours, truncated: 172800 gives "2d", 129600 gives "1d",
                        // 7200 gives "2h".
                        String timeStr = seconds >= 86400
                            ? (seconds / 86400) + "d"
                            : (seconds / 3600) + "h";
                        platform.kickPlayer(uuid,
                            "§cCynoNo Tempban (" + timeStr + "): " + checkName +
                            " VL=" + (int) totalVl);
                    } else {
                        // Permanent ban (no expiry)
                        if (databaseManager != null && databaseManager.isInitialized()) {
                            // An expiry of 0 marks the ban as permanent.
                            databaseManager.recordBan(uuid, "player",
                                "CynoNo: " + checkName + " VL=" + (int) totalVl,
                                "CynoNo", "", 0L);
                        }
                        // The kick is sent whether or not a ban row could be written.
                        platform.kickPlayer(uuid,
                            "§cCynoNo Banned: " + checkName +
                            " VL=" + (int) totalVl);
                    }
                }

                default -> {
                }
            }
        }
    }

    // ── Player Lookup ───────────────────────────────────────────────────────

    public PlayerData getOrCreate(UUID uuid) {
        // computeIfAbsent is atomic on ConcurrentHashMap, so concurrent calls for one UUID share a
        // single instance.
        return playerDataMap.computeIfAbsent(uuid, PlayerData::new);
    }

    public PlayerData get(UUID uuid) {
        return playerDataMap.get(uuid);
    }

    public void remove(UUID uuid) {
        // Drops stages too, so a rejoining player starts again at stage 0. Offense history stays:
        // it is what the ban ladder counts.
        PlayerData data = playerDataMap.remove(uuid);
        if (data != null) {
            data.cleanup();
        }
        decayCounters.remove(uuid);
        actionStages.remove(uuid);
    }

    public Map<UUID, PlayerData> getAll() {
        // Returns the live map, not a copy.
        return playerDataMap;
    }

    public int getPlayerCount() {
        return playerDataMap.size();
    }

    // ── Helpers ─────────────────────────────────────────────────────────────

    /**
     * Determine if a check is a "movement" check that affects position validity.
     * Used to decide whether to update last-safe-position.
     */
    private boolean isMovementCheck(String checkName) {
        // Exact, case-sensitive match against the names reported in check results.
        return switch (checkName) {
            case "fly", "speed", "nofall", "step", "jesus",
                 "elytrafly", "spider", "blink", "phase",
                 "bhop", "boatfly", "entityspeed", "noslow" -> true;
            default -> false;
        };
    }

    /**
     * Calculate the current server TPS by measuring the average
     * time between recent ticks (last 20 ticks).
     */
    private double calculateTps() {
        if (tickTimes.size() < 5) return 20.0;
        long elapsed = tickTimes.getLast() - tickTimes.getFirst();
        int ticks = tickTimes.size() - 1;
        // Example: 20 samples spanning 950 ms give 19 intervals of 50 ms, so 20 TPS. A 1900 ms
        // span gives 10 TPS. A zero span yields infinity, which the cap turns into 20.
        double tickDuration = (double) elapsed / ticks;
        return Math.min(20.0, 1000.0 / tickDuration);
    }

    /**
     * Get the current server TPS (averaged over last 20 ticks).
     */
    public double getTps() {
        return calculateTps();
    }
}
