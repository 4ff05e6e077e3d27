/*
 * Bootstraps SQLite and DuckDB databases in temporary folders and patches them, checking the
 * version rows left behind. It also runs a server, lets it write block breaks, and queries them
 * through DuckDB's spatial table.
 */
package net.coreprotect.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import net.coreprotect.TestServer;
import net.coreprotect.config.CoreProtectConfig;
import net.coreprotect.patch.Patch;
import net.coreprotect.patch.PatchService;

class DatabaseTest {
    private static final Logger LOGGER = Logger.getLogger("DatabaseTest");

    @ParameterizedTest
    @ValueSource(strings = {"sqlite", "duckdb"})
    void bootstrapRecordsTheVersionAndPatchesOlderDatabasesInOrder(String type, @TempDir Path data) throws Exception {
        // Only the database type is set, so everything else takes defaults under the temporary
        // folder.
        CoreProtectConfig config = new CoreProtectConfig(data, Map.of("database-type", type));
        try (CoreProtectDatabase database = DatabaseBootstrap.bootstrap(config)) {
            // A new database records just the current version.
            assertTrue(PatchService.apply(database, "co_", "3.2.0", LOGGER).success());
            assertEquals(List.of("3.2.0"), versions(database));
        }
        // Reopening the same files and patching again adds no second version row.
        try (CoreProtectDatabase database = DatabaseBootstrap.bootstrap(config)) {
            assertTrue(PatchService.apply(database, "co_", "3.2.0", LOGGER).success());
            assertEquals(List.of("3.2.0"), versions(database));

            // Emptying co_version and inserting 2.0.0 makes the database look old, so patching
            // must apply each step in order and record 2.6.0 and then 3.2.0.
            database.jdbi().useHandle(handle -> handle.execute("DELETE FROM co_version"));
            database.insertVersion(1L, "2.0.0");
            assertTrue(PatchService.apply(database, "co_", "3.2.0", LOGGER).success());
            assertEquals(List.of("2.0.0", "2.6.0", "3.2.0"), versions(database));
            // The first version is the earliest recorded one, here the inserted 2.0.0.
            assertEquals("2.0.0", Patch.getFirstVersion(database, "co_"));
        }
    }

    @Test
    void rowsWrittenByTheConsumerAreFoundThroughTheSpatialTable() throws Exception {
        try (TestServer server = TestServer.start(TestServer.FAST_DUCKDB)) {
            // The breaks lie far apart, and only the one at 100 64 100 falls inside the 90..110
            // box queried below.
            server.run("set Rock_Stone 100 64 100", "set Rock_Stone -300 64 40", "zed break 100 64 100", "zed break -300 64 40");
            server.awaitWritten();
            // The read lease gives database access while the server runs, and try-with-resources
            // returns it.
            try (var lease = server.runtime().tryAcquireDatabaseRead()) {
                lease.database().jdbi().useHandle(handle -> {
                    // spatialTable gives a subquery to read in place of the log table for that
                    // world and box.
                    String source = DuckDBSpatialIndex.spatialTable(handle.getConnection(), "co_", "log", "box", "world",
                            90, 110, 90, 110);
                    assertTrue(source.startsWith("(SELECT"), source);
                    List<Integer> found = handle.createQuery("SELECT x FROM " + source
                            + " WHERE world = 'world' AND x BETWEEN 90 AND 110 AND z BETWEEN 90 AND 110").mapTo(Integer.class).list();
                    assertEquals(List.of(100), found);
                });
            }
        }
    }

    /**
     * Ordering by rowid lists versions in the order they were inserted.
     */
    private static List<String> versions(CoreProtectDatabase database) {
        return database.jdbi().withHandle(handle -> handle.createQuery("SELECT version FROM co_version ORDER BY rowid")
                .mapTo(String.class).list());
    }
}
