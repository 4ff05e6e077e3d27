/*
 * Reports plugin status to a command sender, and answers to either "status" or "version". execute
 * first prints the version line with any update-check suffix. It then prints the database line
 * under a short-lived read lease, the consumer queue size, and JVM core and heap figures. Last
 * come two link lines through sendLink, which sends a clickable message to Hytale senders and
 * plain color-coded text to everyone else.
 */
package net.coreprotect.command;

import com.hypixel.hytale.server.core.Message;

import java.util.List;
import java.util.Set;

import net.coreprotect.CoreProtectHytale;
import net.coreprotect.config.CoreProtectConfig;
import net.coreprotect.consumer.Consumer;
import net.coreprotect.hytale.HytalePlatformSender;
import net.coreprotect.language.Phrase;
import net.coreprotect.message.Messages;
import net.coreprotect.patch.Patch;
import net.coreprotect.platform.PlatformSender;
import net.coreprotect.services.CoreProtectRuntime;
import net.coreprotect.services.UpdateCheckService;

/**
 * {@code /coreprotect status} — plugin version, database flavor, consumer lag, JVM stats, plus
 * community and donation links.
 */
public final class StatusSubcommand implements Subcommand {

    @Override
    public String name() {
        return "status";
    }

    @Override
    public String permission() {
        return "coreprotect.status";
    }

    @Override
    public Set<String> aliases() {
        return Set.of("version");
    }

    @Override
    public void execute(final PlatformSender sender, final String label, final List<String> args) {
        CoreProtectHytale plugin = CoreProtectHytale.getInstance();
        // Without the plugin instance nothing below can run, because the consumer, runtime and
        // config all hang off it.
        if (plugin == null) {
            sender.sendMessage(Messages.coreNotReady());
            return;
        }
        // Refreshing comes first so that statusSuffix reads the newest result rather than one left
        // over from an earlier call.
        UpdateCheckService.refreshIfStale();
         String updateSuffix = UpdateCheckService.statusSuffix();
         sender.sendMessage(Messages.header("CoreProtect"));
         sender.sendMessage("\u00A73" + Messages.phrase(Phrase.STATUS_VERSION,
                 "\u00A7f" + "CoreProtect Hytale Edition v" + CoreProtectHytale.VERSION + "." + updateSuffix));
        Consumer consumer = plugin.consumer();
        // The lease may be null, so every use below checks it before calling database() or
        // config().
        CoreProtectRuntime.DatabaseReadLease databaseLease =
                plugin.runtime().tryAcquireDatabaseRead();
        try {
            // Without a lease the plugin's own config is used, so the database type can still be
            // shown even when no database read is possible.
            CoreProtectConfig config = databaseLease == null ? plugin.config() : databaseLease.config();
            if (config != null) {
                // The first recorded version is only looked up while a lease is held; otherwise it
                // stays empty and the bracketed suffix below is left off.
                String firstVersion = databaseLease == null
                        ? ""
                        : Patch.getFirstVersion(
                                databaseLease.database(), config.tablePrefixEffective()
                        );
                if (!firstVersion.isEmpty()) {
                    firstVersion =
                            " (" + Phrase.build(Phrase.FIRST_VERSION, firstVersion) + ")";
                }
                sender.sendMessage("\u00A73"
                        + Messages.phrase(
                                Phrase.STATUS_DATABASE,
                                "\u00A7f" + config.databaseType().displayName()
                                        + firstVersion));
            } else {
                sender.sendMessage("\u00A73"
                        + Messages.phrase(
                                Phrase.STATUS_DATABASE,
                                "\u00A7f" + Phrase.build(Phrase.STATUS_NOT_INITIALIZED)));
            }
        } finally {
            // Closing in finally releases the lease even if the version lookup or message building
            // throws.
            if (databaseLease != null) {
                databaseLease.close();
            }
        }
        if (consumer != null) {
            // The "{1}" or "{2}" token picks the singular or plural wording, so exactly one
            // pending item gets "{1}" and any other count gets "{2}"; the count prints with
            // grouping separators, for example 12,345.
            long pending = consumer.pending();
            sender.sendMessage("\u00A73"
                    + Messages.phrase(
                            Phrase.STATUS_CONSUMER,
                            "\u00A7f" + String.format("%,d", pending),
                            pending == 1L ? "{1}" : "{2}"));
        } else {
            // With no consumer there is no count to show, so the plural token is always used next
            // to the not-running text.
            sender.sendMessage("\u00A73"
                    + Messages.phrase(
                            Phrase.STATUS_CONSUMER,
                            "\u00A7f" + Phrase.build(Phrase.STATUS_NOT_RUNNING),
                            "{2}"));
        }
         Runtime rt = Runtime.getRuntime();
         long mb = 1024L * 1024L;
         // Used heap is total minus free, divided down to whole mebibytes; for example 512 MiB
         // total and 200 MiB free give 312.
         long used = (rt.totalMemory() - rt.freeMemory()) / mb;
         long max = rt.maxMemory() / mb;
         sender.sendMessage("\u00A73"
                 + Messages.phrase(
                         Phrase.STATUS_SYSTEM,
                         "\u00A7fx" + rt.availableProcessors()
                                 + ' ' + Phrase.build(Phrase.CPU_CORES)
                                 + "\u00A77 (" + used + "MB/" + max + "MB heap)"));
        sendLink(sender, Phrase.build(
                Phrase.LINK_DISCORD, "\u00A7f", "www.project-site.example/discord/"),
                "https://www.project-site.example/discord/");
        sendLink(sender, Phrase.build(
                Phrase.LINK_PATREON, "\u00A7f", "www.sponsor-page.example/project/"),
                "https://www.sponsor-page.example/project/");
    }

    private static void sendLink(
            final PlatformSender sender,
            final String label,
            final String url
    ) {
        // Only the first colon splits the label: the prefix keeps the colon, and the rest is
        // trimmed to become the link text. With no colon, the whole label is used as both prefix
        // and display text.
        int colon = label.indexOf(':');
        String prefix = colon >= 0 ? label.substring(0, colon + 1) : label;
        String display = colon >= 0 ? label.substring(colon + 1).trim() : label;
        // Only a Hytale sender can carry a link, so other senders get the same prefix and text as
        // color-coded plain text, without the URL.
        if (sender instanceof HytalePlatformSender hytaleSender) {
            Message labelMsg = Message.raw(prefix).color("#31b0e8");
            Message linkMsg = Message.raw(display).color("#FFFFFF").link(url);
            hytaleSender.sendMessage(Message.join(labelMsg, linkMsg));
        } else {
            sender.sendMessage("\u00A73" + prefix + "\u00A7f" + display);
        }
    }
}
