package net.coreprotect;

import static org.junit.jupiter.api.Assertions.fail;

import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.plugin.PluginHost;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import net.coreprotect.services.CoreProtectRuntime;

/**
 * The plug-in started by the stand-in's host start on a fresh data folder, driven by the same
 * lines a person types, with waits for the answers that arrive asynchronously.
 */
public final class TestServer implements AutoCloseable {
    public static final String[] FAST_DUCKDB = {"database-type: duckdb", "duckdb-consumer-delay: 500", "check-updates: false"};

    private final Path data;
    private final PluginHost host;

    private TestServer(Path data) {
        this.data = data;
        this.host = new PluginHost(data);
    }

    /** Starts on a new data folder whose config.yml holds the given lines (none: no file yet). */
    public static TestServer start(String... config) throws Exception {
        Path data = Files.createTempDirectory("coreprotect-test");
        if (config.length > 0) {
            Files.write(data.resolve("config.yml"), List.of(config));
        }
        TestServer server = new TestServer(data);
        server.host.start();
        return server;
    }

    public Path data() {
        return data;
    }

    public PluginHost host() {
        return host;
    }

    public CoreProtectRuntime runtime() {
        return CoreProtectHytale.getInstance().runtime();
    }

    public CoreProtectAPI api() {
        return CoreProtectHytale.getInstance().getAPI();
    }

    public PlayerRef player(String name) {
        return host.player(name);
    }

    public void run(String... lines) {
        for (String line : lines) {
            host.execute(line);
        }
    }

    /**
     * Runs a line and waits until its sender (the console for "/...", else the player named first)
     * is told something containing the expected text; returns everything told meanwhile.
     */
    public String reply(String line, String expected) {
        // Commands of one sender closer together than the plug-in's throttle are refused.
        pause(200);
        List<String> before = messages(line);
        run(line);
        String[] told = new String[1];
        awaitTrue(() -> {
            List<String> now = messages(line);
            told[0] = String.join("\n", now.subList(before.size(), now.size()));
            return told[0].contains(expected);
        }, () -> "\"" + line + "\" gave no \"" + expected + "\" but:\n" + told[0]);
        return told[0];
    }

    /** Waits until everything logged so far is written to the database. */
    public void awaitWritten() {
        awaitTrue(() -> !runtime().hasPendingPersistenceWork(), () -> "entries still queued");
    }

    public static void await(BooleanSupplier condition, String description) {
        awaitTrue(condition, () -> description);
    }

    private static void awaitTrue(BooleanSupplier condition, java.util.function.Supplier<String> description) {
        long deadline = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail(description.get());
            }
            pause(50);
        }
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private List<String> messages(String line) {
        CommandSender sender = line.startsWith("/") ? host.console() : player(line.split("\\s+")[0]);
        return sender instanceof PlayerRef player ? player.getMessages() : host.console().getMessages();
    }

    @Override
    public void close() throws Exception {
        host.stop();
        try (Stream<Path> files = Files.walk(data)) {
            files.sorted(Comparator.reverseOrder()).forEach(path -> {
                try {
                    Files.deleteIfExists(path);
                } catch (IOException ignored) {
                    // A file still held open stays behind in the temporary folder.
                }
            });
        }
    }
}
