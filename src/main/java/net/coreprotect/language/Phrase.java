/*
 * Every text the plug-in sends, with its English wording. Texts use {1}, {2}, ... for the
 * parameters passed to build, and {a|b|c} for a choice: a parameter that is exactly "{n}" (a
 * selector) picks the n-th option of the next choice group, so callers pass "{1}" or "{2}" for
 * singular or plural, or "{1}" / "{2}" / "{3}" for lookup / rollback / restore. A translation
 * loaded by LanguageService replaces the English wording.
 */
package net.coreprotect.language;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Each constant holds its English wording, and translation files key their wording by the constant
 * name, as the language test's de.yml does for INSPECTOR_TOGGLED. Choice groups take selectors by
 * their position among the groups, counted left to right. It does not matter which parameter a
 * group sits next to.
 */
public enum Phrase {
    ACTION_NOT_SUPPORTED("That action is not supported by this command."),
    COMMAND_NOT_FOUND("Command \"{1}\" not found."),
    COMMAND_PLAYERS("Only players can use this command."),
    CORE_NOT_READY("CoreProtect is not ready yet. Please try again in a moment."),
    DATABASE_BUSY("Database busy. Please try again later."),
    NO_PERMISSION("You do not have permission to do that."),
    INVALID_ACTION("That is not a valid action."),
    INVALID_PARAMETER("Invalid parameter: \"{1}\"."),
    INVALID_RADIUS("Please enter a valid radius."),
    INCOMPATIBLE_ACTION("\"{1}\" cannot be used with that action."),
    MISSING_PARAMETERS("Please use \"{1}\"."),
    MISSING_LOOKUP_TIME("Please specify the amount of time to {lookup|roll back|restore}."),
    MISSING_LOOKUP_USER("To {lookup|roll back|restore}, specify a user or a radius."),
    MISSING_ROLLBACK_USER("Please specify a user or a radius, or use r:#global."),
    /**
     * The choice group and {1} are filled independently. The params "10", "{2}" give "The maximum
     * rollback radius is 10.", while "{2}", "10" give "The maximum rollback radius is {2}.",
     * because the selector also fills parameter 1.
     */
    MAXIMUM_RADIUS("The maximum {lookup|rollback|restore} radius is {1}."),
    GLOBAL_LOOKUP("Use \"r:#global\" for a global lookup."),
    GLOBAL_ROLLBACK("Use \"{1}\" for a global {lookup|rollback|restore}."),
    MESSAGE_FILTER_TOO_SHORT("Message filters must be at least {1} characters long."),
    INVALID_ITEM_ID("Invalid item ID."),
    INVENTORY_FULL("Your inventory is full."),
    INSPECTOR_TOGGLED("Inspector now {enabled|disabled}."),
    NO_DATA("No data found for {1}."),
    NO_DATA_LOCATION("No data found at this location."),
    LOOKUP_FAILED("Lookup failed: {1}"),
    LOOKUP_HEADER("{1}Lookup Results"),
    LOOKUP_PAGE("Page {1}"),
    LOOKUP_PREVIOUS_MISSING("No previous lookup found. Run a lookup first."),
    /**
     * With no selector the group falls back to its first option, so build with just "5" gives "5
     * row found.", and "5", "{2}" gives "5 rows found.".
     */
    LOOKUP_ROWS_FOUND("{1} {row|rows} found."),
    LOOKUP_SEARCHING("Lookup searching. Please wait..."),
    NO_RESULTS("No results found."),
    NO_RESULTS_PAGE("No results found for that page."),
    NO_ROLLBACK("No {pending lookup|previous rollback or restore} found."),
    ROLLBACK_CHUNKS_FOUND("Found {1} {chunk|chunks} to modify."),
    ROLLBACK_CHUNKS_MODIFIED("Modified {1}/{2} {chunk|chunks}."),
    ROLLBACK_COMPLETED("{Lookup|Rollback|Restore} completed for \"{1}\"."),
    ROLLBACK_EXCLUDED_USERS("Excluded {user|users}: \"{1}\"."),
    ROLLBACK_FAILED("{1} failed: {2}"),
    /**
     * Three groups take three selectors in order. The params "stone", "{2}", "{1}", "{2}" give
     * selectors 2, 1, 2 and so the text "Excluded block types: "stone".".
     */
    ROLLBACK_INCLUDE("{Included|Excluded} {block|entity} {type|types}: \"{1}\"."),
    ROLLBACK_LENGTH("Time taken: {1}."),
    ROLLBACK_MODIFIED("{Modified|Modifying} {1}."),
    ROLLBACK_RADIUS("Radius: {1}."),
    ROLLBACK_SKIPPED_WORLDS("Skipped worlds that are not loaded: {1}."),
    ROLLBACK_STARTED("{Lookup|Rollback|Restore} started on \"{1}\"."),
    ROLLBACK_TIME("Time range: {1}."),
    ROLLBACK_WORLD_ACTION("{World|Action}: \"{1}\"."),
    AMOUNT_BLOCK("{1} {block|blocks}"),
    AMOUNT_CHUNK("{1} {chunk|chunks}"),
    AMOUNT_ITEM("{1} {item|items}"),
    PURGE_FAILED("Purge failed. Please try again later."),
    PURGE_IN_PROGRESS("A purge is in progress. Please try again later."),
    PURGE_MINIMUM_TIME("You can only purge data older than {1} {days|hours}."),
    PURGE_NOTICE_1("Please note that this may take some time."),
    PURGE_NOTICE_2("Do not restart the server until the purge has finished."),
    PURGE_OPTIMIZING("Optimizing the database. Please wait..."),
    PURGE_REOPEN_REQUIRED("The database could not confirm the purge outcome; persistence is paused until /co reload reopens it."),
    PURGE_ROWS("{1} {row|rows} of data deleted."),
    PURGE_STARTED("Data purge started on \"{1}\"."),
    PURGE_SUCCESS("Data purge successful."),
    MAXIMUM_PURGE_RADIUS("The maximum purge radius is {1}."),
    RELOAD_IN_PROGRESS("A reload is already in progress."),
    RELOAD_STARTED("Reloading the configuration. Please wait..."),
    RELOAD_SUCCESS("Configuration successfully reloaded."),
    STATUS_CONSUMER("Consumer: {1} {item|items} in queue."),
    STATUS_DATABASE("Database: {1}"),
    STATUS_NOT_INITIALIZED("not initialized"),
    STATUS_NOT_RUNNING("not running, 0"),
    STATUS_SYSTEM("System: {1}"),
    STATUS_VERSION("Version: {1}"),
    CPU_CORES("CPU cores"),
    FIRST_VERSION("since v{1}"),
    UPDATE_HEADER("{1} Update"),
    UPDATE_NOTICE("New version available: {1}"),
    /**
     * Only parameter 2 appears in this text, so the first parameter passed is never inserted.
     */
    LINK_DISCORD("Discord: {2}"),
    LINK_PATREON("Patreon: {2}"),
    LINK_WIKI_BLOCK("Block names: {1}"),
    LINK_WIKI_ENTITY("Entity names: {1}"),
    HELP_ACTION_1("Restrict the lookup to an action."),
    HELP_ACTION_2("Examples: a:block, a:+block, a:-block, a:container, a:chat, a:command, a:item, a:kill"),
    HELP_AVAILABLE_COMMANDS("Available commands:"),
    HELP_COMMAND("Display additional information for a command."),
    HELP_EXCLUDE_1("Exclude blocks or users."),
    HELP_EXCLUDE_2("Example: e:stone,u:Steve"),
    HELP_FILTER_1("Filter chat or command messages by their start."),
    HELP_FILTER_2("Example: a:chat f:hello,-spam (3+ characters; a leading - excludes)"),
    HELP_HEADER("{1} Help"),
    HELP_INCLUDE_1("Include specific blocks or entities."),
    HELP_INCLUDE_2("Example: i:stone,oak_log"),
    HELP_INSPECT_1("With the inspector enabled you can do the following:"),
    HELP_INSPECT_2("Left-click or break a block to see its history."),
    HELP_INSPECT_3("Right-click a block to see its history."),
    HELP_INSPECT_4("Place a block to see the history of the block at that position."),
    HELP_INSPECT_5("Use a container to see its transactions."),
    HELP_INSPECT_6("Inspecting never changes the world."),
    HELP_INSPECT_7("Tip: \"/co i\" toggles the inspector quickly."),
    HELP_INSPECT_COMMAND("Turn the block inspector on or off."),
    HELP_LIST("Display a list of commands."),
    HELP_LOOKUP_1("Lookup shortcut."),
    HELP_LOOKUP_2("View another page of lookup results."),
    HELP_LOOKUP_COMMAND("Advanced data lookup."),
    HELP_NO_INFO("No help found for {1}{2}."),
    HELP_PARAMETER("See \"{1}\" for parameter details."),
    HELP_PARAMS_1("Perform the {lookup|rollback|restore}."),
    HELP_PARAMS_2("Specify the user(s) to {lookup|roll back|restore}."),
    HELP_PARAMS_3("Specify the amount of time to {lookup|roll back|restore}."),
    HELP_PARAMS_4("Specify a radius area to {lookup|roll back|restore}."),
    HELP_PARAMS_5("Restrict the {lookup|rollback|restore} to an action."),
    HELP_PARAMS_6("Include specific blocks or entities in the {lookup|rollback|restore}."),
    HELP_PARAMS_7("Exclude blocks or users from the {lookup|rollback|restore}."),
    HELP_PURGE_1("Delete data older than the given time."),
    HELP_PURGE_2("Example: \"{1}\" deletes data older than 30 days."),
    HELP_PURGE_3("Specify how old data must be to be deleted."),
    HELP_PURGE_4("Specify the world or radius to purge."),
    HELP_PURGE_5("Only purge specific blocks or items."),
    HELP_PURGE_6("Exclude blocks or items from the purge."),
    HELP_PURGE_7("Only purge entity kill data."),
    HELP_PURGE_COMMAND("Delete old data."),
    HELP_RADIUS_1("Specify a radius area."),
    HELP_RADIUS_2("Examples: r:10 (within 10 blocks), r:#global (all worlds), r:#world_name (one world)"),
    HELP_RELOAD_COMMAND("Reload the configuration file."),
    HELP_RESTORE_COMMAND("Restore rolled-back data."),
    HELP_ROLLBACK_COMMAND("Roll back block and container data."),
    HELP_STATUS("View the plugin version, database and queue status."),
    HELP_STATUS_COMMAND("View the plugin status."),
    HELP_TELEPORT("Teleport to a location."),
    HELP_TIME_1("Specify the amount of time to lookup."),
    HELP_TIME_2("Examples: t:2w,5d,7h,2m,10s or t:5d2h or t:2.5h"),
    HELP_TIP("Use {1}"),
    HELP_UNDO_COMMAND("Revert your last rollback or restore."),
    HELP_USER_1("Specify the user(s) to lookup."),
    HELP_USER_2("Example: u:Steve or u:Steve,Alex");

    /**
     * Matches a whole parameter made of braces around one or more digits, such as "{2}". Because
     * build uses matches() rather than find(), "x{2}" or "{ 2}" are not selectors.
     */
    private static final Pattern SELECTOR = Pattern.compile("\\{\\d+}");

    /**
     * The wording given with the constant; defaultText() returns it unchanged whatever translation
     * is loaded.
     */
    private final String defaultText;

    Phrase(String defaultText) {
        this.defaultText = defaultText;
    }

    public String defaultText() {
        return defaultText;
    }

    /**
     * Fills the phrase's current text with the parameters. A placeholder past the last parameter
     * stays as it is; a choice group without a selector, or with one past its options, takes its
     * first option. Parameter values are inserted as they are and not read again.
     */
    public static String build(Phrase phrase, String... params) {
        // A null varargs array counts as no parameters, so every placeholder stays as written and
        // every group takes its first option.
        String[] values = params == null ? new String[0] : params;
        // Selectors are gathered in parameter order before the template is scanned, and the n-th
        // selector found feeds the n-th choice group. A selector still occupies its parameter
        // slot, so a placeholder pointing at it inserts the literal "{n}".
        List<Integer> selectors = new ArrayList<>();
        for (String value : values) {
            if (value != null && SELECTOR.matcher(value).matches()) {
                // Strips the braces, so "{3}" becomes 3, which is later used as the 1-based option
                // number.
                selectors.add(Integer.parseInt(value.substring(1, value.length() - 1)));
            }
        }
        // Read on every call, so the wording LanguageService holds at that moment is the one that
        // gets filled.
        String template = LanguageService.text(phrase);
        StringBuilder out = new StringBuilder(template.length() + 32);
        // group counts the choice groups met so far and indexes selectors. i walks the template
        // one character, or one whole brace span, at a time.
        int group = 0;
        int i = 0;
        while (i < template.length()) {
            char c = template.charAt(i);
            // Only a '{' looks for a closing brace, and it takes the first '}' after it. A '{'
            // with no later '}', and every other character, is copied as it is.
            int close = c == '{' ? template.indexOf('}', i) : -1;
            if (close < 0) {
                out.append(c);
                i++;
                continue;
            }
            String inner = template.substring(i + 1, close);
            // Digits only means a positional placeholder. "{}" has an empty inner text, so it is
            // copied unchanged further down.
            if (!inner.isEmpty() && inner.chars().allMatch(Character::isDigit)) {
                // Placeholders are 1-based, so {2} reads values[1].
                int index = Integer.parseInt(inner) - 1;
                // A null parameter inserts nothing. With two parameters, {3} is copied back as
                // "{3}".
                out.append(index < values.length ? (values[index] == null ? "" : values[index]) : template.substring(i, close + 1));
            } else if (inner.indexOf('|') >= 0) {
                // The -1 limit keeps empty options, so "{a|}" has two options and the second is
                // empty. The span already ends at the first '}', so an option cannot contain
                // braces.
                String[] options = inner.split("\\|", -1);
                // Selector n picks option n-1, and when there are fewer selectors than groups, the
                // later groups take option 0. For example, selectors [2] against "{World|Action}"
                // choose "Action".
                int choice = group < selectors.size() ? selectors.get(group) - 1 : 0;
                // "{0}" gives choice -1, and a selector past the options, such as "{4}" for three
                // options, is out of range too; both fall back to the first option.
                out.append(options[choice >= 0 && choice < options.length ? choice : 0]);
                // Counted for every group, whether or not a selector was used, so the next group
                // reads the next selector.
                group++;
            } else {
                // Braced text that is neither digits nor a choice, such as "{name}", is kept with
                // its braces.
                out.append(template, i, close + 1);
            }
            // Resumes after the closing brace of the span just handled.
            i = close + 1;
        }
        return out.toString();
    }
}
