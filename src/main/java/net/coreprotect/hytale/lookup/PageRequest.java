/*
 * Reads arguments that only ask for another page of the last result: "2", "2:10", "page:2",
 * "p:2", "rows:10", "row:10", "limit:10", or a bare key followed by its number. pageOnly is true
 * when every argument is one of these and at least one was given, so empty arguments and
 * arguments mixed with lookup parameters are not a page request. page and rows are 0 when not
 * given or not a positive number.
 */
package net.coreprotect.hytale.lookup;

import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.coreprotect.command.parse.CommandParsing;

public final class PageRequest {
    private static final Set<String> PAGE_KEYS = Set.of("page:", "p:");
    private static final Set<String> ROWS_KEYS = Set.of("rows:", "row:", "limit:");

    public final boolean pageOnly;
    public final int page;
    public final int rows;

    private PageRequest(boolean pageOnly, int page, int rows) {
        this.pageOnly = pageOnly;
        this.page = page;
        this.rows = rows;
    }

    public static PageRequest fromArgs(List<String> args) {
        boolean pageGiven = false;
        boolean rowsGiven = false;
        int page = 0;
        int rows = 0;
        String pendingKey = null;
        for (String arg : args == null ? List.<String>of() : args) {
            String token = arg == null ? "" : arg.trim().toLowerCase(Locale.ROOT).replace("\\", "").replace("'", "");
            if (token.isEmpty()) {
                continue;
            }
            int colon = token.indexOf(':');
            String key;
            String value;
            if (pendingKey != null) {
                key = pendingKey;
                value = token;
                pendingKey = null;
            } else if (PAGE_KEYS.contains(token) || ROWS_KEYS.contains(token)) {
                pendingKey = token;
                continue;
            } else if (colon < 0) {
                key = "page:";
                value = token;
            } else if (isDigits(token.substring(0, colon))) {
                key = "page:rows";
                value = token;
            } else {
                key = token.substring(0, colon + 1);
                value = token.substring(colon + 1);
            }

            if (key.equals("page:rows")) {
                String right = value.substring(colon + 1);
                if (!isDigits(right)) {
                    return new PageRequest(false, page, rows);
                }
                page = pageGiven ? page : CommandParsing.parseDigits(value.substring(0, colon));
                rows = CommandParsing.parseDigits(right);
                pageGiven = true;
                rowsGiven = true;
            } else if (!isDigits(value) || !(PAGE_KEYS.contains(key) || ROWS_KEYS.contains(key))) {
                return new PageRequest(false, page, rows);
            } else if (PAGE_KEYS.contains(key)) {
                // Only the first page number counts.
                page = pageGiven ? page : CommandParsing.parseDigits(value);
                pageGiven = true;
            } else {
                rows = CommandParsing.parseDigits(value);
                rowsGiven = true;
            }
        }
        return new PageRequest(pendingKey == null && (pageGiven || rowsGiven), page, rows);
    }

    private static boolean isDigits(String value) {
        return !value.isEmpty() && value.chars().allMatch(ch -> ch >= '0' && ch <= '9');
    }
}
