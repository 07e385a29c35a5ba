/*
 * Keeps violation, ban and kick records in an embedded SQLite file over one JDBC connection with
 * auto-commit turned off, so each write method commits its own insert or delete. initialize must
 * run first: it creates the parent directory, opens the connection, creates the tables and
 * indexes, records the schema version, and only then raises the flag that every record and query
 * method checks before using the connection. Exceptions are caught inside each method: writes log
 * and return, queries return an empty collection, zero or null. shutdown closes the connection and
 * lowers the flag, so calls made after it do nothing.
 */
package net.cynono.common.db;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Persistent database for violations, bans, and kicks.
 *
 * Design:
 * - SQLite (single file, embedded)
 * - Schema version is tracked in the schema_version table
 */
public class DatabaseManager {

    private static final int SCHEMA_VERSION = 1;
    private static final Logger LOGGER = LoggerFactory.getLogger("CynoNo");

    private final String dbPath;
    /**
     * One connection serves every method; it is null until initialize reaches the connect step.
     */
    private Connection connection;
    /**
     * Stays false if any step of initialize throws, which turns every record and query method into
     * a no-op.
     */
    private boolean initialized;

    public DatabaseManager(String dbPath) {
        this.dbPath = dbPath;
    }

    public void initialize() {
        try {
            // Ensure parent directory exists
            Path parent = Path.of(dbPath).toAbsolutePath().getParent();
            // toAbsolutePath means a bare file name such as "data.db" still resolves to the
            // working directory as its parent. getParent is null only when the path is a
            // filesystem root.
            if (parent != null) {
                Files.createDirectories(parent);
            }

            // Loads the SQLite JDBC driver class so DriverManager can resolve the jdbc:sqlite URL.
            // If that class is absent, the ClassNotFoundException lands in the catch below and the
            // manager stays uninitialized.
            Class.forName("org.sqlite.JDBC");
            connection = DriverManager.getConnection("jdbc:sqlite:" + dbPath);
            // With auto-commit off, each change stays in an open transaction until commit, which
            // is why every write path below ends with connection.commit().
            connection.setAutoCommit(false);

            // createTables must precede migrate, because migrate reads schema_version, which only
            // createTables creates on a new file.
            createTables();
            migrate();
            initialized = true;
        } catch (Exception e) {
            LOGGER.error("Failed to initialize database", e);
        }
    }

    public void shutdown() {
        try {
            if (connection != null && !connection.isClosed()) {
                connection.close();
            }
        } catch (Exception e) {
            LOGGER.warn("Failed to close database connection", e);
        }
        initialized = false;
    }

    public boolean isInitialized() { return initialized; }

    private void createTables() throws SQLException {
        try (Statement stmt = connection.createStatement()) {
            // IF NOT EXISTS makes each statement a no-op on an existing file, so initialize can
            // reopen a database that already has these tables and indexes.
            stmt.execute("""
                    CREATE TABLE IF NOT EXISTS schema_version (
                        version INTEGER PRIMARY KEY
                    )
                    """);

            stmt.execute("""
                    CREATE TABLE IF NOT EXISTS violations (
                        id INTEGER PRIMARY KEY AUTOINCREMENT,
                        player_uuid TEXT NOT NULL,
                        player_name TEXT,
                        check_name TEXT NOT NULL,
                        vl REAL NOT NULL DEFAULT 0,
                        detail TEXT,
                        server_id TEXT DEFAULT '',
                        timestamp INTEGER NOT NULL
                    )
                    """);
            stmt.execute("""
                    CREATE INDEX IF NOT EXISTS idx_violations_uuid
                        ON violations(player_uuid)
                    """);
            stmt.execute("""
                    CREATE INDEX IF NOT EXISTS idx_violations_time
                        ON violations(timestamp)
                    """);

            // expires_at defaults to 0, which getActiveBan treats as a ban that never expires.
            stmt.execute("""
                    CREATE TABLE IF NOT EXISTS bans (
                        id INTEGER PRIMARY KEY AUTOINCREMENT,
                        player_uuid TEXT NOT NULL,
                        player_name TEXT,
                        reason TEXT,
                        server_id TEXT DEFAULT '',
                        banned_by TEXT,
                        banned_at INTEGER NOT NULL,
                        expires_at INTEGER DEFAULT 0
                    )
                    """);
            stmt.execute("""
                    CREATE INDEX IF NOT EXISTS idx_bans_uuid
                        ON bans(player_uuid)
                    """);

            stmt.execute("""
                    CREATE TABLE IF NOT EXISTS kick_history (
                        id INTEGER PRIMARY KEY AUTOINCREMENT,
                        player_uuid TEXT NOT NULL,
                        player_name TEXT,
                        reason TEXT,
                        server_id TEXT DEFAULT '',
                        kicked_by TEXT,
                        kicked_at INTEGER NOT NULL
                    )
                    """);
            stmt.execute("""
                    CREATE INDEX IF NOT EXISTS idx_kicks_uuid
                        ON kick_history(player_uuid)
                    """);

            // One commit closes the transaction that holds all the table and index statements
            // above.
            connection.commit();
        }
    }

    private void migrate() throws SQLException {
        try (Statement stmt = connection.createStatement();
             ResultSet rs = stmt.executeQuery("SELECT COALESCE(MAX(version), 0) FROM schema_version")) {
            int current = rs.getInt(1);

            // Version 1 is the only step. A fresh file (0) gets row 1 inserted; a file already at
            // 1 skips this block. INSERT OR REPLACE keeps a single row for version 1 even if the
            // insert runs twice.
            if (current < 1) {
                // Version 1 is the initial schema — already created above
                try (PreparedStatement insert = connection.prepareStatement(
                        "INSERT OR REPLACE INTO schema_version (version) VALUES (?)")) {
                    insert.setInt(1, 1);
                    insert.executeUpdate();
                }
                connection.commit();
            }
        }
    }

    // --- Violation records ---

    public void recordViolation(UUID playerUuid, String playerName, String checkName,
                                double vl, String detail, String serverId) {
        // Before initialize succeeds, or after shutdown, the record is dropped without logging.
        if (!initialized) return;
        try (PreparedStatement ps = connection.prepareStatement(
                "INSERT INTO violations (player_uuid, player_name, check_name, vl, detail, server_id, timestamp) VALUES (?, ?, ?, ?, ?, ?, ?)")) {
            // A null UUID throws NullPointerException here, which the catch below logs as a failed
            // write.
            ps.setString(1, playerUuid.toString());
            ps.setString(2, playerName);
            ps.setString(3, checkName);
            ps.setDouble(4, vl);
            ps.setString(5, detail);
            ps.setString(6, serverId);
            // The timestamp is the time of the write in epoch milliseconds, not a time supplied by
            // the caller.
            ps.setLong(7, System.currentTimeMillis());
            ps.executeUpdate();
            // Committing after each insert makes the row durable even if later writes fail.
            connection.commit();
        } catch (Exception e) {
            LOGGER.warn("Failed to record violation", e);
        }
    }

    // --- Ban records ---

    public void recordBan(UUID playerUuid, String playerName, String reason,
                          String bannedBy, String serverId, long expiresAt) {
        if (!initialized) return;
        try (PreparedStatement ps = connection.prepareStatement(
                "INSERT INTO bans (player_uuid, player_name, reason, server_id, banned_by, banned_at, expires_at) VALUES (?, ?, ?, ?, ?, ?, ?)")) {
            ps.setString(1, playerUuid.toString());
            ps.setString(2, playerName);
            ps.setString(3, reason);
            ps.setString(4, serverId);
            ps.setString(5, bannedBy);
            ps.setLong(6, System.currentTimeMillis());
            // Stored as given. 0 marks a ban with no expiry. A value already in the past is saved,
            // but getActiveBan will never return that ban.
            ps.setLong(7, expiresAt);
            ps.executeUpdate();
            connection.commit();
        } catch (Exception e) {
            LOGGER.warn("Failed to record ban", e);
        }
    }

    // --- Kick records ---

    public void recordKick(UUID playerUuid, String playerName, String reason,
                           String kickedBy, String serverId) {
        if (!initialized) return;
        try (PreparedStatement ps = connection.prepareStatement(
                "INSERT INTO kick_history (player_uuid, player_name, reason, server_id, kicked_by, kicked_at) VALUES (?, ?, ?, ?, ?, ?)")) {
            ps.setString(1, playerUuid.toString());
            ps.setString(2, playerName);
            ps.setString(3, reason);
            ps.setString(4, serverId);
            ps.setString(5, kickedBy);
            ps.setLong(6, System.currentTimeMillis());
            ps.executeUpdate();
            connection.commit();
        } catch (Exception e) {
            LOGGER.warn("Failed to record kick", e);
        }
    }

    // --- Queries ---

    public List<ViolationEntry> getViolations(UUID playerUuid, int limit, int offset) {
        List<ViolationEntry> results = new ArrayList<>();
        if (!initialized) return results;

        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT player_name, check_name, vl, detail, server_id, timestamp FROM violations WHERE player_uuid = ? ORDER BY timestamp DESC LIMIT ? OFFSET ?")) {
            ps.setString(1, playerUuid.toString());
            ps.setInt(2, limit);
            ps.setInt(3, offset);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    results.add(new ViolationEntry(
                            rs.getString("player_name"),
                            rs.getString("check_name"),
                            rs.getDouble("vl"),
                            rs.getString("detail"),
                            rs.getString("server_id"),
                            rs.getLong("timestamp")
                    ));
                }
            }
        } catch (Exception e) {
            LOGGER.warn("Failed to query violations", e);
        }
        return results;
    }

    public Map<String, Double> getViolationSummary(UUID playerUuid) {
        // A HashMap does not keep the SQL ORDER BY total DESC, so iterating the returned map does
        // not follow that order. Each total adds up all vl values for one check: rows of 1.5 and
        // 2.0 for the same check give 3.5.
        Map<String, Double> map = new HashMap<>();
        if (!initialized) return map;

        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT check_name, SUM(vl) as total FROM violations WHERE player_uuid = ? GROUP BY check_name ORDER BY total DESC")) {
            ps.setString(1, playerUuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    map.put(rs.getString("check_name"), rs.getDouble("total"));
                }
            }
        } catch (Exception e) {
            LOGGER.warn("Failed to query violation summary", e);
        }
        return map;
    }

    public int getViolationCount(UUID playerUuid) {
        if (!initialized) return 0;
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT COUNT(*) FROM violations WHERE player_uuid = ?")) {
            ps.setString(1, playerUuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                // COUNT(*) yields exactly one row, so column 1 holds the count, which is 0 for an
                // unknown player.
                return rs.getInt(1);
            }
        } catch (Exception e) {
            // Unlike the other queries, a failure here is not logged, so an error and a player
            // with no rows both return 0.
            return 0;
        }
    }

    public BanEntry getActiveBan(UUID playerUuid) {
        if (!initialized) return null;
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT player_name, reason, banned_by, banned_at, expires_at FROM bans WHERE player_uuid = ? AND (expires_at = 0 OR expires_at > ?) ORDER BY banned_at DESC LIMIT 1")) {
            ps.setString(1, playerUuid.toString());
            ps.setLong(2, System.currentTimeMillis());
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return new BanEntry(
                            rs.getString("player_name"),
                            rs.getString("reason"),
                            rs.getString("banned_by"),
                            rs.getLong("banned_at"),
                            rs.getLong("expires_at")
                    );
                }
            }
        } catch (Exception e) {
            LOGGER.warn("Failed to query active ban", e);
        }
        // null covers three cases: no active ban, an uninitialized manager, or a failed query.
        return null;
    }

    public void cleanupOldRecords(int retentionDays) {
        if (!initialized) return;
        // The L suffix makes the product a long: 30 days gives 2,592,000,000 ms, which is above
        // Integer.MAX_VALUE, so an int product would overflow. A value of 0 puts the cutoff at the
        // current time.
        long cutoff = System.currentTimeMillis() - (retentionDays * 86400000L);
        try {
            try (PreparedStatement ps = connection.prepareStatement(
                    "DELETE FROM violations WHERE timestamp < ?")) {
                ps.setLong(1, cutoff);
                ps.executeUpdate();
            }
            // The delete takes effect only once this commit runs, because auto-commit is off.
            connection.commit();
        } catch (Exception e) {
            LOGGER.warn("Failed to cleanup old records", e);
        }
    }

    // --- Data records ---

    public record ViolationEntry(String playerName, String checkName, double vl,
                                  String detail, String serverId, long timestamp) {}

    /**
     * Holds one row as read by getActiveBan, with both times in epoch milliseconds.
     */
    public record BanEntry(String playerName, String reason, String bannedBy,
                            long bannedAt, long expiresAt) {
        public boolean isExpired() {
            // expiresAt 0 never expires. With expiresAt 5000 and a clock of 6000, this returns
            // true. An entry that was active when getActiveBan returned it can report expired
            // later.
            return expiresAt > 0 && System.currentTimeMillis() > expiresAt;
        }
    }
}
