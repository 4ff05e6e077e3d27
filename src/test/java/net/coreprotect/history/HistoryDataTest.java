/*
 * Checks that history data survives an encode and decode round trip, that unreadable fields fall
 * back to defaults, and that a type containing whitespace is refused.
 */
package net.coreprotect.history;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.UUID;

import org.junit.jupiter.api.Test;

class HistoryDataTest {

    @Test
    void itemDataWithSpacesAndEqualsSurvivesTheRoundTrip() {
        UUID id = UUID.randomUUID();
        // The item data holds spaces and "=", and must come back unchanged.
        String encoded = HistoryData.encode("Sword", id, 3, "{\"name\": \"a = b\"}");

        assertEquals(new HistoryData("Sword", id, 3, "{\"name\": \"a = b\"}"), HistoryData.decode(encoded));
    }

    @Test
    void malformedFieldsKeepTheirDefaults() {
        // Each bad field keeps its default: the unreadable uuid gives null, the negative amount
        // gives 0, and the bad item data gives a fixed marker text.
        HistoryData data = HistoryData.decode("junk =x type=Pig uuid=nope amount=-4 item_data=%%%");

        assertEquals("Pig", data.type());
        assertNull(data.entityId());
        assertEquals(0, data.amount());
        assertEquals("invalid recorded item metadata", data.itemData());
    }

    @Test
    void typeWithWhitespaceIsRefused() {
        // A type with a space is refused when encoding.
        assertThrows(IllegalArgumentException.class, () -> HistoryData.encode("two words", null, 0, null));
    }
}
