/*
 * The last lookup of each sender (by identity), so /co page can run it again on another page. A
 * new lookup replaces the session, stamps its time and drops the keyset cursor of the old one.
 */
package net.coreprotect.hytale.lookup;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class LookupSessionStore {
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();

    record Session(Parsed parsed, LookupCursor cursor, long updatedAt) {
    }

    Session get(String identity) {
        return sessions.get(identity);
    }

    void put(String identity, Parsed parsed) {
        sessions.put(identity, new Session(parsed, null, System.currentTimeMillis()));
    }

    /** Does nothing for a sender with no session. */
    void updateCursor(String identity, LookupCursor cursor) {
        sessions.computeIfPresent(identity, (key, session) -> new Session(session.parsed(), cursor, session.updatedAt()));
    }
}
