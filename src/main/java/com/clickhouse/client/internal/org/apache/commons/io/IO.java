/*
 * Package-private helper whose only method forwards to IOUtils.clear().
 */
package com.clickhouse.client.internal.org.apache.commons.io;

/**
 * Utility methods for {@link IOUtils}.
 */
final class IO {

    static void clear() {
        IOUtils.clear();
    }
}
