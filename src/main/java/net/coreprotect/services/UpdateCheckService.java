/*
 * Polls a remote endpoint for the newest release version and reports it in the server log, in
 * status text and in one-time chat alerts. All state is static: an enabled flag, the last
 * UpdateInfo, the in-flight fetch future and two sets of sender identities. configure or
 * startupCheck must run first to set the running version and the flag. requestCheck then limits
 * fetches to one per hour and shares one future among concurrent callers, performCheck stores the
 * result, and notifyOnCommand alerts each sender identity at most once until the state is reset.
 */
package net.coreprotect.services;

import com.hypixel.hytale.server.core.Message;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;

import net.coreprotect.config.CoreProtectConfig;
import net.coreprotect.hytale.HytalePlatformSender;
import net.coreprotect.language.Phrase;
import net.coreprotect.message.Messages;
import net.coreprotect.platform.PlatformSender;

/**
 * Checks for new CoreProtect releases and alerts command senders.
 */
public final class UpdateCheckService {

    private static final String UPDATE_URL = "http://update.vendor.example/hytale/";
    private static final String DOWNLOAD_DISPLAY = "www.vendor.example/hytale/";
    private static final String DOWNLOAD_URL = "https://www.vendor.example/hytale/";

    /**
     * Minimum age of the last stored check before a non-startup request fetches again; failed
     * fetches never set checkedAt, so they do not start this window.
     */
    private static final long REFRESH_INTERVAL_MILLIS = TimeUnit.HOURS.toMillis(1);
    private static final int CONNECT_TIMEOUT_MILLIS = 5000;
    private static final int READ_TIMEOUT_MILLIS = 5000;

    private static final AtomicBoolean enabled = new AtomicBoolean(false);
    /**
     * Holds the latest stored result; a checkedAt of 0 means no successful check has been stored
     * since the last reset or enable.
     */
    private static final AtomicReference<UpdateInfo> latest = new AtomicReference<>(UpdateInfo.empty());
    /**
     * Future of the fetch in progress, so concurrent callers wait on one request instead of each
     * opening a connection.
     */
    private static final AtomicReference<CompletableFuture<UpdateInfo>> inFlight = new AtomicReference<>();
    /**
     * Normalized identities already alerted; entries stay until resetState, so each sender sees
     * the alert once per enabled period.
     */
    private static final Set<String> alerted = ConcurrentHashMap.newKeySet();
    /**
     * Identities whose command started a wait on a check that has not finished, so repeated
     * commands during a fetch attach only one callback.
     */
    private static final Set<String> pendingAlerts = ConcurrentHashMap.newKeySet();

    private static volatile String currentVersion = "";
    private static volatile Logger logger;

    private UpdateCheckService() {
    }

    public static void startupCheck(CoreProtectConfig config, Logger logger, String version) {
        configure(config, logger, version);
        if (!enabled.get()) {
            return;
        }
        // Runs the forced check after a one-second delay on the common pool, keeping the network
        // call off the calling thread.
        CompletableFuture.runAsync(() -> requestCheck(true),
                CompletableFuture.delayedExecutor(1, TimeUnit.SECONDS));
    }

    public static void configure(CoreProtectConfig config, Logger logger, String version) {
        UpdateCheckService.logger = logger;
        currentVersion = Objects.requireNonNullElse(version, "").trim();

        boolean allow = config != null && config.checkUpdates();
        // getAndSet returns the prior flag so a false-to-true change can be told apart from
        // reapplying an already enabled config.
        boolean previous = enabled.getAndSet(allow);
        // Disabling clears the cached result, the pending future and both alert sets; enabling
        // from disabled clears only the cached result, and an enabled-to-enabled reload changes
        // nothing.
        if (!allow) {
            resetState();
        } else if (!previous) {
            latest.set(UpdateInfo.empty());
        }
    }

    public static void reset() {
        enabled.set(false);
        resetState();
    }

    public static void refreshIfStale() {
        requestCheck(false);
    }

    public static String statusSuffix() {
        if (!enabled.get()) {
            return "";
        }
        UpdateInfo info = latest.get();
        String version = info.preferredVersion();
        if (version == null) {
            return "";
        }
        // With a stored newer version 2.1 this yields " (Latest version: v2.1)"; with none the
        // suffix is empty.
        return " (Latest version: v" + version + ")";
    }

    public static void notifyOnCommand(PlatformSender sender) {
        if (!enabled.get() || sender == null) {
            return;
        }

        // The identity keys both sets, so senders with the same normalized identity share one
        // alert.
        String identity = normalizeIdentity(sender);
        UpdateInfo info = latest.get();
        // A cached newer version alerts without a network call; add returns false for an identity
        // already alerted, which skips repeats.
        if (info.hasUpdate()) {
            if (alerted.add(identity)) {
                scheduleAlert(sender, info);
            }
            return;
        }

        // Only the first command per identity during a pending check attaches a callback; later
        // ones return here.
        if (!pendingAlerts.add(identity)) {
            return;
        }

        requestCheck(false).thenAccept(result -> {
            // Removed before the result is inspected so the identity can start another wait on a
            // later command.
            pendingAlerts.remove(identity);
            if (result == null || !result.hasUpdate()) {
                return;
            }
            if (alerted.add(identity)) {
                scheduleAlert(sender, result);
            }
        });
    }

    private static void resetState() {
        latest.set(UpdateInfo.empty());
        inFlight.set(null);
        alerted.clear();
        pendingAlerts.clear();
    }

    private static CompletableFuture<UpdateInfo> requestCheck(boolean startup) {
        if (!enabled.get()) {
            // When disabled or the local version is unknown, the cached info comes back as an
            // already completed future, so callers always get a future to chain on.
            return CompletableFuture.completedFuture(latest.get());
        }

        String version = currentVersion;
        if (version.isBlank()) {
            return CompletableFuture.completedFuture(latest.get());
        }

        long now = System.currentTimeMillis();
        UpdateInfo current = latest.get();
        // Startup checks bypass the throttle; otherwise a check stored under an hour ago is
        // reused, e.g. checked 30 minutes ago is under 60, so no fetch.
        if (!startup && current.checkedAt() > 0 && (now - current.checkedAt()) < REFRESH_INTERVAL_MILLIS) {
            return CompletableFuture.completedFuture(current);
        }

        // Lock-free loop: an unfinished future is joined; otherwise a new one is created and
        // installed with compareAndSet, and if another thread replaced inFlight first the loop
        // retries and normally joins that thread's future.
        while (true) {
            CompletableFuture<UpdateInfo> existing = inFlight.get();
            if (existing != null && !existing.isDone()) {
                return existing;
            }

            CompletableFuture<UpdateInfo> created = CompletableFuture.supplyAsync(() -> performCheck(version, startup));
            if (inFlight.compareAndSet(existing, created)) {
                return created;
            }
        }
    }

    private static UpdateInfo performCheck(String version, boolean startup) {
        // Checked again because the flag may have changed between scheduling and running.
        if (!enabled.get()) {
            return latest.get();
        }

        FetchResult result = fetchLatest(UPDATE_URL, version);
        UpdateInfo previous = latest.get();
        // A failed fetch returns the old info, including its checkedAt, so the next request
        // retries instead of waiting an hour.
        if (!result.success()) {
            return previous;
        }

        long now = System.currentTimeMillis();
        // A successful fetch that finds nothing newer keeps any version found earlier, so a known
        // update is not forgotten; only checkedAt advances.
        String latestVersion = result.latestVersion() != null ? result.latestVersion() : previous.latestVersion();

        UpdateInfo next = new UpdateInfo(latestVersion, now);
        // Skipped if the service was disabled during the fetch, so a late result cannot refill
        // state that resetState cleared.
        if (enabled.get()) {
            latest.set(next);
            if (startup && next.hasUpdate()) {
                logStartupNotice(next);
            }
        }

        return next;
    }

    private static FetchResult fetchLatest(String url, String version) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Accept-Charset", StandardCharsets.UTF_8.name());
            connection.setRequestProperty("User-Agent", "CoreProtect-Hytale/v" + version);
            connection.setDoOutput(false);
            connection.setInstanceFollowRedirects(true);
            connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
            connection.setReadTimeout(READ_TIMEOUT_MILLIS);

            // Any status other than 200 counts as failure, leaving checkedAt unchanged.
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                return FetchResult.failure();
            }

            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                // Only the first line of the body is read; an empty body is a successful check
                // with no update.
                String response = reader.readLine();
                if (response == null) {
                    return FetchResult.success(null);
                }

                // Keeps only digits and dots, e.g. a body of v1.4.2 becomes 1.4.2; a result
                // without a dot is treated as no update.
                String remote = response.replaceAll("[^0-9.]", "");
                if (remote.isEmpty() || !remote.contains(".")) {
                    return FetchResult.success(null);
                }

                // A remote version equal to or older than the running one also reports success
                // with null, meaning no update.
                if (isNewer(version, remote)) {
                    return FetchResult.success(remote);
                }
                return FetchResult.success(null);
            }
        } catch (Exception e) {
            return FetchResult.failure();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Compares numerically part by part, padding the shorter side with zeros: 1.2 against 1.10
     * gives 10 > 2, so true; 1.2 against 1.2.0 is equal, so false. Input with no digits on either
     * side yields false.
     */
    private static boolean isNewer(String current, String remote) {
        int[] currentParts = parseVersion(current);
        int[] remoteParts = parseVersion(remote);
        if (currentParts.length == 0 || remoteParts.length == 0) {
            return false;
        }

        int length = Math.max(currentParts.length, remoteParts.length);
        for (int i = 0; i < length; i++) {
            int currentValue = i < currentParts.length ? currentParts[i] : 0;
            int remoteValue = i < remoteParts.length ? remoteParts[i] : 0;
            if (remoteValue > currentValue) {
                return true;
            }
            if (remoteValue < currentValue) {
                return false;
            }
        }
        return false;
    }

    private static int[] parseVersion(String raw) {
        if (raw == null || raw.isBlank()) {
            return new int[0];
        }
        String cleaned = raw.replaceAll("[^0-9.]", "");
        if (cleaned.isBlank()) {
            return new int[0];
        }
        // Empty segments, as in 1..3, become 0, giving [1, 0, 3].
        String[] parts = cleaned.split("\\.");
        int[] values = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            values[i] = parseIntSafe(parts[i]);
        }
        return values;
    }

    private static int parseIntSafe(String value) {
        if (value == null || value.isBlank()) {
            return 0;
        }
        try {
            // A segment too large for int throws NumberFormatException and is read as 0.
            return Integer.parseInt(value);
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    private static void logStartupNotice(UpdateInfo info) {
        // The logger is read once because configure can replace the volatile field; without a
        // logger the notice is dropped.
        Logger log = logger;
        if (log == null) {
            return;
        }
        String version = info.preferredVersion();
        if (version == null) {
            return;
        }

        log.info("--------------------");
        log.info("CoreProtect Hytale Edition update available: v" + version);
        log.info("Download: " + DOWNLOAD_DISPLAY);
        log.info("--------------------");
    }

    private static void scheduleAlert(PlatformSender sender, UpdateInfo info) {
        // The alert runs five seconds later on the common pool rather than on the caller's thread.
        CompletableFuture.runAsync(() -> sendAlert(sender, info),
                CompletableFuture.delayedExecutor(5, TimeUnit.SECONDS));
    }

    private static void sendAlert(PlatformSender sender, UpdateInfo info) {
        String version = info.preferredVersion();
        if (version == null) {
            return;
        }

        sender.sendMessage(Messages.header(Phrase.build(Phrase.UPDATE_HEADER, "CoreProtect")));
        sender.sendMessage("§3" + Phrase.build(Phrase.UPDATE_NOTICE, "§fCoreProtect Hytale Edition v" + version));
        sendLink(sender, "Download: ", DOWNLOAD_DISPLAY, DOWNLOAD_URL);
    }

    private static void sendLink(PlatformSender sender, String label, String display, String url) {
        // Hytale senders get a clickable link built from Message parts; any other sender gets the
        // display text as plain text with no link.
        if (sender instanceof HytalePlatformSender hytaleSender) {
            Message labelMsg = Message.raw(label).color("#31b0e8");
            Message linkMsg = Message.raw(display).color("#FFFFFF").link(url);
            hytaleSender.sendMessage(Message.join(labelMsg, linkMsg));
            return;
        }

        sender.sendMessage("§3" + label + "§f" + display);
    }

    private static String normalizeIdentity(PlatformSender sender) {
        String identity = sender.identity();
        // Falls back to the name when identity is blank; if both are null the key is empty and all
        // such senders share it. Lower-casing with Locale.ROOT makes Steve and steve one key
        // whatever the server locale.
        if (identity == null || identity.isBlank()) {
            identity = sender.name();
        }
        return identity == null ? "" : identity.toLowerCase(Locale.ROOT);
    }

    private record FetchResult(boolean success, String latestVersion) {
        static FetchResult success(String latestVersion) {
            return new FetchResult(true, latestVersion);
        }

        static FetchResult failure() {
            return new FetchResult(false, null);
        }
    }

    /**
     * latestVersion is non-null only when a version newer than the running one was found, so
     * hasUpdate and preferredVersion both rest on that field.
     */
    private record UpdateInfo(String latestVersion, long checkedAt) {
        static UpdateInfo empty() {
            return new UpdateInfo(null, 0L);
        }

        boolean hasUpdate() {
            return latestVersion != null;
        }

        String preferredVersion() {
            return latestVersion;
        }
    }
}
