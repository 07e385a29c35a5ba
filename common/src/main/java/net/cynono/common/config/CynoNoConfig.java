/*
 * Groups the program's settings into one root object made of nested groups, each a mutable bean
 * with a field default, a getter and a setter. Every field starts with a value, so a freshly
 * constructed instance is usable before anything is loaded into it. The root's getters hand out
 * the nested group objects themselves, so a setter called on a group is seen by every holder of
 * that group. Of all the setters, only the check interval setter validates its input; the rest
 * store whatever they are given.
 */
package net.cynono.common.config;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CynoNoConfig {

    /**
     * Each group is created eagerly here, so the root's getters return a usable object unless a
     * setter has been passed null.
     */
    private ChecksConfig checks = new ChecksConfig();
    private ToolsConfig tools = new ToolsConfig();
    private AlertsConfig alerts = new AlertsConfig();
    private LoggingConfig logging = new LoggingConfig();
    private GeyserConfig geyser = new GeyserConfig();
    private ViaVersionConfig viaVersion = new ViaVersionConfig();
    private PerformanceConfig performance = new PerformanceConfig();
    private PunishmentConfig punishment = new PunishmentConfig();

    public ChecksConfig getChecks() { return checks; }
    public void setChecks(ChecksConfig checks) { this.checks = checks; }
    public ToolsConfig getTools() { return tools; }
    public void setTools(ToolsConfig tools) { this.tools = tools; }
    public AlertsConfig getAlerts() { return alerts; }
    public void setAlerts(AlertsConfig alerts) { this.alerts = alerts; }
    public LoggingConfig getLogging() { return logging; }
    public void setLogging(LoggingConfig logging) { this.logging = logging; }
    public GeyserConfig getGeyser() { return geyser; }
    public void setGeyser(GeyserConfig geyser) { this.geyser = geyser; }
    public ViaVersionConfig getViaVersion() { return viaVersion; }
    public void setViaVersion(ViaVersionConfig viaVersion) { this.viaVersion = viaVersion; }
    public PerformanceConfig getPerformance() { return performance; }
    public void setPerformance(PerformanceConfig performance) { this.performance = performance; }
    public PunishmentConfig getPunishment() { return punishment; }
    public void setPunishment(PunishmentConfig punishment) { this.punishment = punishment; }

    public static class ChecksConfig {
        private boolean enabled = true;
        /**
         * A LinkedHashMap iterates entries in the order they were put, so iterating it reproduces
         * insertion order. It starts empty, so no entry exists until one is added or a map is set.
         */
        private Map<String, CheckEntry> checks = new LinkedHashMap<>();

        public boolean isEnabled() { return enabled; }
        public void setEnabled(boolean enabled) { this.enabled = enabled; }
        public Map<String, CheckEntry> getChecks() { return checks; }
        /**
         * Stores the caller's map as is, so iteration order and mutability become whatever that
         * map provides, and later changes to it show through here.
         */
        public void setChecks(Map<String, CheckEntry> checks) { this.checks = checks; }
    }

    public static class CheckEntry {
        private boolean enabled = true;
        private double threshold = 0.0;
        /**
         * List.of returns an immutable list, so calling add or remove on the default throws
         * UnsupportedOperationException. To change the actions, pass a new list through
         * setActions.
         */
        private List<String> actions = List.of("notify", "setback");
        private int maxVlBeforeAction = 5;
        private int decayTicks = 600;
        private int checkInterval = 1;
        private double maxVlPerTick = 5.0;

        public boolean isEnabled() { return enabled; }
        public void setEnabled(boolean enabled) { this.enabled = enabled; }
        public double getThreshold() { return threshold; }
        public void setThreshold(double threshold) { this.threshold = threshold; }
        /**
         * Returns the stored list itself, so callers share it with this entry.
         */
        public List<String> getActions() { return actions; }
        public void setActions(List<String> actions) { this.actions = actions; }
        public int getMaxVlBeforeAction() { return maxVlBeforeAction; }
        public void setMaxVlBeforeAction(int maxVlBeforeAction) { this.maxVlBeforeAction = maxVlBeforeAction; }
        public int getDecayTicks() { return decayTicks; }
        public void setDecayTicks(int decayTicks) { this.decayTicks = decayTicks; }
        public int getCheckInterval() { return checkInterval; }
        /**
         * Math.max raises any value below 1 to 1: setCheckInterval(0) or setCheckInterval(-3)
         * stores 1, while setCheckInterval(4) stores 4. The default of 1 already meets this floor.
         */
        public void setCheckInterval(int checkInterval) { this.checkInterval = Math.max(1, checkInterval); }
        public double getMaxVlPerTick() { return maxVlPerTick; }
        /**
         * Stored unchanged, with no lower or upper bound enforced.
         */
        public void setMaxVlPerTick(double maxVlPerTick) { this.maxVlPerTick = maxVlPerTick; }
    }

    public static class ToolsConfig {
        private boolean spectate = true;
        private boolean freeze = true;
        private boolean clickAnalysis = true;
        /**
         * Unlike the other three tool flags, this one defaults to false.
         */
        private boolean webApi = false;

        public boolean isSpectate() { return spectate; }
        public void setSpectate(boolean spectate) { this.spectate = spectate; }
        public boolean isFreeze() { return freeze; }
        public void setFreeze(boolean freeze) { this.freeze = freeze; }
        public boolean isClickAnalysis() { return clickAnalysis; }
        public void setClickAnalysis(boolean clickAnalysis) { this.clickAnalysis = clickAnalysis; }
        public boolean isWebApi() { return webApi; }
        public void setWebApi(boolean webApi) { this.webApi = webApi; }
    }

    public static class AlertsConfig {
        private boolean enabled = true;
        /**
         * Any int is accepted, including zero or negative values.
         */
        private int minVl = 2;
        private String webhookUrl = "";

        public boolean isEnabled() { return enabled; }
        public void setEnabled(boolean enabled) { this.enabled = enabled; }
        public int getMinVl() { return minVl; }
        public void setMinVl(int minVl) { this.minVl = minVl; }
        public String getWebhookUrl() { return webhookUrl; }
        public void setWebhookUrl(String webhookUrl) { this.webhookUrl = webhookUrl; }
    }

    public static class LoggingConfig {
        private String database = "sqlite";
        /**
         * The setter accepts any int without checking the range.
         */
        private int retentionDays = 30;

        public String getDatabase() { return database; }
        public void setDatabase(String database) { this.database = database; }
        public int getRetentionDays() { return retentionDays; }
        public void setRetentionDays(int retentionDays) { this.retentionDays = retentionDays; }
    }

    public static class GeyserConfig {
        private boolean exempt = true;

        public boolean isExempt() { return exempt; }
        public void setExempt(boolean exempt) { this.exempt = exempt; }
    }

    public static class ViaVersionConfig {
        private boolean aware = true;

        public boolean isAware() { return aware; }
        public void setAware(boolean aware) { this.aware = aware; }
    }

    public static class PunishmentConfig {
        private boolean enabled = true;
        /**
         * Defaults rise 3, 6, 10, 15 across the four thresholds, but the setters do not enforce
         * that order, so a caller can store them in any order.
         */
        private int warnThreshold = 3;
        private int kickThreshold = 6;
        private int tempbanThreshold = 10;
        private int banThreshold = 15;
        /**
         * Held as a long; the setter accepts any value, including zero or negative.
         */
        private long tempbanDurationSeconds = 3600;

        public boolean isEnabled() { return enabled; }
        public void setEnabled(boolean enabled) { this.enabled = enabled; }
        public int getWarnThreshold() { return warnThreshold; }
        public void setWarnThreshold(int warnThreshold) { this.warnThreshold = warnThreshold; }
        public int getKickThreshold() { return kickThreshold; }
        public void setKickThreshold(int kickThreshold) { this.kickThreshold = kickThreshold; }
        public int getTempbanThreshold() { return tempbanThreshold; }
        public void setTempbanThreshold(int tempbanThreshold) { this.tempbanThreshold = tempbanThreshold; }
        public int getBanThreshold() { return banThreshold; }
        public void setBanThreshold(int banThreshold) { this.banThreshold = banThreshold; }
        public long getTempbanDurationSeconds() { return tempbanDurationSeconds; }
        public void setTempbanDurationSeconds(long tempbanDurationSeconds) { this.tempbanDurationSeconds = tempbanDurationSeconds; }
    }

    public static class PerformanceConfig {
        private int maxPlayersPerTick = 50;
        /**
         * A double, so fractional values such as 19.5 are kept exactly as set.
         */
        private double minTps = 18.0;
        private boolean asyncChecking = true;
        /**
         * Free-form text with no check against a fixed set of values; any string, or null, can be
         * stored.
         */
        private String mode = "balanced";

        public int getMaxPlayersPerTick() { return maxPlayersPerTick; }
        public void setMaxPlayersPerTick(int maxPlayersPerTick) { this.maxPlayersPerTick = maxPlayersPerTick; }
        public double getMinTps() { return minTps; }
        public void setMinTps(double minTps) { this.minTps = minTps; }
        public boolean isAsyncChecking() { return asyncChecking; }
        public void setAsyncChecking(boolean asyncChecking) { this.asyncChecking = asyncChecking; }
        public String getMode() { return mode; }
        public void setMode(String mode) { this.mode = mode; }
    }
}
