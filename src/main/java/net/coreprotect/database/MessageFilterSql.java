/*
 * Appends message prefix filters to a query under construction and records a named parameter for
 * each pattern, so the query text and the map must be filled together before binding. Included
 * prefixes form one OR group, and each excluded prefix adds its own AND clause.
 */
package net.coreprotect.database;

import java.util.List;
import java.util.Map;

public final class MessageFilterSql {
    private MessageFilterSql() {
    }

    public static void append(StringBuilder query, Map<String, Object> preparedParameters, List<String> includedMessages, List<String> excludedMessages,
            DatabaseType databaseType) {
        // Columnar databases use ILIKE, so matching there ignores case.
        String operator = databaseType.isColumnar() ? " ILIKE :" : " LIKE :";
        String escape = databaseType.isClickHouse() ? "" : " ESCAPE '~'";

        if (!includedMessages.isEmpty()) {
            query.append(" AND (");
            for (int i = 0; i < includedMessages.size(); i++) {
                if (i > 0) {
                    query.append(" OR ");
                }
                String parameterName = "messagePrefix_" + i;
                query.append("message").append(operator).append(parameterName).append(escape);
                preparedParameters.put(parameterName, prefixPattern(includedMessages.get(i), databaseType.isClickHouse()));
            }
            query.append(')');
        }

        for (int i = 0; i < excludedMessages.size(); i++) {
            String parameterName = "messageExclude_" + i;
            // For a NULL message, NOT LIKE would yield NULL and drop the row, so NULL messages are
            // kept explicitly.
            query.append(" AND (message IS NULL OR NOT (message").append(operator).append(parameterName).append(escape).append("))");
            preparedParameters.put(parameterName, prefixPattern(excludedMessages.get(i), databaseType.isClickHouse()));
        }
    }

    /**
     * Escapes wildcards with the dialect's escape character, escaping that character first so the
     * added escapes are not doubled, then appends %. Outside ClickHouse, "50%_off" becomes
     * "50~%~_off%".
     */
    public static String prefixPattern(String value, boolean clickHouse) {
        if (clickHouse) {
            return value.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + '%';
        }
        return value.replace("~", "~~").replace("%", "~%").replace("_", "~_") + '%';
    }
}
