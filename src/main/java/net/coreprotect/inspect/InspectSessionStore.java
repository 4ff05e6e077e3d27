/*
 * The last block or container each player inspected (by identity), so /co page can show more of
 * its history. The newest inspect replaces the older one.
 */
package net.coreprotect.inspect;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

public final class InspectSessionStore {
    private final Map<String, InspectSession> sessions = new ConcurrentHashMap<>();

    public record InspectSession(String world, int x, int y, int z, String inspectedTypeLower, InspectMode mode,
            int rowsPerPage, long updatedAt) {
    }

    public void put(String identity, InspectSession session) {
        sessions.put(Objects.requireNonNull(identity, "identity"), Objects.requireNonNull(session, "session"));
    }

    public InspectSession get(String identity) {
        return identity == null ? null : sessions.get(identity);
    }
}
