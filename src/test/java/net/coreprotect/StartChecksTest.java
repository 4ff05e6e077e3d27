/*
 * Covers start checks outside the database, each test with its own host or test server. A German
 * language file is checked for one accepted and one rejected translation, and a French file is
 * then generated. A server version outside the targeted range must stop command registration. A
 * local HTTP server counts update-check requests with checks on and off. Shared state that these
 * tests change is put back in finally blocks: the loaded language, System.out and a system
 * property.
 */
package net.coreprotect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hypixel.hytale.server.core.plugin.PluginHost;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.coreprotect.language.LanguageService;

/** What the start checks and loads besides the database: language, server version, updates. */
class StartChecksTest {

    @Test
    void languageFileChangesRepliesWithMatchingPlaceholders(@TempDir Path data) throws Exception {
        Files.createDirectories(data.resolve("language"));
        // de.yml keeps INSPECTOR_TOGGLED's one choice group but gives NO_PERMISSION a {1} that the
        // English text lacks.
        Files.write(data.resolve("language/de.yml"), List.of("# Deutsch",
                "INSPECTOR_TOGGLED: \"Inspektor jetzt {aktiv|aus}.\"", "NO_PERMISSION: \"Keine Berechtigung {1}.\""),
                StandardCharsets.UTF_8);
        Files.write(data.resolve("config.yml"), List.of(TestServer.FAST_DUCKDB));
        // FAST_DUCKDB is written first and language: de appended, so both settings apply.
        Files.writeString(data.resolve("config.yml"), "language: de\n", java.nio.file.StandardOpenOption.APPEND);
        PluginHost host = new PluginHost(data);
        host.start();
        try {
            host.execute("perm ute coreprotect.inspect on");
            host.execute("ute /co inspect");
            host.execute("vic /co inspect");
            // ute, who holds the permission, gets the German text with its first option. vic gets
            // the English NO_PERMISSION, so the translation with a mismatched placeholder is not
            // used.
            TestServer.await(() -> host.player("ute").getMessages().contains("CoreProtect - Inspektor jetzt aktiv.")
                    && host.player("vic").getMessages().contains("CoreProtect - You do not have permission to do that."),
                    "replies: " + host.player("ute").getMessages() + host.player("vic").getMessages());
        } finally {
            host.stop();
            // LanguageService is called statically, so English is reloaded even when the test
            // fails, keeping later tests on English replies.
            LanguageService.loadLocal(data, "en", Logger.getLogger("test"));
        }
        LanguageService.translateIfNeeded(data, "fr", Logger.getLogger("test"));
        // The generated fr.yml is expected to hold the English wording for INSPECTOR_TOGGLED.
        assertTrue(Files.readString(data.resolve("language/fr.yml")).contains("INSPECTOR_TOGGLED: \"Inspector now {enabled|disabled}.\""));
        LanguageService.loadLocal(data, "en", Logger.getLogger("test"));
    }

    @Test
    void startRefusesAServerVersionOutsideTheTargetedRange(@TempDir Path data) throws Exception {
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        // 2.1.0 lies above the <2.0.0 bound that the expected message names.
        System.setProperty("hytale.server.implementationVersion", "2.1.0");
        PluginHost host = new PluginHost(data);
        try {
            host.start();
        } finally {
            // Cleared and restored before the assertions, so a failed assertion cannot leave the
            // property or the captured stream set for other tests.
            System.clearProperty("hytale.server.implementationVersion");
            System.setOut(console);
        }
        try {
            assertTrue(printed.toString(StandardCharsets.UTF_8).contains("CoreProtect targets >=1.0.0 <2.0.0. Detected HytaleServer v2.1.0 (release)."),
                    printed.toString(StandardCharsets.UTF_8));
            // A refused start registers no co command.
            assertNull(host.plugin().getCommandRegistry().find("co"));
        } finally {
            host.stop();
        }
    }

    @Test
    void updateCheckAsksThePlaceholderHostOnlyWhenEnabled() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        AtomicReference<String> agent = new AtomicReference<>();
        HttpServer updates = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        // Every request under /hytale/ is counted and its User-Agent kept, and each is answered
        // with 3.4.1.
        updates.createContext("/hytale/", exchange -> {
            requests.incrementAndGet();
            agent.set(exchange.getRequestHeaders().getFirst("User-Agent"));
            byte[] body = "3.4.1\n".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        updates.start();
        try {
            try (TestServer server = TestServer.start("database-type: duckdb", "check-updates: true")) {
                TestServer.await(() -> requests.get() > 0, "the update check asked nothing");
                Thread.sleep(300);
                // The status line adds the latest version taken from the response.
                server.reply("/co status", "Version: CoreProtect Hytale Edition v3.2.0. (Latest version: v3.4.1)");
                assertEquals("CoreProtect-Hytale/v3.2.0", agent.get());
                server.run("perm alice coreprotect.* on");
                String alert = server.reply("alice /co status", "Download: ");
                // The player's alert must not contain the section sign U+00A7.
                assertFalse(alert.contains("\u00a7"), alert);
            }
            // Reset so that the second server's count starts at zero.
            requests.set(0);
            try (TestServer server = TestServer.start(TestServer.FAST_DUCKDB)) {
                // Waits 1.5 seconds so that an update check would have time to run, then expects
                // none with the FAST_DUCKDB settings.
                Thread.sleep(1500);
                server.reply("/co status", "Version: CoreProtect Hytale Edition v3.2.0.");
                assertEquals(0, requests.get());
            }
        } finally {
            updates.stop(0);
        }
    }
}
