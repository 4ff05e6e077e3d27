/*
 * Reads blacklist.txt into an immutable set of plain entries plus a map from object to the users
 * filtered for it. Lines are normalized on load: all spaces are removed, text is lowercased, and
 * anything after ';' is cut. A line without '@' becomes a plain entry, while "object@user" adds a
 * user filter for that object. Queries normalize their keys the same way, and a command is checked
 * by its first space-delimited token. A missing, unreadable or empty file gives the shared empty
 * instance.
 */
package net.coreprotect.config;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Loads and evaluates {@code blacklist.txt} filters.
 */
public final class Blacklist {

    private static final String FILE_NAME = "blacklist.txt";
    /**
     * Text from the first ';' onward is dropped, so a line that starts with ';' is ignored.
     */
    private static final String COMMENT_SEPARATOR = ";";
    /**
     * Text before the first '@' is the object and text after it is the user that filter applies
     * to.
     */
    private static final String FILTER_SEPARATOR = "@";

    /**
     * One shared empty instance is returned for a missing file, a read failure, an empty result or
     * empty().
     */
    private static final Blacklist EMPTY = new Blacklist(Set.of(), Map.of());

    private final Set<String> entries;
    private final Map<String, Set<String>> filteredByObject;

    private Blacklist(
            final Set<String> entries,
            final Map<String, Set<String>> filteredByObject
    ) {
        // Both the set and each filter set are copied into unmodifiable collections, so changes to
        // the builder's collections made after construction are not seen.
        this.entries = Set.copyOf(entries);
        Map<String, Set<String>> filters = new HashMap<>();
        for (Map.Entry<String, Set<String>> entry : filteredByObject.entrySet()) {
            filters.put(entry.getKey(), Set.copyOf(entry.getValue()));
        }
        this.filteredByObject = Collections.unmodifiableMap(filters);
    }

    /**
     * Loads {@code blacklist.txt} from the plugin data directory.
     *
     * @param dataDirectory plugin data directory
     * @param logger        logger used for load diagnostics
     * @return loaded blacklist
     */
    public static Blacklist load(final Path dataDirectory, final Logger logger) {
        Objects.requireNonNull(dataDirectory, "dataDirectory");
        Path file = dataDirectory.resolve(FILE_NAME);
        if (!Files.exists(file)) {
            return EMPTY;
        }

        Set<String> values = new HashSet<>();
        Map<String, Set<String>> filters = new HashMap<>();
        // The file is decoded as UTF-8 and closed by try-with-resources even when reading fails.
        try (var reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            String line = reader.readLine();
            while (line != null) {
                String normalized = normalizeLine(line);
                if (!normalized.isEmpty()) {
                    // A limit of 2 splits only at the first '@', so "a@b@c" gives object "a" and
                    // user "b@c".
                    String[] split = normalized.split(FILTER_SEPARATOR, 2);
                    if (split.length == 1) {
                        values.add(split[0]);
                    } else if (!split[0].isEmpty() && !split[1].isEmpty()) {
                        filters.computeIfAbsent(split[0], ignored -> new HashSet<>()).add(split[1]);
                    }
                }
                line = reader.readLine();
            }
        } catch (IOException exception) {
            if (logger != null) {
                logger.warning("Failed to load " + FILE_NAME + ": " + exception.getMessage());
            }
            return EMPTY;
        }

        if (values.isEmpty() && filters.isEmpty()) {
            return EMPTY;
        }
        return new Blacklist(values, filters);
    }

    /**
     * Returns an empty blacklist.
     *
     * @return empty blacklist
     */
    public static Blacklist empty() {
        return EMPTY;
    }

    /**
     * Checks whether a user entry is blacklisted.
     *
     * @param user user identifier
     * @return {@code true} when the entry is blacklisted
     */
    public boolean isBlacklisted(final String user) {
        return entries.contains(normalizeKey(user));
    }

    /**
     * Checks whether a target is blacklisted for a user.
     *
     * @param user target user identifier
     * @param object object/action identifier
     * @return {@code true} when blocked by user or filter rules
     */
    public boolean isBlacklisted(final String user, final String object) {
        String normalizedUser = normalizeKey(user);
        String normalizedObject = normalizeKey(object);
        // The user is checked first, then the object as a plain entry, and only after that the
        // object-specific user filters.
        if (entries.contains(normalizedUser)) {
            return true;
        }
        // A null object normalizes to the empty string, so it skips both the plain-entry and the
        // filter checks.
        if (!normalizedObject.isEmpty() && entries.contains(normalizedObject)) {
            return true;
        }
        return isFilterBlacklisted(normalizedUser, normalizedObject);
    }

    /**
     * Checks whether a user entry is blacklisted.
     *
     * @param user user identifier
     * @return {@code true} when the entry is blacklisted
     */
    public boolean isUserBlacklisted(final String user) {
        return isBlacklisted(user);
    }

    /**
     * Checks whether a command message is blacklisted.
     *
     * @param message raw command line
     * @return {@code true} when command is blocked
     */
    public boolean isCommandBlacklisted(final String message) {
        // Passing a null user normalizes to "", so only the command token itself, or a filter that
        // lists an empty user, can block it.
        return isCommandBlacklisted(null, message);
    }

    /**
     * Checks whether a command message is blacklisted for a user.
     *
     * @param user user identifier
     * @param message raw command line
     * @return {@code true} when command is blocked
     */
    public boolean isCommandBlacklisted(final String user, final String message) {
        String token = extractCommandToken(message);
        // A message with a leading space or no text gives an empty token and is never blocked.
        if (token.isEmpty()) {
            return false;
        }
        return isBlacklisted(user, token);
    }

    private boolean isFilterBlacklisted(final String user, final String object) {
        if (object.isEmpty()) {
            return false;
        }
        Set<String> users = filteredByObject.get(object);
        return users != null && users.contains(user);
    }

    private static String normalizeLine(final String value) {
        if (value == null) {
            return "";
        }
        // Spaces are removed before the comment is cut, so "Foo Bar ;note" becomes "foobar".
        String normalized = value.replace(" ", "").toLowerCase(Locale.ROOT);
        int commentStart = normalized.indexOf(COMMENT_SEPARATOR);
        if (commentStart >= 0) {
            normalized = normalized.substring(0, commentStart);
        }
        return normalized;
    }

    /**
     * This is the same normalization as for file lines but without comment stripping, so query
     * keys line up with the loaded keys.
     */
    private static String normalizeKey(final String value) {
        if (value == null) {
            return "";
        }
        return value.replace(" ", "").toLowerCase(Locale.ROOT);
    }

    /**
     * Returns the text before the first space, or the whole message when it has no space; "/give x
     * 1" gives "/give". Case is left alone here because isBlacklisted lowercases it.
     */
    private static String extractCommandToken(final String message) {
        if (message == null) {
            return "";
        }
        int firstSpace = message.indexOf(' ');
        if (firstSpace == -1) {
            return message;
        }
        if (firstSpace == 0) {
            return "";
        }
        return message.substring(0, firstSpace);
    }
}
