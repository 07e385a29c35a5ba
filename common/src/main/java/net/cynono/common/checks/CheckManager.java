/*
 * Builds the full set of checks from the config, keeps the enabled ones in a separate active list,
 * and runs that list against a player's data. loadChecks creates every check with its config entry
 * and registerCheck files it. runChecks walks the active checks in registration order, applies
 * each check's throttling and violation cap, and drops results whose capped value is zero.
 * Toggling a check's enabled flag only takes effect in the active list after refreshActive.
 * resetTickVl reopens each active check's cap, and applyPerformanceMode rewrites the interval and
 * cap on every check's config entry.
 */
package net.cynono.common.checks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.cynono.common.PlatformAdapter;
import net.cynono.common.checks.combat.AimAssistCheck;
import net.cynono.common.checks.combat.AntiKnockbackCheck;
import net.cynono.common.checks.combat.AutoBlockCheck;
import net.cynono.common.checks.combat.AutoClickerCheck;
import net.cynono.common.checks.combat.BacktrackCheck;
import net.cynono.common.checks.combat.BowAimbotCheck;
import net.cynono.common.checks.combat.CriticalsCheck;
import net.cynono.common.checks.combat.HitBoxesCheck;
import net.cynono.common.checks.combat.KillAuraCheck;
import net.cynono.common.checks.combat.MultiAuraCheck;
import net.cynono.common.checks.combat.ReachCheck;
import net.cynono.common.checks.combat.TPAuraCheck;
import net.cynono.common.checks.combat.TriggerBotCheck;
import net.cynono.common.checks.combat.VelocityCheck;
import net.cynono.common.checks.movement.BHopCheck;
import net.cynono.common.checks.movement.BlinkCheck;
import net.cynono.common.checks.movement.BoatFlyCheck;
import net.cynono.common.checks.movement.ElytraFlyCheck;
import net.cynono.common.checks.movement.EntitySpeedCheck;
import net.cynono.common.checks.movement.FlyCheck;
import net.cynono.common.checks.movement.JesusCheck;
import net.cynono.common.checks.movement.NoFallCheck;
import net.cynono.common.checks.movement.PhaseCheck;
import net.cynono.common.checks.movement.SpeedCheck;
import net.cynono.common.checks.movement.SpiderCheck;
import net.cynono.common.checks.movement.StepCheck;
import net.cynono.common.checks.player.AutoFishCheck;
import net.cynono.common.checks.player.BadPacketsCheck;
import net.cynono.common.checks.player.CMDBlockCheck;
import net.cynono.common.checks.player.FastPlaceCheck;
import net.cynono.common.checks.player.FastUseCheck;
import net.cynono.common.checks.player.FreecamCheck;
import net.cynono.common.checks.player.GhostHandCheck;
import net.cynono.common.checks.player.InvWalkCheck;
import net.cynono.common.checks.player.NoSlowCheck;
import net.cynono.common.checks.player.NukerCheck;
import net.cynono.common.checks.player.PacketAbuseCheck;
import net.cynono.common.checks.player.RegenCheck;
import net.cynono.common.checks.player.ScaffoldCheck;
import net.cynono.common.checks.player.ServerCrasherCheck;
import net.cynono.common.checks.player.SpeedMineCheck;
import net.cynono.common.checks.player.TimerCheck;
import net.cynono.common.checks.player.XRayCheck;
import net.cynono.common.config.CynoNoConfig;
import net.cynono.common.config.CynoNoConfig.CheckEntry;
import net.cynono.common.player.PlayerData;
import net.cynono.common.prediction.MovementSimulationEngine;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CheckManager {

    private static final Logger LOGGER = LoggerFactory.getLogger("CynoNo");

    /**
     * Every check from the last loadChecks plus any registered directly, enabled or not, in
     * registration order.
     */
    private final List<Check> checks = new ArrayList<>();
    /**
     * The subset of checks that were enabled when last registered or refreshed; runChecks and
     * resetTickVl walk this list in this order.
     */
    private final List<Check> activeChecks = new ArrayList<>();

    /**
     * Starts from empty on each call, so loading twice replaces the checks rather than duplicating
     * them.
     */
    public void loadChecks(CynoNoConfig config, MovementSimulationEngine simulationEngine, PlatformAdapter platform) {
        checks.clear();
        activeChecks.clear();

        // With checks turned off globally both lists stay empty, so runChecks returns nothing and
        // the active count logged at startup is 0.
        if (!config.getChecks().isEnabled()) {
            LOGGER.info("CynoNo checks are disabled by configuration");
            return;
        }

        Map<String, CheckEntry> checkConfigs = config.getChecks().getChecks();

        // Movement checks
        registerCheck(new FlyCheck(checkConfigs.getOrDefault("fly", disabledCheck()), simulationEngine));
        registerCheck(new SpeedCheck(checkConfigs.getOrDefault("speed", disabledCheck()), simulationEngine));
        registerCheck(new NoFallCheck(checkConfigs.getOrDefault("nofall", disabledCheck()), simulationEngine));
        registerCheck(new StepCheck(checkConfigs.getOrDefault("step", new CheckEntry())));
        registerCheck(new JesusCheck(checkConfigs.getOrDefault("jesus", disabledCheck()), simulationEngine));
        registerCheck(new ElytraFlyCheck(checkConfigs.getOrDefault("elytrafly", disabledCheck()), simulationEngine));
        registerCheck(new SpiderCheck(checkConfigs.getOrDefault("spider", disabledCheck()), simulationEngine));
        registerCheck(new BlinkCheck(checkConfigs.getOrDefault("blink", new CheckEntry())));
        registerCheck(new PhaseCheck(checkConfigs.getOrDefault("phase", disabledCheck()), simulationEngine));
        registerCheck(new BHopCheck(checkConfigs.getOrDefault("bhop", new CheckEntry())));
        registerCheck(new BoatFlyCheck(checkConfigs.getOrDefault("boatfly", new CheckEntry())));

        // Combat checks
        registerCheck(new KillAuraCheck(checkConfigs.getOrDefault("killaura", new CheckEntry())));
        registerCheck(new ReachCheck(checkConfigs.getOrDefault("reach", new CheckEntry())));
        registerCheck(new AimAssistCheck(checkConfigs.getOrDefault("aimassist", new CheckEntry())));
        registerCheck(new AutoBlockCheck(checkConfigs.getOrDefault("autoblock", new CheckEntry())));
        registerCheck(new CriticalsCheck(checkConfigs.getOrDefault("criticals", disabledCheck()), simulationEngine));
        registerCheck(new VelocityCheck(checkConfigs.getOrDefault("velocity", new CheckEntry())));
        registerCheck(new HitBoxesCheck(checkConfigs.getOrDefault("hitboxes", new CheckEntry())));
        registerCheck(new AutoClickerCheck(checkConfigs.getOrDefault("autoclicker", new CheckEntry())));
        registerCheck(new ScaffoldCheck(checkConfigs.getOrDefault("scaffold", new CheckEntry())));

        // Player checks
        registerCheck(new TimerCheck(checkConfigs.getOrDefault("timer", new CheckEntry())));
        registerCheck(new FastUseCheck(checkConfigs.getOrDefault("fastuse", new CheckEntry())));
        registerCheck(new SpeedMineCheck(checkConfigs.getOrDefault("speedmine", new CheckEntry())));
        registerCheck(new GhostHandCheck(checkConfigs.getOrDefault("ghosthand", new CheckEntry())));
        registerCheck(new NoSlowCheck(checkConfigs.getOrDefault("noslow", new CheckEntry())));
        registerCheck(new FastPlaceCheck(checkConfigs.getOrDefault("fastplace", new CheckEntry())));
        registerCheck(new NukerCheck(checkConfigs.getOrDefault("nuker", new CheckEntry())));
        registerCheck(new PacketAbuseCheck(checkConfigs.getOrDefault("packetabuse", new CheckEntry())));
        registerCheck(new FreecamCheck(checkConfigs.getOrDefault("freecam", new CheckEntry())));
        registerCheck(new XRayCheck(checkConfigs.getOrDefault("xray", new CheckEntry())));
        registerCheck(new AutoFishCheck(checkConfigs.getOrDefault("autofish", new CheckEntry())));

        // Advanced combat checks
        registerCheck(new BacktrackCheck(checkConfigs.getOrDefault("backtrack", new CheckEntry())));
        registerCheck(new TriggerBotCheck(checkConfigs.getOrDefault("triggerbot", new CheckEntry())));
        registerCheck(new BowAimbotCheck(checkConfigs.getOrDefault("bowaimbot", new CheckEntry())));

        // Packet security checks
        registerCheck(new BadPacketsCheck(checkConfigs.getOrDefault("badpackets", disabledCheck()), simulationEngine));

        // Entity checks
        registerCheck(new EntitySpeedCheck(checkConfigs.getOrDefault("entityspeed", new CheckEntry())));
        registerCheck(new TPAuraCheck(checkConfigs.getOrDefault("tpaura", new CheckEntry())));
        registerCheck(new MultiAuraCheck(checkConfigs.getOrDefault("multiaura", new CheckEntry())));

        // Exploit detection checks
        registerCheck(new AntiKnockbackCheck(checkConfigs.getOrDefault("antiknockback", new CheckEntry())));
        registerCheck(new InvWalkCheck(checkConfigs.getOrDefault("invwalk", new CheckEntry())));
        registerCheck(new ServerCrasherCheck(checkConfigs.getOrDefault("servercrasher", new CheckEntry())));
        registerCheck(new CMDBlockCheck(checkConfigs.getOrDefault("cmdblock", new CheckEntry())));
        registerCheck(new RegenCheck(checkConfigs.getOrDefault("regen", new CheckEntry())));
    }

    /**
     * Default entry for a check missing from the config, with enabled forced to false so the check
     * is registered but never active.
     */
    private static CheckEntry disabledCheck() {
        CheckEntry entry = new CheckEntry();
        entry.setEnabled(false);
        return entry;
    }

    /**
     * Enablement is read once here; a later setEnabled on the check changes nothing in
     * activeChecks until refreshActive.
     */
    public void registerCheck(Check check) {
        checks.add(check);
        if (check.isEnabled()) {
            activeChecks.add(check);
        }
    }

    /**
     * Read-only view over the live list, so it reflects later loads and registrations.
     */
    public List<Check> getChecks() {
        return Collections.unmodifiableList(checks);
    }

    public List<Check> getActiveChecks() {
        return Collections.unmodifiableList(activeChecks);
    }

    /**
     * Rebuilds the active list from scratch in registration order, so it must be called after
     * toggling checks with setEnabled.
     */
    public void refreshActive() {
        activeChecks.clear();
        for (Check check : checks) {
            if (check.isEnabled()) {
                activeChecks.add(check);
            }
        }
    }

    /**
     * Only active checks are reset. A disabled check's total stays as it is, but runChecks never
     * charges it while it is inactive.
     */
    public void resetTickVl() {
        for (Check check : activeChecks) {
            check.resetTickVl();
        }
    }

    /**
     * Returns only flagged results, each carrying the VL left after the cap. An empty list means
     * nothing flagged, every flag was capped to zero, or the checks were throttled or threw.
     */
    public List<Check.CheckResult> runChecks(PlayerData data) {
        List<Check.CheckResult> results = new ArrayList<>();
        for (Check check : activeChecks) {
            try {
                // Per-check performance throttling
                if (!check.shouldRun(data.getUuid())) continue;

                Check.CheckResult result = check.check(data);
                if (result.flagged()) {
                    // Cap the VL accumulated per tick
                    double cappedVl = check.getAndAddVl(result.vl());
                    // A flag fully absorbed by the cap is dropped instead of being reported with
                    // 0.
                    if (cappedVl > 0) {
                        // Rebuilt so the reported vl is the capped value; the detail and name come
                        // from the check's own result.
                        results.add(new Check.CheckResult(true, cappedVl, result.detail(), result.checkName()));
                    }
                }
            } catch (Exception e) {
                // A throwing check is logged with only the exception message and skipped, and the
                // remaining checks still run for this player.
                LOGGER.warn("Check {} failed for {}: {}", check.getName(), data.getUuid(), e.getMessage());
            }
        }
        return results;
    }

    /**
     * Overwrites the interval and cap on every registered check's config entry, active or not, and
     * leaves enabled untouched. The mode is matched case-insensitively, and any other value falls
     * to the default of interval 1 and cap 5.0. With relaxed, interval 2 makes each check run on
     * every other call per player and hand out at most 3.0 VL per check between resets.
     */
    public void applyPerformanceMode(String mode) {
        for (Check check : checks) {
            CheckEntry cfg = check.getConfig();
            // Checks built with a null config keep using the fallbacks in Check, interval 1 and
            // cap 5.0.
            if (cfg == null) continue;
            switch (mode.toLowerCase()) {
                case "aggressive" -> {
                    cfg.setCheckInterval(1);
                    cfg.setMaxVlPerTick(10.0);
                }
                case "relaxed" -> {
                    cfg.setCheckInterval(2);
                    cfg.setMaxVlPerTick(3.0);
                }
                default -> {
                    cfg.setCheckInterval(1);
                    cfg.setMaxVlPerTick(5.0);
                }
            }
        }
    }

    /**
     * Counts all registered checks, while getActiveCheckCount counts only the enabled subset.
     */
    public int getCheckCount() {
        return checks.size();
    }

    public int getActiveCheckCount() {
        return activeChecks.size();
    }
}
