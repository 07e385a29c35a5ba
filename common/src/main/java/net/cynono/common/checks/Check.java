/*
 * Base for a single detection rule: subclasses implement check, and the base class supplies
 * enablement from its config entry, per-player call throttling and a cap on the violation level
 * handed out between resets. CheckManager calls shouldRun, then check, then getAndAddVl for
 * flagged results, and calls resetTickVl to reopen the cap.
 */
package net.cynono.common.checks;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.cynono.common.config.CynoNoConfig.CheckEntry;
import net.cynono.common.player.PlayerData;

public abstract class Check {

    protected final String name;
    protected final CheckType type;
    protected final CheckEntry config;
    protected boolean enabled;

    // Performance throttling
    private final Map<UUID, Integer> tickCounters = new ConcurrentHashMap<>();
    /**
     * One total per check, not per player, so every flagged result of this check counts toward the
     * same cap until resetTickVl.
     */
    private double vlAccumulatedThisTick;

    public Check(String name, CheckType type, CheckEntry config) {
        this.name = name;
        this.type = type;
        this.config = config;
        // A null config leaves the check disabled.
        this.enabled = config != null && config.isEnabled();
    }

    public String getName() {
        return name;
    }

    public CheckType getType() {
        return type;
    }

    public CheckEntry getConfig() {
        return config;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Each player's counter advances once per call for that player, not per tick. With interval 3,
     * a player's calls 1, 4 and 7 run. An interval of 1 or less, or a null config, runs every call
     * without touching the counter.
     */
    public boolean shouldRun(UUID player) {
        int interval = config != null ? config.getCheckInterval() : 1;
        if (interval <= 1) return true;
        int tickCounter = tickCounters.merge(player, 1, Integer::sum);
        return (tickCounter - 1) % interval == 0;
    }

    public void resetTickVl() {
        vlAccumulatedThisTick = 0;
    }

    /**
     * Returns the part of vl that still fits under the cap and adds it to the total; with no
     * config the cap is 5.0. Example: with cap 5, a total of 3 and a vl of 4, it returns 2 and the
     * total becomes 5, and any later call returns 0 until reset.
     */
    public double getAndAddVl(double vl) {
        double cap = config != null ? config.getMaxVlPerTick() : 5.0;
        if (vlAccumulatedThisTick + vl > cap) {
            vl = Math.max(0, cap - vlAccumulatedThisTick);
        }
        vlAccumulatedThisTick += vl;
        return vl;
    }

    public abstract CheckResult check(PlayerData data);

    public enum CheckType {
        COMBAT,
        MOVEMENT,
        PLAYER,
        EXPLOIT,
        MISC
    }

    /**
     * A pass carries a vl of 0 and a null detail.
     */
    public record CheckResult(boolean flagged, double vl, String detail, String checkName) {
        public static CheckResult pass(String checkName) {
            return new CheckResult(false, 0, null, checkName);
        }
        public static CheckResult fail(String checkName, double vl, String detail) {
            return new CheckResult(true, vl, detail, checkName);
        }
    }
}
