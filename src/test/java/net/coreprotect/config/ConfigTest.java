/*
 * Loads, edits and cleans config.yml in temporary folders. The tests check that a first start
 * writes defaults that a second load reads back, that an edited value keeps a quoted "#" but drops
 * a trailing comment, which database type a name or the legacy MySQL flag selects, and which lines
 * cleanup removes.
 */
package net.coreprotect.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.coreprotect.database.DatabaseType;

class ConfigTest {

    @Test
    void firstStartWritesTheDefaultsThatTheNextLoadReads(@TempDir Path data) throws Exception {
        // An empty folder counts as a pristine install and defaults to DuckDB.
        CoreProtectConfig first = ConfigService.loadOrCreate(data);
        assertTrue(first.pristineInstall());
        assertEquals(DatabaseType.DUCKDB, first.databaseType());
        Path file = data.resolve("config.yml");
        // Each key in use must start a line of the written file, except the retired keys, which
        // must not be written.
        for (String key : ConfigService.usedKeys()) {
            boolean retired = List.of("use-mysql", "enable-ssl", "disable-wal", "database-lock", "maximum-pool-size",
                    "sqlite-file", "sqlite-checkpoint-interval-seconds").contains(key);
            assertEquals(!retired, Files.readString(file).contains("\n" + key + ": "), key);
        }

        // A trailing "# more" is dropped from the number, while the "#" inside quotes stays part
        // of the password.
        Files.writeString(file, Files.readString(file).replace("lookup-rows: 5", "lookup-rows: 8 # more")
                .replace("mysql-password: \"\"", "mysql-password: \"pa#ss\""));
        CoreProtectConfig second = ConfigService.loadOrCreate(data);
        // The file now exists, so the second load is no longer pristine.
        assertFalse(second.pristineInstall());
        assertEquals(8, second.lookupRowsPerPage());
        assertEquals("pa#ss", second.mysqlPassword());
    }

    @Test
    void unknownDatabaseTypeIsRefusedWhileLoading(@TempDir Path data) throws Exception {
        Files.writeString(data.resolve("config.yml"), "database-type: oracle\n");
        // An unknown type fails the load itself rather than a later step.
        assertThrows(IllegalArgumentException.class, () -> ConfigService.loadOrCreate(data));
    }

    @Test
    void databaseTypeFallsBackToTheLegacyMysqlFlag() {
        // With no name given, null or blank alike, the legacy flag decides: false gives SQLite and
        // true gives MySQL.
        assertEquals(DatabaseType.SQLITE, DatabaseType.parse(null, false));
        assertEquals(DatabaseType.MYSQL, DatabaseType.parse("  ", true));
        // A given name overrides the flag, regardless of case and surrounding spaces.
        assertEquals(DatabaseType.SQLITE, DatabaseType.parse("SQLite", true));
        assertEquals(DatabaseType.MYSQL, DatabaseType.parse("mysql", false));
        assertEquals(DatabaseType.DUCKDB, DatabaseType.parse(" duckdb ", false));
        assertEquals(DatabaseType.CLICKHOUSE, DatabaseType.parse("clickhouse", false));
        assertThrows(IllegalArgumentException.class, () -> DatabaseType.parse("postgres", false));
    }

    @Test
    void cleanupRemovesOnlyKeysThatAreNotAllowed(@TempDir Path data) throws Exception {
        Path file = data.resolve("config.yml");
        // Only the top-level disable-wal line is outside the allowed set; comments, the blank
        // line, the indented line and Verbose, whose case differs from the allowed verbose, all
        // stay.
        List<String> original = List.of("# Database", "database-type: sqlite", "", "# retired", "disable-wal: true",
                "  nested: kept", "Verbose: false");
        Files.write(file, original);
        ConfigCleanup.cleanup(file, Set.of("database-type", "verbose"));
        assertEquals(List.of("# Database", "database-type: sqlite", "", "# retired", "  nested: kept", "Verbose: false"),
                Files.readAllLines(file));
    }
}
