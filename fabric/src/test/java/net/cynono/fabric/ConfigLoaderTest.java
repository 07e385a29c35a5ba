/*
 * Checks how FabricConfigLoader reads a config/cynono.yml that exists before start. A file it
 * finds is parsed into CynoNoConfig without being rewritten, and fields the file leaves out keep
 * their defaults. An empty file keeps every default. A file with a value of the wrong type makes
 * /cynono reload report failure instead of success.
 */
package net.cynono.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import net.cynono.common.config.CynoNoConfig;
import net.cynono.fabric.config.FabricConfigLoader;

/** Reading config/cynono.yml, and a reload that fails. */
class ConfigLoaderTest {

    @Test
    void anExistingFileIsReadAndNotOverwritten() throws Exception {
        String yaml = "checks:\n  entries:\n    reach:\n      threshold: 3\n      actions: [\"kick\"]\n"
            + "alerts:\n  min_vl: 4\npunishment:\n  tempban_duration_seconds: 5000000000\n";
        try (TestServer s = TestServer.withConfig(yaml)) {
            CynoNoConfig config = FabricConfigLoader.load();
            // Loading must leave the file exactly as written, so defaults are never merged back
            // into it.
            assertEquals(yaml, Files.readString(Path.of("config", "cynono.yml")));
            CynoNoConfig.CheckEntry reach = config.getChecks().getChecks().get("reach");
            assertEquals(3.0, reach.getThreshold());
            assertEquals(List.of("kick"), reach.getActions());
            // The file sets only threshold and actions for reach, so max_vl comes from the entry's
            // default of 5.
            assertEquals(5, reach.getMaxVlBeforeAction(), "a field the file leaves out keeps the entry default");
            assertEquals(4, config.getAlerts().getMinVl());
            // 5000000000 is larger than Integer.MAX_VALUE, so the duration has to be read into a
            // long.
            assertEquals(5_000_000_000L, config.getPunishment().getTempbanDurationSeconds());
        }
    }

    @Test
    void anEmptyFileKeepsTheDefaultsAndABrokenOneFailsTheReload() throws Exception {
        try (TestServer s = TestServer.withConfig("")) {
            // An empty file yields no check entries and leaves the geyser exemption at its default
            // of true.
            assertTrue(FabricConfigLoader.load().getChecks().getChecks().isEmpty());
            assertTrue(FabricConfigLoader.load().getGeyser().isExempt());
            // maybe is not a boolean, so parsing this file fails and the reload must report
            // failure while the server keeps handling packets.
            Files.writeString(Path.of("config", "cynono.yml"), "alerts:\n  enabled: maybe\n");
            s.run("join A 0.5 64 0.5", "tick 5", "/cynono reload", "moves A 0 0.1 0 3 false", "moves A 0 0.59 0 1 false");
            assertTrue(s.output().contains("[CynoNo] Reload failed"), s.output());
            assertFalse(s.output().contains("Config reloaded"), s.output());
        }
    }
}
