package org.lorvenor.kmp.tools.language.lsp.diagnostics;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Parses ArkTS / TypeScript compiler messages that include a “Did you mean …?” suggestion.
 * <p>
 * Supported patterns include:
 * <ul>
 *     <li>{@code Cannot find name 'hypium'. Did you mean 'hypiu'?}</li>
 *     <li>{@code Property 'aa' does not exist on type 'bb'. Did you mean 'xx'?}</li>
 * </ul>
 * Message text may use ASCII or typographic quotes returned by OH LSP.
 */
public final class ArkTsDidYouMeanParser {
    /**
     * Case-insensitive so that keyword wording in any letter case still matches. The gaps between
     * fragments use [\s\S], so they cross line breaks without relying on DOTALL.
     */
    private static final int FLAGS = Pattern.CASE_INSENSITIVE | Pattern.DOTALL;

    private ArkTsDidYouMeanParser() {}

    /**
     * Result of a successful parse.
     */
    public static final class Suggestion {
        @NotNull public final String wrongName;
        @NotNull public final String suggestedName;

        public Suggestion(@NotNull String wrongName, @NotNull String suggestedName) {
            this.wrongName = wrongName;
            this.suggestedName = suggestedName;
        }
    }

    /**
     * Maps curly single quotes to ' and curly double quotes to " so the ASCII quote classes in the
     * patterns match. Each input char becomes exactly one output char, so the length is unchanged.
     */
    @NotNull
    private static String normalizeTypographicQuotes(@NotNull String msg) {
        StringBuilder sb = new StringBuilder(msg.length());
        for (int i = 0; i < msg.length(); i++) {
            char c = msg.charAt(i);
            if (c == '\u2018' || c == '\u2019') {
                sb.append('\'');
            } else if (c == '\u201C' || c == '\u201D') {
                sb.append('"');
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Only whitespace and an optional period may separate the two fragments here. This is the only
     * pattern that also accepts backticks. Captured names cannot contain any quote character.
     */
    @NotNull
    private static final Pattern CANNOT_FIND_DID_YOU_MEAN = Pattern.compile(
            "Cannot\\s+find\\s+name\\s+['\"`]([^'\"`]+)['\"`]\\s*\\.?\\s*Did\\s+you\\s+mean\\s+['\"`]([^'\"`]+)['\"`]\\s*\\??",
            FLAGS
    );

    /** tsc / LSP: line-wrapping between {@code does not exist} and {@code Did you mean}. */
    @NotNull
    private static final Pattern PROPERTY_DID_YOU_MEAN = Pattern.compile(
            "Property\\s+['\"]([^'\"]+)['\"]\\s+does\\s+not\\s+exist[\\s\\S]{0,4000}?Did\\s+you\\s+mean\\s+['\"]([^'\"]+)['\"]\\s*\\??",
            FLAGS
    );

    /**
     * e.g. {@code has no exported member 'hypiu'. Did you mean 'hypium'?}
     * (Gap between the fragments: LSP / tsc line wrapping, same idea as {@link #PROPERTY_DID_YOU_MEAN}.)
     */
    @NotNull
    private static final Pattern EXPORTED_MEMBER_DID_YOU_MEAN = Pattern.compile(
            "has\\s+no\\s+exported\\s+member\\s+(?:named\\s+)?['\"]([^'\"]+)['\"][\\s\\S]{0,4000}?Did\\s+you\\s+mean\\s+['\"]([^'\"]+)['\"]\\s*\\??",
            FLAGS
    );

    /** {@code Object literal may only specify known properties, but 'xx' does not exist in type '...'. Did you mean to write 'yy'?} */
    @NotNull
    private static final Pattern OBJECT_LITERAL_DID_YOU_MEAN = Pattern.compile(
            "Object\\s+literal\\s+may\\s+only\\s+specify\\s+known\\s+properties,\\s+but\\s+['\"]([^'\"]+)['\"]\\s+does\\s+not\\s+exist\\s+in\\s+type[\\s\\S]{0,4000}?Did\\s+you\\s+mean\\s+to\\s+write\\s+['\"]([^'\"]+)['\"]\\s*\\??",
            FLAGS
    );

    /**
     * Strips HTML-like tags OH LSP sometimes inserts ({@code <em>}, {@code <b>}, …) between quotes.
     */
    @Nullable
    public static Suggestion parse(@Nullable String rawMessage) {
        if (rawMessage == null || rawMessage.isEmpty()) {
            return null;
        }
        // Tags are replaced with a space rather than removed, so words joined only by a tag still
        // meet the \s+ separators. Tags are stripped before quotes are normalized.
        String msg = normalizeTypographicQuotes(rawMessage.replaceAll("<[^>]+>", " ").trim());
        // Patterns are tried in a fixed order, and the first one that finds a match wins. A
        // message that fits several patterns gets the earliest one.
        Suggestion s = firstMatch(CANNOT_FIND_DID_YOU_MEAN, msg);
        if (s != null) {
            return s;
        }
        // The gap up to "Did you mean" is lazy and capped at 4000 chars, so the nearest suggestion
        // after the wrapped text is taken.
        s = firstMatch(PROPERTY_DID_YOU_MEAN, msg);
        if (s != null) {
            return s;
        }
        s = firstMatch(EXPORTED_MEMBER_DID_YOU_MEAN, msg);
        if (s != null) {
            return s;
        }
        // This pattern requires "Did you mean to write". A plain "Did you mean" after an
        // object-literal message is not matched here.
        return firstMatch(OBJECT_LITERAL_DID_YOU_MEAN, msg);
    }

    @Nullable
    private static Suggestion firstMatch(@NotNull Pattern pattern, @NotNull String msg) {
        Matcher matcher = pattern.matcher(msg);
        if (!matcher.find()) {
            return null;
        }
        String wrong = matcher.group(1).trim();
        String suggested = matcher.group(2).trim();
        // Callers only ever receive two non-empty names.
        if (wrong == null || suggested == null || wrong.isEmpty() || suggested.isEmpty()) {
            return null;
        }
        return new Suggestion(wrong, suggested);
    }
}
