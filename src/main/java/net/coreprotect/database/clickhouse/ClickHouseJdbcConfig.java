/*
 * Connection settings for the ClickHouse JDBC driver over the HTTP interface: the URL (https when
 * TLS is on) and the driver properties. properties() returns a new object on every call, since
 * callers change it. toString leaves the password out.
 */
package net.coreprotect.database.clickhouse;

import java.util.Properties;

public record ClickHouseJdbcConfig(String host, int port, String database, String username, String password, boolean tls) {
    private static final String SOCKET_TIMEOUT_MILLIS = "30000";

    public String jdbcUrl() {
        String address = host.indexOf(':') >= 0 && !host.startsWith("[") ? "[" + host + "]" : host;
        return "jdbc:clickhouse:" + (tls ? "https" : "http") + "://" + address + ":" + port + "/" + database;
    }

    public Properties properties() {
        Properties properties = new Properties();
        properties.setProperty("user", username);
        properties.setProperty("password", password);
        properties.setProperty("socket_timeout", SOCKET_TIMEOUT_MILLIS);
        properties.setProperty("client_name", "CoreProtect");
        return properties;
    }

    @Override
    public String toString() {
        return "ClickHouseJdbcConfig[" + jdbcUrl() + ", user=" + username + "]";
    }
}
