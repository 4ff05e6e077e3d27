/*
 * A null runtime fails fast with NullPointerException; otherwise shutdown is delegated entirely to
 * runtime.disable().
 */
package net.coreprotect.services;

import java.util.Objects;

/**
 * Shared, safe shutdown orchestration for runtime instances.
 */
public final class ShutdownService {

    private ShutdownService() {
    }

    public static void safeShutdown(CoreProtectRuntime runtime) {
        Objects.requireNonNull(runtime, "runtime");
        runtime.disable();
    }
}
