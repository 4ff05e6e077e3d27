/*
 * Checks how PageRequest.fromArgs reads the arguments of a lookup command, and how
 * LookupOptions.builder treats the world of a location. A lone number, a page:rows pair, or keyed
 * page: and rows: parts set pageOnly along with page and rows, even when the value comes in the
 * next argument or the key is upper case. An empty list, a filter such as t: or p:, a number after
 * another argument, or a key with no value leave pageOnly false. A location needs a world, and a
 * mismatch with a world set earlier through world() throws.
 */
package net.coreprotect.hytale.lookup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import net.coreprotect.api.LookupOptions;
import net.coreprotect.platform.PlatformLocation;

class PageRequestTest {

    @Test
    void pageOnlyArgumentsAreRead() {
        PageRequest page = PageRequest.fromArgs(List.of("3"));
        assertTrue(page.pageOnly);
        assertEquals(3, page.page);
        // Rows stays 0 when the argument gives no row count.
        assertEquals(0, page.rows);

        PageRequest pageAndRows = PageRequest.fromArgs(List.of("2:10"));
        assertEquals(2, pageAndRows.page);
        assertEquals(10, pageAndRows.rows);

        PageRequest keyed = PageRequest.fromArgs(List.of("page:", "4", "ROWS:7"));
        assertTrue(keyed.pageOnly);
        assertEquals(4, keyed.page);
        assertEquals(7, keyed.rows);
    }

    @Test
    void otherArgumentsAreNotAPageRequest() {
        assertFalse(PageRequest.fromArgs(List.of()).pageOnly);
        assertFalse(PageRequest.fromArgs(List.of("t:1h", "2")).pageOnly);
        assertFalse(PageRequest.fromArgs(List.of("p:steve")).pageOnly);
        assertFalse(PageRequest.fromArgs(List.of("page:")).pageOnly);
        // fromArgs accepts 0 as a page number, so "0" still counts as a page-only request.
        PageRequest zero = PageRequest.fromArgs(List.of("0"));
        assertTrue(zero.pageOnly);
        assertEquals(0, zero.page);
    }

    @Test
    void aLookupLocationNeedsItsWorld() {
        assertThrows(IllegalArgumentException.class,
                () -> LookupOptions.builder().location(new PlatformLocation(null, 1, 2, 3), 5).build());
        assertThrows(IllegalArgumentException.class,
                () -> LookupOptions.builder().world("nether").location(new PlatformLocation("world", 1, 2, 3), 5).build());
        // With no world set first, the built options take the world of the location.
        assertEquals("world", LookupOptions.builder().location(new PlatformLocation("world", 1, 2, 3), 5).build().getWorld());
    }
}
