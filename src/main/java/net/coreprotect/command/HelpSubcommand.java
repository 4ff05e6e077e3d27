/*
 * Answers the help subcommand by sending formatted help lines to the sender. With no argument,
 * execute sends a header and one line per subcommand. With an argument, sendTopicHelp turns the
 * first argument into a topic and sends the header followed by that topic's lines. Every line is
 * built through Messages helpers from Phrase entries, with the invoked label spliced in so the
 * usage shown matches the alias the sender typed. tabComplete offers topic names for the single
 * argument position.
 */
package net.coreprotect.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.coreprotect.language.Phrase;
import net.coreprotect.message.Messages;
import net.coreprotect.platform.PlatformSender;

public final class HelpSubcommand implements Subcommand {
    @Override
    public String name() {
        return "help";
    }

    @Override
    public String permission() {
        return "coreprotect.help";
    }

    @Override
    public void execute(PlatformSender sender, String label, List<String> args) {
        // Only the first argument selects a topic; any further arguments are ignored.
        if (!args.isEmpty()) {
            sendTopicHelp(sender, label, args.get(0));
            return;
        }
        // The general listing is a fixed sequence, and each entry pairs a usage string carrying §
        // formatting codes with the phrase that commandLine renders beside it.
        sendHeader(sender);
        sender.sendMessage(commandLine("/" + label + " help §7<command>", Phrase.HELP_COMMAND));
        sender.sendMessage(commandLine("/" + label + " §7inspect", Phrase.HELP_INSPECT_COMMAND));
        sender.sendMessage(commandLine("/" + label + " §7rollback §3<params>", Phrase.HELP_ROLLBACK_COMMAND));
        sender.sendMessage(commandLine("/" + label + " §7restore §3<params>", Phrase.HELP_RESTORE_COMMAND));
        sender.sendMessage(commandLine("/" + label + " §7lookup §3<params>", Phrase.HELP_LOOKUP_COMMAND));
        sender.sendMessage(commandLine("/" + label + " §7near", Phrase.HELP_LOOKUP_1));
        sender.sendMessage(commandLine("/" + label + " §7undo", Phrase.HELP_UNDO_COMMAND));
        sender.sendMessage(commandLine("/" + label + " §7page §3<page>", Phrase.HELP_LOOKUP_2));
        sender.sendMessage(commandLine("/" + label + " §7purge §3<params>", Phrase.HELP_PURGE_COMMAND));
        sender.sendMessage(commandLine("/" + label + " §7reload", Phrase.HELP_RELOAD_COMMAND));
        sender.sendMessage(commandLine("/" + label + " §7status", Phrase.HELP_STATUS_COMMAND));
    }

    @Override
    public List<String> tabComplete(PlatformSender sender, String label, List<String> args) {
        // Completion applies only to the first argument; zero arguments, or two and more, get an
        // empty list.
        if (args.size() != 1) {
            return List.of();
        }
        // Matching is a lowercase prefix test that keeps the list's order, so an empty prefix
        // returns every topic and "r" gives rollback, restore, radius.
        String prefix = args.get(0).toLowerCase(Locale.ROOT);
        List<String> matches = new ArrayList<>();
        for (String topic : List.of(
                "give",
                "inspect",
                "rollback",
                "restore",
                "undo",
                "lookup",
                "near",
                "purge",
                "teleport",
                "status",
                "params",
                "users",
                "time",
                "radius",
                "action",
                "include",
                "exclude",
                "filter")) {
            if (topic.startsWith(prefix)) {
                matches.add(topic);
            }
        }
        return matches;
    }

    private static void sendTopicHelp(PlatformSender sender, String label, String topicOriginal) {
        // The topic is lowercased and every non-letter is dropped, so "Time:" and "t:" become
        // "time" and "t", while "u:name" becomes "uname", which matches no topic.
        String topic = topicOriginal.toLowerCase(Locale.ROOT).replaceAll("[^a-zA-Z]", "");
        // The header goes out before the branch chain, so an unknown topic also receives it.
        sendHeader(sender);
        // Branches are tested in order and the first match wins. Several accept doubled forms such
        // as "uuser", which is what stripping the colon from input like "u:user" produces.
        if (topic.equals("give")) {
            sender.sendMessage("§3/" + label + " give #<itemId>§f - Recover an item from a lookup result.");
        } else if (topic.equals("help")) {
            sender.sendMessage(commandLine("/" + label + " help", Phrase.HELP_LIST));
        } else if (topic.equals("reload")) {
            sender.sendMessage(commandLine("/" + label + " reload", Phrase.HELP_RELOAD_COMMAND));
        } else if (topic.equals("inspect") || topic.equals("inspector") || topic.equals("in")) {
            sender.sendMessage("§3" + Phrase.build(Phrase.HELP_INSPECT_1));
            sender.sendMessage("* " + Phrase.build(Phrase.HELP_INSPECT_2));
            sender.sendMessage("* " + Phrase.build(Phrase.HELP_INSPECT_3));
            sender.sendMessage("* " + Phrase.build(Phrase.HELP_INSPECT_4));
            sender.sendMessage("* " + Phrase.build(Phrase.HELP_INSPECT_5));
            sender.sendMessage("* " + Phrase.build(Phrase.HELP_INSPECT_6));
            sender.sendMessage(italic(Phrase.build(Phrase.HELP_INSPECT_7)));
        } else if (topic.equals("params")
                || topic.equals("param")
                || topic.equals("parameters")
                || topic.equals("parameter")) {
            // The params topic reuses the lookup parameter listing, so it also includes the
            // f:<filter> line.
            sendParamHelp(sender, label, "lookup");
            sender.sendMessage(italic(Phrase.build(Phrase.HELP_PARAMETER, "/" + label + " help <param>")));
        } else if (topic.equals("lookup") || topic.equals("lookups") || topic.equals("l")) {
            sender.sendMessage(commandLine("/" + label + " lookup §7<params>", Phrase.HELP_LOOKUP_COMMAND));
            sender.sendMessage(commandLine("/" + label + " l <params>", Phrase.HELP_LOOKUP_1));
            sender.sendMessage(commandLine("/" + label + " l <page>", Phrase.HELP_LOOKUP_2));
            sender.sendMessage(commandLine("/" + label + " page <page>", Phrase.HELP_LOOKUP_2));
            sender.sendMessage(commandLine("/" + label + " near", Phrase.HELP_LOOKUP_1));
            sender.sendMessage(italic(Phrase.build(Phrase.HELP_PARAMETER, "/" + label + " help params")));
        } else if (topic.equals("near")) {
            sender.sendMessage(commandLine("/" + label + " near", Phrase.HELP_LOOKUP_1));
        } else if (topic.equals("undo")) {
            sender.sendMessage(commandLine("/" + label + " undo", Phrase.HELP_UNDO_COMMAND));
        } else if (topic.equals("purge") || topic.equals("purges")) {
            // Purge options are prefixed with "|" so they read as continuations of the purge usage
            // line, and the closing hint builds HELP_PURGE_2 with an example purge command.
            sender.sendMessage(commandLine("/" + label + " purge §7<params>", Phrase.HELP_PURGE_1));
            sender.sendMessage(commandLine("| §7t:<time>", Phrase.HELP_PURGE_3));
            sender.sendMessage(commandLine("| §7r:<world/radius>", Phrase.HELP_PURGE_4));
            sender.sendMessage(commandLine("| §7i:<include>", Phrase.HELP_PURGE_5));
            sender.sendMessage(commandLine("| §7e:<exclude>", Phrase.HELP_PURGE_6));
            sender.sendMessage(commandLine("| §7a:kill", Phrase.HELP_PURGE_7));
            sender.sendMessage(italic(Phrase.build(Phrase.HELP_PURGE_2, "/" + label + " purge t:30d")));
        } else if (topic.equals("rollback") || topic.equals("rollbacks") || topic.equals("rb") || topic.equals("ro")) {
            // Rollback and restore share sendParamHelp, which differs from the lookup listing only
            // in the selector argument and in leaving out the filter line.
            sendParamHelp(sender, label, "rollback");
            sender.sendMessage(italic(Phrase.build(Phrase.HELP_PARAMETER, "/" + label + " help <param>")));
        } else if (topic.equals("restore")
                || topic.equals("restores")
                || topic.equals("rs")
                || topic.equals("re")) {
            sendParamHelp(sender, label, "restore");
            sender.sendMessage(italic(Phrase.build(Phrase.HELP_PARAMETER, "/" + label + " help <param>")));
        } else if (topic.equals("status")) {
            sender.sendMessage(commandLine("/" + label + " status", Phrase.HELP_STATUS));
        } else if (topic.equals("teleport")) {
            sender.sendMessage(commandLine("/" + label + " teleport <world> <x> <y> <z>", Phrase.HELP_TELEPORT));
        } else if (topic.equals("u") || topic.equals("user") || topic.equals("users") || topic.equals("uuser") || topic.equals("uusers")) {
            sender.sendMessage(commandLine("/" + label + " lookup u:<users>", Phrase.HELP_USER_1));
            sender.sendMessage(italic(Phrase.build(Phrase.HELP_USER_2)));
        } else if (topic.equals("t") || topic.equals("time") || topic.equals("ttime")) {
            sender.sendMessage(commandLine("/" + label + " lookup t:<time>", Phrase.HELP_TIME_1));
            sender.sendMessage(italic(Phrase.build(Phrase.HELP_TIME_2)));
        } else if (topic.equals("r") || topic.equals("radius") || topic.equals("rradius")) {
            sender.sendMessage(commandLine("/" + label + " lookup r:<radius>", Phrase.HELP_RADIUS_1));
            sender.sendMessage(italic(Phrase.build(Phrase.HELP_RADIUS_2)));
        } else if (topic.equals("a") || topic.equals("action") || topic.equals("actions") || topic.equals("aaction")) {
            sender.sendMessage(commandLine("/" + label + " lookup a:<action>", Phrase.HELP_ACTION_1));
            sender.sendMessage(italic(Phrase.build(Phrase.HELP_ACTION_2)));
        } else if (topic.equals("i")
                || topic.equals("include")
                || topic.equals("iinclude")
                || topic.equals("b")
                || topic.equals("block")
                || topic.equals("blocks")
                || topic.equals("bblock")
                || topic.equals("bblocks")) {
            sender.sendMessage(commandLine("/" + label + " lookup i:<include>", Phrase.HELP_INCLUDE_1));
            sender.sendMessage(italic(Phrase.build(Phrase.HELP_INCLUDE_2)));
            sender.sendMessage(italic(Phrase.build(Phrase.LINK_WIKI_BLOCK, "https://coreprotect.net/wiki-blocks")));
            sender.sendMessage(italic(Phrase.build(Phrase.LINK_WIKI_ENTITY, "https://coreprotect.net/wiki-entities")));
        } else if (topic.equals("e") || topic.equals("exclude") || topic.equals("eexclude")) {
            sender.sendMessage(commandLine("/" + label + " lookup e:<exclude>", Phrase.HELP_EXCLUDE_1));
            sender.sendMessage(italic(Phrase.build(Phrase.HELP_EXCLUDE_2)));
            sender.sendMessage(italic(Phrase.build(Phrase.LINK_WIKI_BLOCK, "https://coreprotect.net/wiki-blocks")));
        } else if (topic.equals("f") || topic.equals("filter") || topic.equals("ffilter")) {
            sender.sendMessage(commandLine("/" + label + " lookup a:<chat|command> f:<filter>", Phrase.HELP_FILTER_1));
            sender.sendMessage(italic(Phrase.build(Phrase.HELP_FILTER_2)));
        } else {
            // Unknown topics echo topicOriginal rather than the normalized form, so the sender
            // sees exactly what they typed.
            sender.sendMessage("§f"
                    + Phrase.build(Phrase.HELP_NO_INFO, "§f", "/" + label + " help " + topicOriginal));

        }
    }

    /**
     * Sends the parameter listing for one action. Every HELP_PARAMS phrase receives
     * selectorFor(action) as its argument, so the same phrases serve lookup, rollback and restore.
     */
    private static void sendParamHelp(PlatformSender sender, String label, String action) {
        sender.sendMessage(commandLine(
                "/" + label + " " + action + " §7<params>",
                Phrase.HELP_PARAMS_1,
                selectorFor(action)));
        sender.sendMessage(commandLine("| §7u:<users>", Phrase.HELP_PARAMS_2, selectorFor(action)));
        sender.sendMessage(commandLine("| §7t:<time>", Phrase.HELP_PARAMS_3, selectorFor(action)));
        sender.sendMessage(commandLine("| §7r:<radius>", Phrase.HELP_PARAMS_4, selectorFor(action)));
        sender.sendMessage(commandLine("| §7a:<action>", Phrase.HELP_PARAMS_5, selectorFor(action)));
        sender.sendMessage(commandLine("| §7i:<include>", Phrase.HELP_PARAMS_6, selectorFor(action)));
        sender.sendMessage(commandLine("| §7e:<exclude>", Phrase.HELP_PARAMS_7, selectorFor(action)));
        // Only lookup lists the f:<filter> parameter, and that line is built without a selector
        // argument.
        if ("lookup".equals(action)) {
            sender.sendMessage(commandLine("| §7f:<filter>", Phrase.HELP_FILTER_1));
        }
    }

    private static void sendHeader(PlatformSender sender) {
        // The header phrase receives the plugin name as its argument.
        sender.sendMessage(Messages.header(Phrase.build(Phrase.HELP_HEADER, "CoreProtect")));
    }

    /**
     * Forwards to Messages.commandLine; params are extra phrase arguments and may be empty.
     */
    private static String commandLine(String command, Phrase phrase, String... params) {
        return Messages.commandLine(command, phrase, params);
    }

    private static String italic(String message) {
        return Messages.italic(message);
    }

    /**
     * Maps the action to the token passed into the HELP_PARAMS phrases: restore gives "{3}",
     * rollback gives "{2}", and anything else, including lookup, gives "{1}".
     */
    private static String selectorFor(String action) {
        return switch (action) {
            case "restore" -> "{3}";
            case "rollback" -> "{2}";
            default -> "{1}";
        };
    }
}
