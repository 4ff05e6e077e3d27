/*
 * Decides whether a server version string falls inside a constraint by parsing both into Semver
 * values and ordering them with compare. The ordering uses major, minor and patch, then prerelease
 * identifiers. satisfies first rejects an unparsable server, then picks the caret path or the
 * whitespace-separated bounds path from the constraint's shape. Any constraint shape other than
 * these yields false rather than an exception. isWellFormedConstraint runs the same parsing
 * without a server, so callers can tell a malformed constraint apart from an unmet one.
 */
package net.coreprotect.services;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Evaluates server version constraints against the implementation version
 * string. Supports caret ranges ({@code ^…}), compound bounds ({@code >= … <…}),
 * and tolerates non-SemVer implementation strings by treating them as unsatisfied for SemVer constraints.
 */
public final class ServerVersionConstraint {

    private ServerVersionConstraint() {
    }

    /**
     * @param constraintRaw constraint text (may be {@code null} or blank — then non-blocking)
     * @param implementationVersionRaw server implementation version text
     * @return whether the implementation version satisfies the constraint
     */
    public static boolean satisfies(String constraintRaw, String implementationVersionRaw) {
        String constraint = trimToNull(constraintRaw);
        if (constraint == null) {
            return true;
        }

        // Parsed before the constraint's shape is examined, so a non-SemVer server fails even when
        // the constraint text itself is malformed.
        Semver server = Semver.parse(implementationVersionRaw);
        if (server == null) {
            return false;
        }

        if (constraint.startsWith("^")) {
            return satisfiesCaret(constraint.substring(1).trim(), server);
        }

        Bounds bounds = parseCompoundBounds(constraint);
        if (bounds != null) {
            return bounds.satisfies(server);
        }

        // Text that is neither caret nor bounds, such as "1.2.3" or "~1.2", never matches.
        return false;
    }

    /**
     * @return {@code true} if {@link #satisfies(String, String)} could meaningfully evaluate this constraint
     *         (including blank constraint). {@code false} means the constraint text is not a supported SemVer range.
     */
    public static boolean isWellFormedConstraint(String constraintRaw) {
        String constraint = trimToNull(constraintRaw);
        if (constraint == null) {
            return true;
        }
        if (constraint.startsWith("^")) {
            return Semver.parse(constraint.substring(1).trim()) != null;
        }
        return parseCompoundBounds(constraint) != null;
    }

    /**
     * @return whether {@code implementationVersionRaw} parses as a server version
     */
    public static boolean isParsableImplementationVersion(String implementationVersionRaw) {
        return Semver.parse(implementationVersionRaw) != null;
    }

    private static boolean satisfiesCaret(String coreRaw, Semver server) {
        Semver base = Semver.parse(coreRaw);
        if (base == null) {
            return false;
        }
        Semver upperExclusive = caretUpperExclusive(base);
        // The lower bound is inclusive and the upper exclusive: ^1.4.2 accepts 1.4.2 up to any
        // 1.x, while 1.4.2-beta ranks below the base and fails.
        return compare(server, base) >= 0 && compare(server, upperExclusive) < 0;
    }

    /**
     * Bumps the first non-zero part: ^1.2.3 caps at 2.0.0, ^0.2.3 at 0.3.0 and ^0.0.3 at 0.0.4.
     * The cap has no prerelease, so 2.0.0-rc, which ranks below 2.0.0, still satisfies ^1.2.3.
     */
    private static Semver caretUpperExclusive(Semver base) {
        if (base.major > 0) {
            return new Semver(base.major + 1, 0, 0, null);
        }
        if (base.minor > 0) {
            return new Semver(0, base.minor + 1, 0, null);
        }
        return new Semver(0, 0, base.patch + 1, null);
    }

    private static Bounds parseCompoundBounds(String constraint) {
        // An operator must be joined to its version: ">=1.0 <2.0" parses, while ">= 1.0" fails
        // because the ">=" token alone has no version.
        String[] tokens = constraint.trim().split("\\s+");
        if (tokens.length == 0) {
            return null;
        }

        Semver lower = null;
        Semver upperExclusive = null;
        boolean any = false;
        for (String token : tokens) {
            if (token.isEmpty()) {
                continue;
            }
            // ">=" is tested before "<", and a token such as "<=2.0" reaches the "<" branch and
            // fails to parse "=2.0". Likewise ">1.0" matches neither branch, so only an inclusive
            // lower and a strict upper bound are accepted.
            if (token.startsWith(">=")) {
                Semver parsed = Semver.parse(token.substring(2).trim());
                if (parsed == null) {
                    return null;
                }
                // A repeated operator overwrites the earlier bound, so ">=1.0 >=2.0" keeps 2.0 as
                // the lower bound.
                lower = parsed;
                any = true;
                continue;
            }
            if (token.startsWith("<")) {
                Semver parsed = Semver.parse(token.substring(1).trim());
                if (parsed == null) {
                    return null;
                }
                upperExclusive = parsed;
                any = true;
                continue;
            }
            return null;
        }

        if (!any || (lower == null && upperExclusive == null)) {
            return null;
        }
        return new Bounds(lower, upperExclusive);
    }

    private static String trimToNull(String raw) {
        if (raw == null) {
            return null;
        }
        String trimmed = raw.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    /**
     * Core numbers decide first and prerelease only breaks ties: 1.2.10 > 1.2.9 numerically, and
     * 1.2.3-alpha < 1.2.3.
     */
    static int compare(Semver a, Semver b) {
        Objects.requireNonNull(a, "a");
        Objects.requireNonNull(b, "b");
        if (a.major != b.major) {
            return Integer.compare(a.major, b.major);
        }
        if (a.minor != b.minor) {
            return Integer.compare(a.minor, b.minor);
        }
        if (a.patch != b.patch) {
            return Integer.compare(a.patch, b.patch);
        }
        return comparePrerelease(a.prerelease, b.prerelease);
    }

    /**
     * SemVer prerelease ordering: empty prerelease ranks above any non-empty prerelease for the same core version.
     */
    private static int comparePrerelease(String left, String right) {
        boolean l = left != null;
        boolean r = right != null;
        if (!l && !r) {
            return 0;
        }
        if (!l && r) {
            return 1;
        }
        if (l && !r) {
            return -1;
        }

        // Identifiers are compared pairwise; when one list is a prefix of the other, the longer
        // ranks higher, so alpha < alpha.1.
        List<String> la = splitPrerelease(left);
        List<String> ra = splitPrerelease(right);
        int n = Math.min(la.size(), ra.size());
        for (int i = 0; i < n; i++) {
            int cmp = compareIdentifier(la.get(i), ra.get(i));
            if (cmp != 0) {
                return cmp;
            }
        }
        return Integer.compare(la.size(), ra.size());
    }

    private static List<String> splitPrerelease(String pre) {
        List<String> out = new ArrayList<>();
        for (String part : pre.split("\\.")) {
            // Empty parts from doubled or trailing dots are dropped, so "rc..1" compares like
            // "rc.1".
            if (!part.isEmpty()) {
                out.add(part);
            }
        }
        return out;
    }

    private static int compareIdentifier(String left, String right) {
        // Numeric identifiers compare by value and rank below text ones, so 2 < 10 < alpha. Text
        // identifiers use case-sensitive compareTo, but parse has already lowercased them.
        Integer li = tryParseUnsignedInt(left);
        Integer ri = tryParseUnsignedInt(right);
        if (li != null && ri != null) {
            return Integer.compare(li, ri);
        }
        if (li != null) {
            return -1;
        }
        if (ri != null) {
            return 1;
        }
        return left.compareTo(right);
    }

    private static Integer tryParseUnsignedInt(String s) {
        // An identifier with a leading zero, such as "01", is compared as text rather than as a
        // number.
        if (s.isEmpty() || (s.charAt(0) == '0' && s.length() > 1)) {
            return null;
        }
        try {
            return Integer.parseUnsignedInt(s);
        }
        catch (NumberFormatException e) {
            return null;
        }
    }

    private static final class Bounds {
        private final Semver lowerInclusive;
        private final Semver upperExclusive;

        Bounds(Semver lowerInclusive, Semver upperExclusive) {
            this.lowerInclusive = lowerInclusive;
            this.upperExclusive = upperExclusive;
        }

        /**
         * A missing bound leaves that side open: "<2.0" alone accepts everything from 0.0.0 up to
         * 1.x, and also 2.0.0 prereleases, which rank below 2.0.0.
         */
        boolean satisfies(Semver server) {
            if (lowerInclusive != null && compare(server, lowerInclusive) < 0) {
                return false;
            }
            if (upperExclusive != null && compare(server, upperExclusive) >= 0) {
                return false;
            }
            return true;
        }
    }

    /**
     * Parsed version value; patch is 0 when only two numeric parts were given.
     */
    static final class Semver {
        final int major;
        final int minor;
        final int patch;
        /** {@code null}, or non-empty prerelease text (without leading {@code -}). */
        final String prerelease;

        Semver(int major, int minor, int patch, String prerelease) {
            this.major = major;
            this.minor = minor;
            this.patch = patch;
            this.prerelease = prerelease;
        }

        static Semver parse(String raw) {
            String trimmed = trimToNull(raw);
            if (trimmed == null) {
                return null;
            }
            // Lowercasing makes prerelease text compare case-insensitively. The split is at the
            // first dash, so "1.2.3-RC-1" keeps the prerelease "rc-1".
            String lower = trimmed.toLowerCase(Locale.ROOT);
            int dash = lower.indexOf('-');
            String corePart = dash >= 0 ? lower.substring(0, dash) : lower;
            String pre = dash >= 0 ? lower.substring(dash + 1) : null;
            // A trailing dash, as in "1.2-", is read as having no prerelease.
            if (pre != null && pre.isEmpty()) {
                pre = null;
            }
            String[] nums = corePart.split("\\.");
            if (nums.length < 2 || nums.length > 3) {
                return null;
            }
            try {
                int major = Integer.parseUnsignedInt(nums[0]);
                int minor = Integer.parseUnsignedInt(nums[1]);
                int patch = nums.length == 3 ? Integer.parseUnsignedInt(nums[2]) : 0;
                return new Semver(major, minor, patch, pre);
            }
            catch (NumberFormatException e) {
                return null;
            }
        }
    }
}
