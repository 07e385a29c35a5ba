/*
 * Each test opens a DatabaseManager on a file in a JUnit temp directory, writes bans and violation
 * rows, and reads them back. The path sits under a sub directory that does not exist, so the first
 * two tests pass only if initialize creates the parent directories. The last test shows the
 * fallback: a manager that failed to open, or was shut down, accepts writes without error and
 * answers reads with empty, zero or null.
 */
package net.cynono.common.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Bans, violation rows and what a database that could not open answers. */
class DatabaseManagerTest {

    @TempDir Path dir;
    private final UUID uuid = UUID.randomUUID();

    private DatabaseManager open() {
        DatabaseManager db = new DatabaseManager(dir.resolve("sub/cynono.db").toString());
        db.initialize();
        return db;
    }

    @Test
    void anActiveBanIsPermanentOrUnexpiredAndTheLatestWins() throws InterruptedException {
        DatabaseManager db = open();
        // The last argument is the expiry in epoch milliseconds; this one lies a second in the
        // past, while 0 below marks a ban that never expires.
        db.recordBan(uuid, "A", "old", "CynoNo", "", System.currentTimeMillis() - 1000);
        assertNull(db.getActiveBan(uuid), "an expired ban is not active");
        db.recordBan(uuid, "A", "forever", "CynoNo", "", 0);
        assertEquals("forever", db.getActiveBan(uuid).reason());
        // The short sleep gives the later ban a distinct timestamp, so which ban counts as the
        // latest does not depend on timing.
        Thread.sleep(5);
        db.recordBan(uuid, "A", "later", "CynoNo", "", System.currentTimeMillis() + 60_000);
        assertEquals("later", db.getActiveBan(uuid).reason());
        assertNull(db.getActiveBan(UUID.randomUUID()));
        db.shutdown();
    }

    @Test
    void summarySumsEachCheckAndCleanupPrunesOnlyViolations() throws InterruptedException {
        DatabaseManager db = open();
        db.recordViolation(uuid, "A", "fly", 1.5, "d", "");
        db.recordViolation(uuid, "A", "fly", 2, "d", "");
        Thread.sleep(5);
        db.recordViolation(uuid, "A", "speed", 3, "d", "");
        db.recordViolation(UUID.randomUUID(), "B", "fly", 9, "d", "");
        db.recordBan(uuid, "A", "ban", "CynoNo", "", 0);
        // Fly sums to 1.5 + 2 = 3.5, and the other player's fly row of 9 is left out because rows
        // are grouped by UUID.
        assertEquals(Map.of("fly", 3.5, "speed", 3.0), db.getViolationSummary(uuid));
        assertEquals(3, db.getViolationCount(uuid));
        // Asking for one row returns the speed row, which was written after the sleep, so rows
        // come back newest first.
        assertEquals("speed", db.getViolations(uuid, 1, 0).get(0).checkName(), "newest first");

        // Rows written moments ago are younger than an age of 30, so nothing goes; a negative age
        // puts the cutoff after them, so all violation rows for the player go.
        db.cleanupOldRecords(30);
        assertEquals(3, db.getViolationCount(uuid), "recent rows stay");
        db.cleanupOldRecords(-1);
        assertEquals(0, db.getViolationCount(uuid));
        assertNotNull(db.getActiveBan(uuid), "bans are kept");
        db.shutdown();
    }

    @Test
    void aDatabaseThatCannotOpenIgnoresWritesAndAnswersEmpty() throws Exception {
        // A regular file where the parent directory should be makes opening the database fail.
        Files.writeString(dir.resolve("file"), "not a directory");
        DatabaseManager db = new DatabaseManager(dir.resolve("file/cynono.db").toString());
        db.initialize();
        assertFalse(db.isInitialized());
        db.recordViolation(uuid, "A", "fly", 1, "d", "");
        db.recordBan(uuid, "A", "r", "CynoNo", "", 0);
        assertTrue(db.getViolationSummary(uuid).isEmpty());
        assertEquals(0, db.getViolationCount(uuid));
        assertNull(db.getActiveBan(uuid));

        // A second manager that did open is shut down, to show that shutdown also stops reads and
        // writes.
        DatabaseManager closed = open();
        closed.shutdown();
        closed.recordViolation(uuid, "A", "fly", 1, "d", "");
        assertEquals(0, closed.getViolationCount(uuid), "after shutdown nothing is read or written");
    }
}
