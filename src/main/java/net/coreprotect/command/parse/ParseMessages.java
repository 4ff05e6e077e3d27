/*
 * Builds the error texts that parameter parsing shows to the user, each assembled from Phrase
 * entries. The stateless static methods come in lookup, rollback and restore variants that differ
 * only in the placeholder token they pass to the phrase: {1}, {2} or {3}.
 */
package net.coreprotect.command.parse;

import net.coreprotect.language.Phrase;
import net.coreprotect.message.Messages;

/**
 * User-visible strings for parameter-validation failures, composed via
 * {@link net.coreprotect.language.Phrase}.
 */
public final class ParseMessages {

    /**
     * The private constructor stops instances from being made, because every member is static.
     */
    private ParseMessages() {
        // utility class
    }

    /**
     * Missing-parameters message pointing at {@code r:#global}, followed by the italic radius help.
     *
     * @return message
     */
    public static String invalidWorldSelector() {
        // The global-radius example is wrapped in color codes, and the radius help text is
        // appended in italics after a space.
        return Phrase.build(Phrase.MISSING_PARAMETERS, "\u00A73r:#global\u00A7f")
                + ' ' + Messages.italic(Phrase.build(Phrase.HELP_RADIUS_2));
    }

    /**
     * Invalid radius message.
     *
     * @return message
     */
    public static String invalidRadius() {
        return Phrase.build(Phrase.INVALID_RADIUS);
    }

    /**
     * Missing time error for the lookup verb (placeholder {@code {1}}).
     *
     * @return message
     */
    public static String missingTimeLookup() {
        // The literal token "{1}" is passed as the phrase argument in place of a verb word, and
        // the t:1h example is always appended as the missing parameter.
        return Phrase.build(Phrase.MISSING_LOOKUP_TIME, "{1}")
                + ' ' + Phrase.build(Phrase.MISSING_PARAMETERS, "t:1h");
    }

    /**
     * Missing time error for the rollback verb (placeholder {@code {2}}).
     *
     * @return message
     */
    public static String missingTimeRollback() {
        // This matches the lookup variant except for the "{2}" token.
        return Phrase.build(Phrase.MISSING_LOOKUP_TIME, "{2}")
                + ' ' + Phrase.build(Phrase.MISSING_PARAMETERS, "t:1h");
    }

    /**
     * Missing time error for the restore verb (placeholder {@code {3}}).
     *
     * @return message
     */
    public static String missingTimeRestore() {
        // This matches the lookup variant except for the "{3}" token.
        return Phrase.build(Phrase.MISSING_LOOKUP_TIME, "{3}")
                + ' ' + Phrase.build(Phrase.MISSING_PARAMETERS, "t:1h");
    }

    /**
     * Maximum-radius message for lookup.
     *
     * @param max configured maximum radius
     * @return message
     */
    public static String maximumRadiusLookup(final int max) {
        // The maximum is inserted as decimal text, so 100 becomes "100". The lookup variant then
        // appends GLOBAL_LOOKUP without arguments.
        return Phrase.build(Phrase.MAXIMUM_RADIUS, Integer.toString(max), "{1}")
                + ' ' + Phrase.build(Phrase.GLOBAL_LOOKUP);
    }

    /**
     * Maximum-radius message for rollback.
     *
     * @param max configured maximum radius
     * @return message
     */
    public static String maximumRadiusRollback(final int max) {
        // Unlike lookup, the follow-up sentence here uses GLOBAL_ROLLBACK with the r:#global
        // example and the same "{2}" token as the first sentence.
        return Phrase.build(Phrase.MAXIMUM_RADIUS, Integer.toString(max), "{2}")
                + ' ' + Phrase.build(Phrase.GLOBAL_ROLLBACK, "r:#global", "{2}");
    }

    /**
     * Maximum-radius message for restore.
     *
     * @param max configured maximum radius
     * @return message
     */
    public static String maximumRadiusRestore(final int max) {
        // This is the rollback form with the "{3}" token in both sentences.
        return Phrase.build(Phrase.MAXIMUM_RADIUS, Integer.toString(max), "{3}")
                + ' ' + Phrase.build(Phrase.GLOBAL_ROLLBACK, "r:#global", "{3}");
    }

    /**
     * Missing-user lookup message (placeholder {@code {1}}).
     *
     * @return message
     */
    public static String missingLookupUser() {
        // Only the lookup variant passes a token; the rollback user message takes no arguments.
        return Phrase.build(Phrase.MISSING_LOOKUP_USER, "{1}");
    }

    /**
     * Missing-user rollback message.
     *
     * @return message
     */
    public static String missingRollbackUser() {
        return Phrase.build(Phrase.MISSING_ROLLBACK_USER);
    }

    /**
     * Incompatible-action message for the {@code f:<filter>} parameter.
     *
     * @return message
     */
    public static String messageFilterIncompatible() {
        return Phrase.build(Phrase.INCOMPATIBLE_ACTION, "f:<filter>");
    }

    /**
     * Message filter too short; minimum length is 3.
     *
     * @return message
     */
    public static String messageFilterTooShort() {
        // The minimum length shown is fixed at "3" here; the length check itself is not made in
        // this class.
        return Phrase.build(Phrase.MESSAGE_FILTER_TOO_SHORT, "3");
    }

    /**
     * Purge usage message for {@code /co purge t:<time>}.
     *
     * @return message
     */
    public static String purgeMissingTime() {
        // The usage text is passed as the missing parameter, so the whole command form appears
        // inside the message.
        return Phrase.build(Phrase.MISSING_PARAMETERS, "/co purge t:<time>");
    }
}
