/*
 * Checks ClickHouse identifier validation and the JDBC URL and properties built from connection
 * settings, without a server.
 */
package net.coreprotect.database.clickhouse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.SQLException;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class ClickHouseTest {

    @Test
    void onlyPlainIdentifiersAreAccepted() throws SQLException {
        // A plain name like hyco_ passes, while one with a backtick and a space, or one starting
        // with a digit, throws SQLException.
        ClickHouseIdentifiers.requireIdentifier("hyco_", "prefix");
        assertThrows(SQLException.class, () -> ClickHouseIdentifiers.requireIdentifier("db`; DROP", "database"));
        assertThrows(SQLException.class, () -> ClickHouseIdentifiers.requireIdentifier("1table", "table"));
        // qualified wraps each part in backticks; a dot inside a part throws
        // IllegalArgumentException instead.
        assertEquals("`default`.`hyco_event_data`", ClickHouseIdentifiers.qualified("default", "hyco_event_data"));
        assertThrows(IllegalArgumentException.class, () -> ClickHouseIdentifiers.qualified("default", "a.b"));
    }

    @Test
    void urlAndPropertiesFollowTheTlsSetting() {
        ClickHouseJdbcConfig plain = new ClickHouseJdbcConfig("db.local", 8123, "default", "user", "secret", false);
        ClickHouseJdbcConfig tls = new ClickHouseJdbcConfig("::1", 8443, "logs", "user", "secret", true);
        // The TLS flag picks https over http, and the IPv6 host ::1 is put in brackets.
        assertEquals("jdbc:clickhouse:http://db.local:8123/default", plain.jdbcUrl());
        assertEquals("jdbc:clickhouse:https://[::1]:8443/logs", tls.jdbcUrl());

        Properties first = plain.properties();
        assertEquals("user", first.getProperty("user"));
        assertEquals("secret", first.getProperty("password"));
        // Each properties call returns a new object, so the changed timeout does not reach the
        // next call, which still has 30000.
        first.setProperty("socket_timeout", "0");
        assertNotSame(first, plain.properties());
        assertEquals("30000", plain.properties().getProperty("socket_timeout"));
        // The password must not show in toString.
        assertFalse(plain.toString().contains("secret"));
    }
}
