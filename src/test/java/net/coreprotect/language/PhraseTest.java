/*
 * Checks Phrase.build. Trailing {1} or {2} arguments after the values pick the singular or plural
 * wording. Values go in unchanged, so a value that contains {2} is not read as a selector.
 */
package net.coreprotect.language;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class PhraseTest {

    @Test
    void selectorPicksTheSingularOrThePlural() {
        assertEquals("1 row found.", Phrase.build(Phrase.LOOKUP_ROWS_FOUND, "1", "{1}"));
        assertEquals("3 rows found.", Phrase.build(Phrase.LOOKUP_ROWS_FOUND, "3", "{2}"));
        assertEquals("Included entity types: \"pig,cow\".", Phrase.build(Phrase.ROLLBACK_INCLUDE, "pig,cow", "{1}", "{2}", "{2}"));
    }

    @Test
    void valuesAreInsertedAsTheyAre() {
        assertEquals("Command \"/co {2}\" not found.", Phrase.build(Phrase.COMMAND_NOT_FOUND, "/co {2}"));
        // With no value passed, the {1} placeholder stays in the output.
        assertEquals("Invalid parameter: \"{1}\".", Phrase.build(Phrase.INVALID_PARAMETER));
    }
}
