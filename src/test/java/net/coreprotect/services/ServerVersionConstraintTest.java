/*
 * Checks ServerVersionConstraint on caret ranges and on space-separated bounds, each of which must
 * hold. The operator has to be joined to its version for the constraint to count as well formed.
 */
package net.coreprotect.services;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ServerVersionConstraintTest {

    @Test
    void caretRangeStopsBeforeTheNextMajor() {
        assertTrue(ServerVersionConstraint.satisfies("^1.4.2", "1.9.0"));
        assertFalse(ServerVersionConstraint.satisfies("^1.4.2", "2.0.0"));
        // As in semantic versioning, a pre-release ranks below its release, so 1.4.2-beta falls
        // under the floor of ^1.4.2.
        assertFalse(ServerVersionConstraint.satisfies("^1.4.2", "1.4.2-beta"));
    }

    @Test
    void boundsNeedOperatorAndVersionJoined() {
        assertTrue(ServerVersionConstraint.satisfies(">=1.0.0 <2.0.0", "1.5.0"));
        // The < bound is exclusive, so 2.0.0 itself fails.
        assertFalse(ServerVersionConstraint.satisfies(">=1.0.0 <2.0.0", "2.0.0"));
        // A space between the operator and the version makes the constraint malformed.
        assertFalse(ServerVersionConstraint.isWellFormedConstraint(">= 1.0.0"));
    }
}
