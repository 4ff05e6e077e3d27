/*
 * Builds dialect-specific SQL expressions that pull fields out of the space-separated key=value
 * text in the data column, which is the layout HistoryData.encode writes. Each method branches on
 * DatabaseType. MySQL, ClickHouse and DuckDB get their own string or regex functions, and any
 * other type falls through to a generic instr/substr form. Each returned string is one scalar
 * expression meant to be spliced into a larger query.
 */
package net.coreprotect.database;

public final class LogDataSql {
    private LogDataSql() {
    }

    /**
     * Yields the lower-cased UUID after " uuid=". It yields NULL when the marker is missing,
     * appears twice, or the token is not in 8-4-4-4-12 hex form.
     */
    public static String entityIdExpression(DatabaseType databaseType) {
        String uuidPattern = "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}";

        if (databaseType.isClickHouse()) {
            return "CASE WHEN data LIKE '% uuid=% uuid=%' THEN NULL ELSE nullIf(extract(lower(ifNull(data,'')),' uuid=(" + uuidPattern + ")(?: |$)'), '') END";
        }

        // instr finds the leading space of " uuid=" and +6 skips those six characters. For
        // "type=pig uuid=ab... amount=2" the suffix starts at the UUID, and token cuts it at the
        // next space, or keeps the rest when uuid is the last field.
        String suffix = "substr(lower(data),instr(data,' uuid=')+6)";
        String token = "CASE WHEN instr(" + suffix + ",' ')>0 THEN substr(" + suffix + ",1,instr(" + suffix + ",' ')-1) ELSE " + suffix + " END";
        String isValid;
        if (databaseType.isMysql()) {
            isValid = "(" + token + ") REGEXP '^" + uuidPattern + "$'";
        }
        else if (databaseType.isDuckDB()) {
            isValid = "regexp_full_match((" + token + "),'" + uuidPattern + "')";
        }
        else {
            // GLOB has no repeat counts, so each hex digit is spelled out as its own bracket
            // class.
            String hex = "[0-9a-f]";
            String glob = hex.repeat(8) + "-" + hex.repeat(4) + "-" + hex.repeat(4) + "-" + hex.repeat(4) + "-" + hex.repeat(12);
            isValid = "(" + token + ") GLOB '" + glob + "'";
        }
        return "CASE WHEN instr(data,' uuid=')>0 AND data NOT LIKE '% uuid=% uuid=%' AND " + isValid + " THEN " + token + " ELSE NULL END";
    }

    /**
     * Yields the integer after " amount=", or 0 when the field is absent. The +8 skips " amount=",
     * so "type=x amount=12 item_data=y" gives 12. ClickHouse also returns 0 for non-digit values
     * through toUInt32OrZero, and DuckDB does the same through try_cast with coalesce.
     */
    public static String amountExpression(DatabaseType databaseType) {
        if (databaseType.isMysql()) {
            return "CASE WHEN data LIKE '% amount=%' THEN CAST(SUBSTRING_INDEX(SUBSTRING(data,LOCATE(' amount=',data)+8),' ',1) AS SIGNED) ELSE 0 END";
        }
        if (databaseType.isClickHouse()) {
            return "toUInt32OrZero(extract(ifNull(data,''),'(?:^| )amount=([0-9]+)(?: |$)'))";
        }

        String amountValue = "substr(data,instr(data,' amount=')+8)";
        String token = "CASE WHEN instr("
                + amountValue
                + ",' ')>0 THEN substr("
                + amountValue
                + ",1,instr("
                + amountValue
                + ",' ')-1) ELSE "
                + amountValue
                + " END";
        String cast = databaseType.isDuckDB() ? "coalesce(try_cast(" + token + " AS BIGINT),0)" : "CAST(" + token + " AS INTEGER)";
        return "CASE WHEN instr(data,' amount=')>0 THEN " + cast + " ELSE 0 END";
    }

    /**
     * Reads the value after a leading "type=", which starts at character 6. In "type=pig uuid=..."
     * the first space is at position 9, so substr(data,6,3) gives "pig". Rows not starting with
     * "type=" give NULL.
     */
    public static String typeExpression(DatabaseType databaseType) {
        if (databaseType.isMysql()) {
            return "CASE WHEN data LIKE 'type=%' THEN SUBSTRING_INDEX(SUBSTRING(data,6),' ',1) ELSE NULL END";
        }
        if (databaseType.isClickHouse()) {
            return "CASE WHEN startsWith(data,'type=') THEN if(positionUTF8(data,' ')>0,substringUTF8(data,6,positionUTF8(data,' ')-6),substringUTF8(data,6)) ELSE NULL END";
        }
        return "CASE WHEN data LIKE 'type=%' THEN CASE WHEN instr(data,' ')>0 THEN substr(data,6,instr(data,' ')-6) ELSE substr(data,6) END ELSE NULL END";
    }
}
