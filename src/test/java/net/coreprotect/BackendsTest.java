/*
 * Starts a fresh test server per test with different config lines and checks that a break is
 * logged and can be looked up. Each test also checks an effect of its backend: the database file,
 * the lock row, or the status line. The MySQL test runs only when COREPROTECT_MYSQL_TESTS is 1.
 * Every server closes at the end of its try-with-resources block.
 */
package net.coreprotect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.sql.SQLException;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledIfEnvironmentVariable;

import net.coreprotect.config.ConfigService;
import net.coreprotect.database.DatabaseBootstrap;

/** Fresh starts on each backend that runs here, switching backend by reload, and the database lock. */
class BackendsTest {

    @Test
    void freshStartUsesDuckDB() throws Exception {
        try (TestServer server = TestServer.start()) {
            // With no config lines the generated config.yml names duckdb, and the DuckDB file
            // appears in the data folder.
            assertTrue(Files.readString(server.data().resolve("config.yml")).contains("database-type: duckdb"));
            breakAndLookUp(server, "amy");
            assertTrue(Files.exists(server.data().resolve("database.duckdb")));
        }
    }

    @Test
    void sqliteStoresAndRefusesASecondInstance() throws Exception {
        try (TestServer server = TestServer.start("database-type: sqlite", "check-updates: false")) {
            breakAndLookUp(server, "bo");
            // Polls until the lock row with id 1 shows status 1 while this instance runs; the read
            // lease is closed after each poll.
            TestServer.await(() -> {
                try (var lease = server.runtime().tryAcquireDatabaseRead()) {
                    return lease.database().jdbi().withHandle(handle -> handle
                            .createQuery("SELECT status FROM co_database_lock WHERE id=1").mapTo(Integer.class).one()) == 1;
                }
            }, "the running instance holds no lock");
            // A second bootstrap on the same data folder must fail with this exact message while
            // the first instance holds the lock.
            SQLException refused = assertThrows(SQLException.class,
                    () -> DatabaseBootstrap.bootstrap(ConfigService.loadOrCreate(server.data())));
            assertEquals("Database is actively locked by another CoreProtect instance", refused.getMessage());
        }
    }

    @Test
    @EnabledIfEnvironmentVariable(named = "COREPROTECT_MYSQL_TESTS", matches = "1")
    void mysqlStoresOnTheServerThatCiStarts() throws Exception {
        try (TestServer server = TestServer.start("database-type: mysql", "mysql-host: localhost",
                "mysql-database: coreprotect_test", "mysql-username: coreprotect", "mysql-password: coreprotect",
                "check-updates: false")) {
            // A random suffix makes the player name unique per run, so the lookup matches only
            // this run's break on a server that keeps its data.
            breakAndLookUp(server, "my" + UUID.randomUUID().toString().substring(0, 8));
            server.reply("/co status", "Database: MySQL");
        }
    }

    @Test
    void reloadSwitchesToAnotherBackend() throws Exception {
        try (TestServer server = TestServer.start(TestServer.FAST_DUCKDB)) {
            // Replacing config.yml and reloading moves the running plug-in to SQLite without a
            // restart.
            Files.writeString(server.data().resolve("config.yml"), "database-type: sqlite\ncheck-updates: false\n");
            server.reply("/co reload", "Configuration successfully reloaded.");
            server.reply("/co status", "Database: SQLite");
            breakAndLookUp(server, "cy");
        }
    }

    private static void breakAndLookUp(TestServer server, String player) throws InterruptedException {
        server.run("set Rock_Stone 5 70 5", player + " break 5 70 5");
        // The pause and awaitWritten let the break be stored before the lookup. The expected reply
        // lower-cases the block name and prints coordinates as x5/y70/z5.
        Thread.sleep(300);
        server.awaitWritten();
        server.reply("/co lookup u:" + player + " t:1h", player + " broke rock_stone (x5/y70/z5)");
    }
}
