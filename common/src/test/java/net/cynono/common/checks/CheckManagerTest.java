/*
 * Exercises CheckManager twice over: against a real default config to count which checks load and
 * which are active, and with anonymous Check subclasses to trace how runChecks shapes their
 * results. The run tests call runChecks repeatedly on one PlayerData, so the manager's per-player
 * call counts and per-tick level budget build up across calls until resetTickVl is called. JUnit
 * builds a fresh instance for each test method, so the data field starts new in every test.
 */
package net.cynono.common.checks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import net.cynono.common.config.CynoNoConfig;
import net.cynono.common.player.PlayerData;
import net.cynono.common.prediction.MovementSimulationEngine;
import net.cynono.common.util.VersionAdapter;

/** Which checks load, and how the per-tick cap, the interval and a failing check shape a run. */
class CheckManagerTest {

    private final PlayerData data = new PlayerData(UUID.randomUUID());

    /**
     * Builds a check that fails on every call with the given level and a null detail, so any
     * difference between calls comes only from the manager's cap and interval.
     */
    private static Check flagging(String name, CynoNoConfig.CheckEntry entry, double vl) {
        return new Check(name, Check.CheckType.MISC, entry) {
            @Override
            public CheckResult check(PlayerData data) {
                return CheckResult.fail(name, vl, null);
            }
        };
    }

    @Test
    void loadsAllChecksWithTheOptionalOnesOffUnlessConfigured() {
        CheckManager manager = new CheckManager();
        CynoNoConfig config = new CynoNoConfig();
        MovementSimulationEngine engine = new MovementSimulationEngine(new VersionAdapter());
        manager.loadChecks(config, engine, null);
        // Both counts are exact, so adding, removing or changing the default state of a check
        // class means updating them.
        assertEquals(43, manager.getCheckCount());
        assertEquals(34, manager.getActiveCheckCount(), "fly, speed and the seven optional checks are off when not listed");

        // A default entry under this name is enough to turn the optional check on at the next
        // load.
        config.getChecks().getChecks().put("jesus", new CynoNoConfig.CheckEntry());
        manager.loadChecks(config, engine, null);
        assertTrue(manager.getActiveChecks().stream().anyMatch(c -> c.getName().equals("jesus")));
        assertEquals(43, manager.getCheckCount(), "a reload replaces the checks rather than adding to them");

        // With the whole checks section off, loadChecks registers nothing at all rather than
        // loading the checks inactive.
        config.getChecks().setEnabled(false);
        manager.loadChecks(config, engine, null);
        assertEquals(0, manager.getCheckCount());
    }

    @Test
    void theTickCapClampsAFlagAndDropsItOnceSpent() {
        CheckManager manager = new CheckManager();
        manager.registerCheck(flagging("probe", new CynoNoConfig.CheckEntry(), 4));
        // With a default entry the budget is 5 per tick: the first call reports 4, the second is
        // clamped to the remaining 1, and the third has nothing left, so the flag is dropped.
        assertEquals(4.0, manager.runChecks(data).get(0).vl());
        assertEquals(1.0, manager.runChecks(data).get(0).vl());
        assertTrue(manager.runChecks(data).isEmpty());
        manager.resetTickVl();
        assertEquals(4.0, manager.runChecks(data).get(0).vl());
    }

    @Test
    void aFailingCheckIsSkippedAndAnIntervalRunsEveryNthCall() {
        CheckManager manager = new CheckManager();
        // The exception must be caught inside runChecks; otherwise no call below would return the
        // other check's flag.
        manager.registerCheck(new Check("broken", Check.CheckType.MISC, new CynoNoConfig.CheckEntry()) {
            @Override
            public CheckResult check(PlayerData data) {
                throw new IllegalStateException("broken");
            }
        });
        CynoNoConfig.CheckEntry everyThird = new CynoNoConfig.CheckEntry();
        // An interval of 3 runs the check on a player's first, fourth and seventh calls; the large
        // per-tick cap keeps three level-1 flags without resetTickVl from ever being clamped.
        everyThird.setCheckInterval(3);
        everyThird.setMaxVlPerTick(100);
        manager.registerCheck(flagging("third", everyThird, 1));
        int[] flagged = new int[7];
        for (int i = 0; i < 7; i++) flagged[i] = manager.runChecks(data).size();
        assertEquals(List.of(1, 0, 0, 1, 0, 0, 1), java.util.Arrays.stream(flagged).boxed().toList());
        // A new player starts its own call count, so its first call runs the interval check again.
        assertEquals(1, manager.runChecks(new PlayerData(UUID.randomUUID())).size(), "each player counts its own calls");
    }
}
