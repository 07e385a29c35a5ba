/*
 * Loads the plugin's YAML settings into a CynoNoConfig. load() makes sure the file exists, writing
 * the built-in default text on first run. parseConfig then reads the file with SnakeYAML into
 * nested maps, and applyConfig copies each recognised section and key onto the config's
 * sub-objects through their setters. Sections or keys that are absent keep whatever the
 * CynoNoConfig constructor set, and unrecognised keys outside checks.entries are ignored. All
 * members are static and no state is kept between calls, so each load() builds a fresh config from
 * disk.
 */
package net.cynono.fabric.config;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.cynono.common.config.CynoNoConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.Yaml;

public class FabricConfigLoader {
    private static final Logger LOGGER = LoggerFactory.getLogger("CynoNo");
    /**
     * Relative path, so it resolves against the process working directory, with config as its
     * parent folder.
     */
    private static final String CONFIG_FILE = "config/cynono.yml";
    
    /**
     * Written to disk verbatim only when no config file exists; an existing file is never merged
     * with it. Keys a user deletes therefore fall back to the CynoNoConfig defaults, not to the
     * values here. It lists no decay_ticks, check_interval or max_vl_per_tick, though applyConfig
     * accepts them.
     */
    private static final String DEFAULT_CONFIG = """
# CynoNo Configuration
# See https://docs.example/guide for documentation

checks:
  enabled: true
  entries:
    reach:
      enabled: true
      threshold: 0.1
      actions: ["notify", "setback"]
      max_vl: 5
    fly:
      enabled: true
      threshold: 0.01
      actions: ["notify", "setback"]
      max_vl: 3
    speed:
      enabled: true
      threshold: 0.01
      actions: ["notify", "setback"]
      max_vl: 3
    killaura:
      enabled: true
      threshold: 0.5
      actions: ["notify", "setback"]
      max_vl: 5
    velocity:
      enabled: true
      threshold: 0.6
      actions: ["notify"]
      max_vl: 10
    tpaura:
      enabled: true
      threshold: 0.01
      actions: ["notify", "setback"]
      max_vl: 5
    multiaura:
      enabled: true
      threshold: 0.01
      actions: ["notify", "kick"]
      max_vl: 3
    antiknockback:
      enabled: true
      threshold: 0.01
      actions: ["notify"]
      max_vl: 5
    invwalk:
      enabled: true
      threshold: 0.01
      actions: ["notify", "setback"]
      max_vl: 5
    servercrasher:
      enabled: true
      threshold: 0.01
      actions: ["notify", "kick"]
      max_vl: 2
    cmdblock:
      enabled: true
      threshold: 0.01
      actions: ["notify", "kick"]
      max_vl: 3
    regen:
      enabled: true
      threshold: 0.01
      actions: ["notify", "setback"]
      max_vl: 5

tools:
  spectate: true
  freeze: true
  click_analysis: true
  web_api: false

alerts:
  enabled: true
  min_vl: 2
  webhook_url: ""

logging:
  database: "sqlite"
  retention_days: 30

geyser:
  exempt: true

viaversion:
  aware: true

punishment:
  enabled: true
  warn_threshold: 3
  kick_threshold: 6
  tempban_threshold: 10
  ban_threshold: 15
  tempban_duration_seconds: 3600

performance:
  max_players_per_tick: 50
  min_tps: 18.0
  async_checking: true
  mode: "balanced"
""";

    /**
     * Always returns a config object. If writing the default file fails, the file is still absent,
     * so opening the reader in parseConfig throws an IOException that is logged, and the plain
     * defaults are returned.
     */
    public static CynoNoConfig load() {
        Path configPath = Path.of(CONFIG_FILE);
        
        if (!Files.exists(configPath)) {
            createDefaultConfig(configPath);
        }
        
        return parseConfig(configPath);
    }

    private static void createDefaultConfig(Path path) {
        try {
            // The folder is created first because writeString does not create missing parent
            // directories; getParent is not null here because the path has two parts.
            Files.createDirectories(path.getParent());
            Files.writeString(path, DEFAULT_CONFIG);
            LOGGER.info("Created default config at {}", path);
        } catch (IOException e) {
            // The failure is only logged, not rethrown, so loading goes on to parseConfig.
            LOGGER.error("Failed to create default config", e);
        }
    }

    /**
     * Never returns null: whatever cannot be read leaves the defaults set up by the CynoNoConfig
     * constructor. Only IOException is caught, so YAML syntax errors and wrong value types
     * propagate out of load().
     */
    private static CynoNoConfig parseConfig(Path path) {
        CynoNoConfig config = new CynoNoConfig();
        
        try {
            Yaml yaml = new Yaml();
            try (BufferedReader reader = Files.newBufferedReader(path)) {
                // An empty file makes SnakeYAML return null, which the check below turns into all
                // defaults. A document whose root is not a mapping fails the implicit cast to Map.
                Map<String, Object> raw = yaml.load(reader);
                if (raw != null) {
                    applyConfig(config, raw);
                }
            }
        } catch (IOException e) {
            LOGGER.error("Failed to load config", e);
        }
        
        return config;
    }

    /**
     * Each YAML value is cast straight to the setter's type. Numeric values go through Number, so
     * an integer written where a decimal is expected still works: threshold: 1 loads as an Integer
     * and becomes 1.0. The reverse truncates, so max_vl: 5.9 becomes 5.
     */
    @SuppressWarnings("unchecked")
    private static void applyConfig(CynoNoConfig config, Map<String, Object> raw) {
        if (raw.containsKey("checks")) {
            Map<String, Object> checksRaw = (Map<String, Object>) raw.get("checks");
            CynoNoConfig.ChecksConfig checksConfig = config.getChecks();
            
            if (checksRaw.containsKey("enabled")) {
                checksConfig.setEnabled((Boolean) checksRaw.get("enabled"));
            }
            
            if (checksRaw.containsKey("entries")) {
                // Any entry name is accepted, not just those in the default text, and the YAML key
                // becomes the key in the checks map.
                Map<String, Map<String, Object>> entries = (Map<String, Map<String, Object>>) checksRaw.get("entries");
                
                for (Map.Entry<String, Map<String, Object>> entry : entries.entrySet()) {
                    // A fresh CheckEntry per name means a field omitted from one entry gets the
                    // CheckEntry constructor default, not the value that check had before. The put
                    // below then replaces any existing entry of the same name.
                    CynoNoConfig.CheckEntry checkEntry = new CynoNoConfig.CheckEntry();
                    Map<String, Object> values = entry.getValue();
                    
                    if (values.containsKey("enabled")) {
                        checkEntry.setEnabled((Boolean) values.get("enabled"));
                    }
                    if (values.containsKey("threshold")) {
                        checkEntry.setThreshold(((Number) values.get("threshold")).doubleValue());
                    }
                    if (values.containsKey("actions")) {
                        // The list is stored as SnakeYAML built it; the unchecked cast does not
                        // verify that each element is a String.
                        checkEntry.setActions((List<String>) values.get("actions"));
                    }
                    if (values.containsKey("max_vl")) {
                        // The file key max_vl feeds the max-VL-before-action setting, so the names
                        // differ between YAML and code.
                        checkEntry.setMaxVlBeforeAction(((Number) values.get("max_vl")).intValue());
                    }
                    // These three optional keys are applied when a user adds them, even though the
                    // generated default file leaves them out.
                    if (values.containsKey("decay_ticks")) {
                        checkEntry.setDecayTicks(((Number) values.get("decay_ticks")).intValue());
                    }
                    if (values.containsKey("check_interval")) {
                        checkEntry.setCheckInterval(((Number) values.get("check_interval")).intValue());
                    }
                    if (values.containsKey("max_vl_per_tick")) {
                        checkEntry.setMaxVlPerTick(((Number) values.get("max_vl_per_tick")).doubleValue());
                    }
                    
                    checksConfig.getChecks().put(entry.getKey(), checkEntry);
                }
            }
        }
        
        // As in every section below, only keys present in the file are applied, and missing ones
        // keep the CynoNoConfig defaults.
        if (raw.containsKey("tools")) {
            Map<String, Object> toolsRaw = (Map<String, Object>) raw.get("tools");
            CynoNoConfig.ToolsConfig tools = config.getTools();
            if (toolsRaw.containsKey("spectate")) tools.setSpectate((Boolean) toolsRaw.get("spectate"));
            if (toolsRaw.containsKey("freeze")) tools.setFreeze((Boolean) toolsRaw.get("freeze"));
            if (toolsRaw.containsKey("click_analysis")) tools.setClickAnalysis((Boolean) toolsRaw.get("click_analysis"));
            if (toolsRaw.containsKey("web_api")) tools.setWebApi((Boolean) toolsRaw.get("web_api"));
        }
        
        if (raw.containsKey("alerts")) {
            Map<String, Object> alertsRaw = (Map<String, Object>) raw.get("alerts");
            CynoNoConfig.AlertsConfig alerts = config.getAlerts();
            if (alertsRaw.containsKey("enabled")) alerts.setEnabled((Boolean) alertsRaw.get("enabled"));
            // Cast through Number, so a decimal such as 2.5 is truncated to 2.
            if (alertsRaw.containsKey("min_vl")) alerts.setMinVl(((Number) alertsRaw.get("min_vl")).intValue());
            if (alertsRaw.containsKey("webhook_url")) alerts.setWebhookUrl((String) alertsRaw.get("webhook_url"));
        }
        
        if (raw.containsKey("logging")) {
            Map<String, Object> loggingRaw = (Map<String, Object>) raw.get("logging");
            CynoNoConfig.LoggingConfig logging = config.getLogging();
            if (loggingRaw.containsKey("database")) logging.setDatabase((String) loggingRaw.get("database"));
            if (loggingRaw.containsKey("retention_days")) logging.setRetentionDays(((Number) loggingRaw.get("retention_days")).intValue());
        }
        
        // The geyser and viaversion sections each hold a single flag and are written directly
        // through their getters.
        if (raw.containsKey("geyser")) {
            Map<String, Object> geyserRaw = (Map<String, Object>) raw.get("geyser");
            if (geyserRaw.containsKey("exempt")) config.getGeyser().setExempt((Boolean) geyserRaw.get("exempt"));
        }
        
        if (raw.containsKey("viaversion")) {
            Map<String, Object> viaRaw = (Map<String, Object>) raw.get("viaversion");
            if (viaRaw.containsKey("aware")) config.getViaVersion().setAware((Boolean) viaRaw.get("aware"));
        }
        
        if (raw.containsKey("punishment")) {
            Map<String, Object> punishmentRaw = (Map<String, Object>) raw.get("punishment");
            CynoNoConfig.PunishmentConfig punishment = config.getPunishment();
            if (punishmentRaw.containsKey("enabled")) punishment.setEnabled((Boolean) punishmentRaw.get("enabled"));
            if (punishmentRaw.containsKey("warn_threshold")) punishment.setWarnThreshold(((Number) punishmentRaw.get("warn_threshold")).intValue());
            if (punishmentRaw.containsKey("kick_threshold")) punishment.setKickThreshold(((Number) punishmentRaw.get("kick_threshold")).intValue());
            if (punishmentRaw.containsKey("tempban_threshold")) punishment.setTempbanThreshold(((Number) punishmentRaw.get("tempban_threshold")).intValue());
            if (punishmentRaw.containsKey("ban_threshold")) punishment.setBanThreshold(((Number) punishmentRaw.get("ban_threshold")).intValue());
            // Read as a long, so a duration beyond the int range is kept whole.
            if (punishmentRaw.containsKey("tempban_duration_seconds")) punishment.setTempbanDurationSeconds(((Number) punishmentRaw.get("tempban_duration_seconds")).longValue());
        }
        
        if (raw.containsKey("performance")) {
            Map<String, Object> perfRaw = (Map<String, Object>) raw.get("performance");
            CynoNoConfig.PerformanceConfig perf = config.getPerformance();
            if (perfRaw.containsKey("max_players_per_tick")) perf.setMaxPlayersPerTick(((Number) perfRaw.get("max_players_per_tick")).intValue());
            // A whole number such as min_tps: 18 loads as an Integer and is widened to 18.0 here.
            if (perfRaw.containsKey("min_tps")) perf.setMinTps(((Number) perfRaw.get("min_tps")).doubleValue());
            if (perfRaw.containsKey("async_checking")) perf.setAsyncChecking((Boolean) perfRaw.get("async_checking"));
            // The mode string is stored as given; no check is made here against a set of allowed
            // names.
            if (perfRaw.containsKey("mode")) perf.setMode((String) perfRaw.get("mode"));
        }
    }
}
