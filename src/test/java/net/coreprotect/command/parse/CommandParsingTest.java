/*
 * Checks the time and radius parsers on plain argument lists, without a server.
 */
package net.coreprotect.command.parse;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import net.coreprotect.platform.PlatformLocation;
import net.coreprotect.rollback.model.Radius;

class CommandParsingTest {

    @Test
    void timeCombinesUnitsAndReadsRanges() {
        // Times come back in seconds as {start, end}: 1d12h is 86400 + 43200 = 129600, and 1.5h is
        // 5400.
        assertArrayEquals(new long[] {129600, 0}, CommandParsing.parseTime(List.of("t:1d12h")));
        assertArrayEquals(new long[] {5400, 0}, CommandParsing.parseTime(List.of("time:1.5h")));
        // A range keeps both ends, 24h and 12h as 86400 and 43200; an open range or an unreadable
        // time gives {0, 0}.
        assertArrayEquals(new long[] {86400, 43200}, CommandParsing.parseTime(List.of("t:24h-12h")));
        assertArrayEquals(new long[] {0, 0}, CommandParsing.parseTime(List.of("t:24h-")));
        assertArrayEquals(new long[] {0, 0}, CommandParsing.parseTime(List.of("t:soon")));
    }

    @Test
    void radiusBoxesTheOriginAndGlobalClearsIt() {
        PlatformLocation origin = new PlatformLocation("world", 10, 64, -5);
        // r:3x2 spans ±3 horizontally and ±2 vertically: x 10±3 = 7..13, y 64±2 = 62..66, z -5±3 =
        // -8..-2.
        Radius box = CommandParsing.parseRadius(List.of("r:3x2"), origin).radius();
        assertEquals(7, box.xMin);
        assertEquals(13, box.xMax);
        assertEquals(62, box.yMin);
        assertEquals(66, box.yMax);
        assertEquals(-8, box.zMin);
        assertEquals(-2, box.zMax);
        // A later r:#global clears the earlier radius, so no box is returned.
        assertNull(CommandParsing.parseRadius(List.of("r:5", "r:#global"), origin).radius());
        // r:5 with no origin is flagged as invalid.
        assertTrue(CommandParsing.parseRadius(List.of("r:5"), null).invalidRadius());
    }
}
