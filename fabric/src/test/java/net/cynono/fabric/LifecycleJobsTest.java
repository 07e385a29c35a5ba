/*
 * Follows the mod through the host's lifecycle calls. Start writes a default config and creates
 * the database file under config/cynono. Join creates a player record seeded from the join
 * position, leave removes it, each tick copies live player state such as game mode into that
 * record, and stop shuts down both the core and the database.
 */
package net.cynono.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** Start, join, leave and stop, as the host calls the mod. */
class LifecycleJobsTest {

    @Test
    void startWritesTheDefaultConfigAndOpensTheDatabase() throws Exception {
        try (TestServer s = TestServer.start()) {
            assertTrue(Files.readString(Path.of("config", "cynono.yml")).contains("servercrasher:"));
            assertTrue(Files.exists(Path.of("config", "cynono", "cynono.db")));
            // 36 is the number of checks active under the default config, the same figure /cynono
            // info reports as active.
            assertTrue(s.output().contains("CynoNo loaded 36 checks, database: connected"), s.output());
        }
    }

    @Test
    void joinTracksThePlayerAndLeaveDropsThem() throws Exception {
        try (TestServer s = TestServer.start()) {
            s.run("join A 2.5 64 3.5", "join B");
            // The record's last safe position starts at the join position, here x 2.5, and its
            // dimension starts at 0.
            var data = CynoNoMod.INSTANCE.getPlayerDataManager().get(MovementJobsTest.uuid(s, "A"));
            assertEquals(2.5, data.getLastSafeX());
            assertEquals(0, data.getCurrentDimension());
            s.run("leave B", "/cynono info");
            // After B leaves, only A is still tracked.
            assertTrue(s.output().contains("[disconnect B] Left the game") && s.output().contains("Players tracked: 1"), s.output());
        }
    }

    @Test
    void eachTickSyncsThePlayerSoACreativePlayerMayFly() throws Exception {
        try (TestServer s = TestServer.start()) {
            // The game mode is changed after join, and only a tick copies it into the record, so
            // the rising moves that flag fly for a survival player must pass here.
            s.run("join A 0.5 64 0.5", "set A gamemode creative", "tick 5", "moves A 0 0.1 0 3 false", "moves A 0 0.59 0 1 false");
            assertFalse(s.violations("A").contains("fly:"), s.output());
        }
    }

    @Test
    void stopShutsTheCoreAndDatabaseDown() throws Exception {
        try (TestServer s = TestServer.start()) {
            s.run("join A", "stop");
            assertTrue(s.output().contains("Shutting down CynoNo"), s.output());
            // Both the core and the database report themselves stopped once the stop line has run.
            assertFalse(CynoNoMod.INSTANCE.isRunning());
            assertFalse(CynoNoMod.INSTANCE.getDatabaseManager().isInitialized());
        }
    }
}
