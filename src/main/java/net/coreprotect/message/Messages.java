/*
 * Builds the colour-coded chat strings for commands from legacy section codes and Phrase
 * templates; every method is a stateless static string builder. Count helpers format numbers with
 * locale grouping before passing them to Phrase.build. Alongside the number they pass a "{1}"
 * token when the count is exactly one and "{2}" otherwise.
 */
package net.coreprotect.message;

import java.util.ArrayList;
import java.util.List;

import net.coreprotect.language.Phrase;

/**
 * Centralized message formatting for CoreProtect.
 * Provides consistent color scheme and formatting across all commands.
 */
public final class Messages {

    // ===== Color definitions (legacy section codes) =====
    public static final String DARK_AQUA = "§3";
    public static final String WHITE = "§f";
    public static final String GREY = "§7";
    public static final String ITALIC = "§o";
    public static final String UNDERLINE = "§n";
    public static final String RESET = "§r";

    // ===== Color schemes (shortcuts) =====
    public static final String GREEN = "§a"; // Success, positive
    public static final String RED = "§c"; // Error, negative
    /**
     * Shows "CoreProtect" in dark aqua followed by a white dash and space, so prefixed text starts
     * in white.
     */
    public static final String PREFIX = DARK_AQUA + "CoreProtect " + WHITE + "- ";

    private Messages() {
    }

    // ===== Phrase-based formatting =====

    /**
     * Build a phrase with parameter substitution.
     * Phrases use {1}, {2}, etc. for parameter placeholders.
     *
     * @param phrase The message phrase
     * @param params Parameters to substitute
     * @return Formatted message string
     */
    public static String phrase(Phrase phrase, String... params) {
        return Phrase.build(phrase, params);
    }

    /**
     * Build a prefixed message (prefix + phrase text).
     */
    public static String prefixed(Phrase phrase, String... params) {
        return PREFIX + phrase(phrase, params);
    }

    /**
     * Build a prefixed message with raw text.
     */
    public static String prefixed(String message) {
        return PREFIX + message;
    }

    // ===== Pre-built common messages =====

    public static String header(String title) {
        return WHITE + "----- " + DARK_AQUA + title + WHITE + " -----";
    }

    public static String separator() {
        return WHITE + "-----";
    }

    public static String commandLine(String command, Phrase phrase, String... params) {
        return DARK_AQUA + command + " " + WHITE + "- " + Phrase.build(phrase, params);
    }

    public static String italic(String message) {
        return GREY + ITALIC + message;
    }

    // ===== Consistent no-permission message =====
    public static String noPermission() {
        return prefixed(Phrase.NO_PERMISSION);
    }

    // ===== Consistent core-not-ready message =====
    public static String coreNotReady() {
        return prefixed(Phrase.CORE_NOT_READY);
    }

    // ===== Lookup result formatting helpers =====

    /**
     * Format lookup results header.
     */
    public static String lookupResultsHeader() {
        // The parameter carries its own colour codes, so the brand name and the text after it keep
        // the white and dark aqua scheme inside the translated template.
        return WHITE + "----- " + DARK_AQUA + Phrase.build(Phrase.LOOKUP_HEADER, "CoreProtect§f | " + DARK_AQUA)
                + WHITE + " -----";
    }

    /**
     * Format lookup summary header used between lookup pages.
     */
    public static String lookupSummaryHeader(long totalRows) {
        return header("CoreProtect§f | " + DARK_AQUA + rowsFound(totalRows));
    }

    public static String inspectLocationHeader(String worldName, int x, int y, int z) {
        // The coordinates follow in grey parentheses, e.g. x=10, y=64, z=-3 gives "(x10/y64/z-3)".
        return WHITE + "----- " + DARK_AQUA + worldName + WHITE + "----- " + GREY + "(x" + x + "/y" + y + "/z" + z
                + ")";
    }

    /**
     * Format lookup page footer with the current page and a help tip.
     */
    public static String lookupPageFooter(int currentPage, int totalPages) {
        // The page shows in white as "current/total", e.g. "2/5", and the tip passes a fixed
        // command hint as the help parameter.
        return DARK_AQUA + Phrase.build(Phrase.LOOKUP_PAGE, WHITE + currentPage + "/" + totalPages) +
                GREY + ". " + Phrase.build(Phrase.HELP_TIP, DARK_AQUA + "/co l <page> to view another page.");
    }

    /**
     * Format lookup count message.
     * Preformats count with thousands separators and selects the singular or plural label.
     */
    public static String rowsFound(long totalRows) {
        // %,d groups digits by the default locale, e.g. 1234567 becomes "1,234,567" in English. A
        // count of 1 sends "{1}", while 0 or 2 and above send "{2}".
        return Phrase.build(
                Phrase.LOOKUP_ROWS_FOUND,
                String.format("%,d", totalRows),
                totalRows == 1 ? "{1}" : "{2}");
    }

    /**
     * Format a reload failure message, embedding {@code details} into the
     * standard rollback-failed template.
     */
    public static String reloadFailed(String details) {
        // Reuses the rollback-failed template with "Reload" as its first parameter.
        return prefixed(Phrase.ROLLBACK_FAILED, "Reload", details);
    }

    /**
     * Format rollback progress for chunk-based rollbacks.
     *
     * @param done  chunks processed so far
     * @param total total chunks to process
     * @return formatted progress string
     */
    public static String rollbackChunksProgress(int done, int total) {
        // The token follows total, not done, so done=0 and total=1 still sends "{1}".
        return prefixed(
                Phrase.ROLLBACK_CHUNKS_MODIFIED,
                String.format("%,d", done),
                String.format("%,d", total),
                total == 1 ? "{1}" : "{2}");
    }

    /**
     * Format rollback progress for container-based rollbacks.
     *
     * @param done  containers processed so far
     * @param total total containers to process
     * @return formatted progress string
     */
    public static String rollbackContainersProgress(int done, int total) {
        // The counts are joined into one preformatted argument, e.g. 1200 of 3000 gives
        // "1,200/3,000 containers", and "{2}" is always sent.
        return prefixed(
                Phrase.ROLLBACK_MODIFIED,
                String.format("%,d", done) + "/" + String.format("%,d", total) + " containers",
                "{2}");
    }

    /**
     * Format a combined rollback / restore completion summary using translatable parts.
     * Includes modified block counts, modified item counts, and chunk counts (if applicable).
     */
    public static String rollbackModifiedSummary(int modifiedBlocks, int modifiedItems, int chunkCount) {
        // Parts appear in a fixed order: items, then blocks, then chunks.
        List<String> parts = new ArrayList<>();

        if (modifiedItems > 0) {
            parts.add(Phrase.build(
                    Phrase.AMOUNT_ITEM,
                    String.format("%,d", modifiedItems),
                    modifiedItems == 1 ? "{1}" : "{2}"));
        }

        // The block part is also added when there are no items, so a call with all zeros still
        // reports "0" blocks with the "{2}" token.
        if (modifiedBlocks > 0 || modifiedItems == 0) {
            parts.add(Phrase.build(
                    Phrase.AMOUNT_BLOCK,
                    String.format("%,d", modifiedBlocks),
                    modifiedBlocks == 1 ? "{1}" : "{2}"));
        }

        if (chunkCount > 0) {
            parts.add(Phrase.build(
                    Phrase.AMOUNT_CHUNK,
                    String.format("%,d", chunkCount),
                    chunkCount == 1 ? "{1}" : "{2}"));
        }

        if (parts.isEmpty()) {
            return "";
        }

        // The parts are joined with ", ", e.g. 5 blocks, 2 items and 1 chunk give the item, block
        // and chunk parts in that order as one argument, with "{1}" as the second.
        return Phrase.build(Phrase.ROLLBACK_MODIFIED, String.join(", ", parts), "{1}");
    }
}
