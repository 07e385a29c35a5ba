/*
 * Wires a real PlayerDataManager to a CheckManager holding one Probe, a DatabaseManager on a temp
 * file and a RecordingPlatform, then drives manager.tick() and asserts on alerts, kicks,
 * teleports, stored rows and levels. Setting the probe's vl between ticks decides what each tick
 * reports, and its checked list shows which players were visited. The config and entry objects are
 * shared and read on every tick, so changing them in the middle of a test takes effect on the next
 * tick.
 */
package net.cynono.common.player;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.cynono.common.checks.Check;
import net.cynono.common.config.CynoNoConfig;
import net.cynono.common.db.DatabaseManager;
import net.cynono.common.prediction.MovementSimulationEngine;
import net.cynono.common.prediction.WorldReplicator;
import net.cynono.common.util.VersionAdapter;

/** The tick loop: which players are checked, how levels are stored and decay, and the action ladder. */
class PlayerDataManagerTest {

    /** Flags with a set level, under a name the config can hold actions for. */
    static final class Probe extends Check {
        /**
         * The level reported on each call; zero or less makes the probe pass.
         */
        double vl;
        /**
         * The UUID of each player the probe ran on, in call order.
         */
        final List<UUID> checked = new ArrayList<>();

        Probe(String name, CynoNoConfig.CheckEntry entry) {
            super(name, CheckType.MISC, entry);
        }

        @Override
        public CheckResult check(PlayerData data) {
            checked.add(data.getUuid());
            return vl > 0 ? CheckResult.fail(name, vl, "probe") : CheckResult.pass(name);
        }
    }

    @TempDir Path dir;
    final CynoNoConfig config = new CynoNoConfig();
    final CynoNoConfig.CheckEntry entry = new CynoNoConfig.CheckEntry();
    RecordingPlatform platform;
    PlayerDataManager manager;
    DatabaseManager db;
    Probe probe;

    @BeforeEach
    void setUp() {
        start("probe");
    }

    /**
     * Builds the whole setup under a given check name; a test that calls it again must shut down
     * the previous database first, because both open the same file.
     */
    void start(String checkName) {
        entry.setActions(List.of("notify"));
        config.getPerformance().setMinTps(0); // a slow disk must not trip the TPS guard; the lag test sets it
        config.getChecks().getChecks().put(checkName, entry);
        platform = new RecordingPlatform(config);
        probe = new Probe(checkName, entry);
        platform.checkManager.registerCheck(probe);
        db = new DatabaseManager(dir.resolve("cynono.db").toString());
        db.initialize();
        manager = new PlayerDataManager();
        platform.manager = manager;
        WorldReplicator world = new WorldReplicator();
        // The engine and the manager share one WorldReplicator.
        manager.initialize(platform.checkManager, new MovementSimulationEngine(new VersionAdapter(), world), world,
            config, platform, db);
    }

    @AfterEach
    void tearDown() {
        db.shutdown();
    }

    void ticks(int n) {
        for (int i = 0; i < n; i++) manager.tick();
    }

    @Test
    void actionsFireOnceAtEachNewMultipleOfMaxVl() {
        manager.getOrCreate(UUID.randomUUID());
        probe.vl = 3;
        // Levels run 3, 6, 9, 12; the alerts show a default threshold of 5, so 6 crosses the first
        // multiple, 9 stays within it and 12 crosses the second.
        ticks(4);
        assertEquals(List.of("§6[CynoNo] §eprobe §7VL=6 (offense #1)", "§6[CynoNo] §eprobe §7VL=12 (offense #2)"), platform.alerts);

        // The raised cap lets a flag of 20 count in full, taking the level from 12 to 32, past the
        // multiples at 15, 20, 25 and 30, yet only one alert fires.
        entry.setMaxVlPerTick(100);
        probe.vl = 20;
        ticks(1);
        assertEquals(3, platform.alerts.size(), "a jump over several multiples fires once");

        config.getAlerts().setEnabled(false);
        // The level keeps rising by 20 on this tick, but notify stays silent.
        ticks(1);
        assertEquals(3, platform.alerts.size(), "notify sends nothing while alerts are off");
    }

    @Test
    void banTempbansWithinTheLadderThenBansForGood() throws InterruptedException {
        UUID uuid = UUID.randomUUID();
        manager.getOrCreate(uuid);
        entry.setActions(List.of("ban"));
        // One tempban is allowed first: the level 5 flag gives a 7200 s tempban, so the expiry
        // lies 7,200,000 ms ahead, which the 7,000,000 margin allows for.
        config.getPunishment().setTempbanThreshold(1);
        config.getPunishment().setTempbanDurationSeconds(7200);
        probe.vl = 5;
        ticks(1);
        assertEquals("§cCynoNo Tempban (2h): probe VL=5", platform.kicks.get(0));
        assertTrue(db.getActiveBan(uuid).expiresAt() > System.currentTimeMillis() + 7_000_000);

        // The pause gives the permanent ban a later timestamp than the tempban, so it is the one
        // getActiveBan returns.
        Thread.sleep(5);
        ticks(1);
        assertEquals("§cCynoNo Banned: probe VL=10", platform.kicks.get(1));
        assertEquals(0, db.getActiveBan(uuid).expiresAt());

        UUID other = UUID.randomUUID();
        manager.getOrCreate(other);
        config.getPunishment().setEnabled(false);
        // The new player's first flag of 5 reaches its first multiple, and with the ladder off the
        // ban written is permanent (expiry 0).
        ticks(1);
        assertEquals(0, db.getActiveBan(other).expiresAt(), "with the ladder off a ban is permanent at once");
    }

    @Test
    void violationsReachTheDatabaseFromTheAlertMinimum() {
        UUID uuid = UUID.randomUUID();
        manager.getOrCreate(uuid);
        config.getAlerts().setMinVl(2);
        // The first tick leaves a level of 1, below the minimum of 2, so no row is written; the
        // second tick raises it to 2, which is written.
        probe.vl = 1;
        ticks(1);
        assertEquals(0, db.getViolationCount(uuid));
        ticks(1);
        assertEquals(1, db.getViolationCount(uuid));
        assertEquals(2.0, manager.get(uuid).getViolationLevel("probe"));
    }

    @Test
    void levelsDecayByHalfEveryDecayTicksAndStopAtZero() {
        UUID uuid = UUID.randomUUID();
        // The probe reports 0 here, so only decay changes the level: each decay takes 0.5 away,
        // turning 0.75 into 0.25 after two ticks, and the next decay stops at 0 instead of going
        // to -0.25.
        manager.getOrCreate(uuid).addViolationByName("probe", 0.75);
        entry.setDecayTicks(2);
        ticks(2);
        assertEquals(0.25, manager.get(uuid).getViolationLevel("probe"));
        ticks(2);
        assertEquals(0.0, manager.get(uuid).getViolationLevel("probe"));
    }

    @Test
    void checksPauseWhileTheServerLags() throws InterruptedException {
        config.getPerformance().setMinTps(18);
        manager.getOrCreate(UUID.randomUUID());
        for (int i = 0; i < 7; i++) {
            manager.tick();
            // Ticks 70 ms apart come to about 1000 / 70 = 14.3 per second, under the minimum of
            // 18; the first four ticks still run the checks before the guard takes effect.
            Thread.sleep(70);
        }
        assertEquals(4, probe.checked.size(), "from the fifth tick on, TPS under 18 skips the checks");
    }

    @Test
    void roundRobinChecksEveryPlayerInTurnAndSkipsFrozenAndBedrockPlayers() {
        // With one player per tick, three ticks over three players must reach each one once.
        config.getPerformance().setMaxPlayersPerTick(1);
        for (int i = 0; i < 3; i++) manager.getOrCreate(UUID.randomUUID());
        ticks(3);
        assertEquals(3, new HashSet<>(probe.checked).size());

        probe.checked.clear();
        config.getPerformance().setMaxPlayersPerTick(50);
        // The players are taken in map order; the test needs only one of each kind, not a
        // particular player.
        List<PlayerData> players = new ArrayList<>(manager.getAll().values());
        players.get(0).setFrozen(true);
        players.get(1).setBedrock(true);
        ticks(1);
        assertEquals(List.of(players.get(2).getUuid()), probe.checked);

        // With the exemption off, the same Bedrock player is checked on the next tick.
        config.getGeyser().setExempt(false);
        ticks(1);
        assertTrue(probe.checked.contains(players.get(1).getUuid()), "Bedrock players are checked without the exemption");
    }

    @Test
    void setbackReturnsToTheLastSafePositionOnceThereIsHistory() {
        // Rebuilds the setup with the probe registered as speed, closing the first database before
        // the second opens the same file.
        tearDown();
        start("speed");
        entry.setActions(List.of("setback"));
        // A threshold of 1 makes any level-1 flag trigger the setback.
        entry.setMaxVlBeforeAction(1);
        PlayerData fresh = manager.getOrCreate(UUID.randomUUID());
        // This player has no position snapshots, so the setback uses the last server position.
        fresh.setLastServerPosition(1, 2, 3);
        probe.vl = 1;
        ticks(1);
        assertArrayEquals(new double[] {1, 2, 3}, platform.teleports.get(0), "without history, the last server position");

        manager.remove(fresh.getUuid());
        PlayerData data = manager.getOrCreate(UUID.randomUUID());
        for (int i = 0; i < 3; i++) data.addPositionSnapshot(10, 64, 10);
        data.setLastPosition(10, 64, 10);
        // A tick without a flag at 10,64,10 records it as safe; the move to 20,64,20 is then
        // flagged, and the setback returns to 10,64,10.
        probe.vl = 0;
        ticks(1);
        data.setLastPosition(20, 64, 20);
        probe.vl = 1;
        ticks(1);
        assertArrayEquals(new double[] {10, 64, 10}, platform.teleports.get(1), "a flagged move does not become safe");
    }

    @Test
    void aRejoiningPlayerKeepsItsOffenseCount() {
        UUID uuid = UUID.randomUUID();
        manager.getOrCreate(uuid);
        probe.vl = 5;
        ticks(1);
        // Leaving and rejoining starts the level again at 5, but the offense count carries over
        // and reaches 2.
        manager.remove(uuid);
        manager.getOrCreate(uuid);
        ticks(1);
        assertEquals(2, platform.alerts.size());
        assertTrue(platform.alerts.get(1).endsWith("VL=5 (offense #2)"), platform.alerts.toString());
    }
}
