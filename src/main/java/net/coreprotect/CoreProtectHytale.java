/*
 * Hytale plugin entry point that owns one CoreProtectRuntime and the CoreProtectAPI built on it,
 * and hands both, plus runtime accessors, to the rest of CoreProtect. The platform calls setup,
 * then start, then shutdown. setup publishes the static instance. start runs version checks and
 * then enables the runtime, logging severe messages and stopping early if either fails. shutdown
 * clears cached item and update-check state and the instance before shutting the runtime down.
 */
package net.coreprotect;

import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;

import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

import net.coreprotect.config.CoreProtectConfig;
import net.coreprotect.consumer.Consumer;
import net.coreprotect.consumer.LogEntry;
import net.coreprotect.hytale.HytaleLoggerAdapter;
import net.coreprotect.inspect.InspectManager;
import net.coreprotect.lookup.GivableItems;
import net.coreprotect.platform.PlatformSender;
import net.coreprotect.services.BuildMetadata;
import net.coreprotect.services.CoreProtectRuntime;
import net.coreprotect.services.ShutdownService;
import net.coreprotect.services.UpdateCheckService;
import net.coreprotect.services.VersionCheckService;

public final class CoreProtectHytale extends JavaPlugin {
    public static final String VERSION =
        BuildMetadata.pluginVersion();

    /**
     * Volatile so other threads calling getInstance see the value set in setup and cleared in
     * shutdown; it is null before setup and after shutdown.
     */
    private static volatile CoreProtectHytale instance;

    /**
     * Field initialisers run in order, so the runtime exists before the API that wraps it.
     */
    private final CoreProtectRuntime runtime = new CoreProtectRuntime(this);
    private final CoreProtectAPI api = new CoreProtectAPI(runtime);

    public CoreProtectHytale(@Nonnull JavaPluginInit init) {
        super(init);
    }

    public static CoreProtectHytale getInstance() {
        return instance;
    }

    public CoreProtectAPI getAPI() {
        return api;
    }

    public CoreProtectRuntime runtime() {
        return runtime;
    }

    public Consumer consumer() {
        return runtime.consumer();
    }

    public CoreProtectConfig config() {
        return runtime.config();
    }

    public InspectManager inspectManager() {
        return runtime.inspectManager();
    }

    public void log(LogEntry entry) {
        runtime.log(entry);
    }

    public Path getDataFolder() {
        return getDataDirectory();
    }

    public Logger getCoreProtectLogger() {
        // Each call wraps the platform logger in a new adapter.
        return new HytaleLoggerAdapter(super.getLogger());
    }

    public void runTask(Runnable task) {
        // runAsync without an executor runs the task on the common fork-join pool; the future is
        // registered with the plugin's task registry.
        CompletableFuture<Void> future = CompletableFuture.runAsync(task);
        getTaskRegistry().registerTask(future);
    }

    @Override
    protected void setup() {
        instance = this;
        super.getLogger().atInfo().log("CoreProtect initializing...");
    }

    @Override
    protected void start() {
        if (!VersionCheckService.performVersionChecks(getCoreProtectLogger())) {
            failStartup("CoreProtect failed version checks");
            return;
        }

        boolean initialized = runtime.enable();
        if (!initialized) {
            failStartup("CoreProtect failed to initialize");
            return;
        }

        super.getLogger().atInfo().log("CoreProtect is ready for use");
    }

    @Override
    protected void shutdown() {
        GivableItems.clear();
        instance = null;
        UpdateCheckService.reset();
        ShutdownService.safeShutdown(runtime);
        super.getLogger().atInfo().log("CoreProtect v%s disabled", VERSION);
    }

    public void reloadAsync(PlatformSender sender) {
        runtime.reloadAsync(sender);
    }

    /**
     * Only logs two severe messages; the callers return right after, so start never reaches the
     * ready message.
     */
    private void failStartup(String message) {
        super.getLogger().atSevere().log(message);
        super.getLogger().atSevere().log("CoreProtect failed to load due to startup failure.");
    }
}
