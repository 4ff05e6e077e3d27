/*
 * ClickHouse database and table names are written into SQL text (they cannot be bound), so only
 * plain identifiers are accepted: a letter or underscore, then letters, digits or underscores.
 */
package net.coreprotect.database.clickhouse;

import java.sql.SQLException;
import java.util.regex.Pattern;

public final class ClickHouseIdentifiers {
    private static final Pattern IDENTIFIER = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

    private ClickHouseIdentifiers() {
    }

    public static void requireIdentifier(String value, String description) throws SQLException {
        if (!isIdentifier(value)) {
            throw new SQLException(description + " must be a simple identifier: " + value);
        }
    }

    /** The back-quoted `database`.`table` name. */
    public static String qualified(String database, String table) {
        if (!isIdentifier(database) || !isIdentifier(table)) {
            throw new IllegalArgumentException("ClickHouse names must be simple identifiers: " + database + "." + table);
        }
        return "`" + database + "`.`" + table + "`";
    }

    private static boolean isIdentifier(String value) {
        return value != null && IDENTIFIER.matcher(value).matches();
    }
}
