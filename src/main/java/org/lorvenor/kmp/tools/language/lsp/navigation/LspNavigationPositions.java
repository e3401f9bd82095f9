package org.lorvenor.kmp.tools.language.lsp.navigation;

import com.intellij.openapi.editor.Document;

import java.util.Set;

import org.eclipse.lsp4j.Location;
import org.eclipse.lsp4j.LocationLink;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;
import org.jetbrains.annotations.NotNull;

/**
 * Converts LSP {@link Location} / {@link LocationLink} into a single caret used for navigation.
 * <p>
 * Prefer <b>{@code targetSelectionRange}</b> and fall back to {@code targetRange}.
 */
public final class LspNavigationPositions {

    /** Tokens that often appear before the symbol name in TS/JS/ArkTs declarations (see {@link #refineOffsetToBindingName}). */
    private static final Set<String> DECLARATION_PREFIX_KEYWORDS = Set.of(
            "export", "default", "declare", "async", "public", "private", "protected",
            "static", "readonly", "abstract", "override", "const", "let", "var",
            "function", "class", "interface", "enum", "namespace", "type", "module",
            "struct");

    private LspNavigationPositions() {
    }

    /**
     * Moves the caret forward over leading {@code @decorators} and declaration modifiers on the same line so
     * navigation lands on the binding (e.g. {@code Options} in {@code export interface Options}).
     */
    public static int refineOffsetToBindingName(@NotNull Document doc, int offset) {
        // Expects an offset inside the document. Only the caret's own line is scanned, so
        // modifiers on later lines are not skipped.
        int line = doc.getLineNumber(offset);
        int lineStart = doc.getLineStartOffset(line);
        int lineEnd = doc.getLineEndOffset(line);
        CharSequence lineText = doc.getCharsSequence().subSequence(lineStart, lineEnd);
        int n = lineText.length();
        int i = offset - lineStart;
        if (i < 0 || i > n) {
            return offset;
        }
        i = skipLeadingDecorators(lineText, i, n);
        // For "  @Component export struct Foo {" with offset at column 0, the result is column 27,
        // the start of Foo. A decorator with arguments such as @Prop() stops the scan at '('.
        while (i < n) {
            while (i < n && Character.isWhitespace(lineText.charAt(i))) {
                i++;
            }
            if (i >= n) {
                break;
            }
            String word = readIdentifierToken(lineText, i, n);
            // Stops at the first token that is not a keyword. A binding spelled like a keyword is
            // skipped too: in "let type = 1" the caret lands on '='.
            if (word.isEmpty() || !DECLARATION_PREFIX_KEYWORDS.contains(word)) {
                break;
            }
            i += word.length();
        }
        // Never moves past the end of the line.
        return lineStart + Math.min(i, n);
    }

    private static int skipLeadingDecorators(@NotNull CharSequence s, int i, int n) {
        int p = i;
        while (p < n) {
            while (p < n && Character.isWhitespace(s.charAt(p))) {
                p++;
            }
            if (p >= n || s.charAt(p) != '@') {
                break;
            }
            p++;
            while (p < n && isIdentifierPart(s.charAt(p))) {
                p++;
            }
        }
        return p;
    }

    @NotNull
    private static String readIdentifierToken(@NotNull CharSequence s, int i, int n) {
        int j = i;
        while (j < n && isIdentifierPart(s.charAt(j))) {
            j++;
        }
        return j > i ? s.subSequence(i, j).toString() : "";
    }

    private static boolean isIdentifierPart(char c) {
        // Counts $, _ and Unicode letters or digits. Any other character, such as '*' or '(', ends
        // a token.
        return c == '$' || c == '_' || Character.isLetterOrDigit(c);
    }

    @NotNull
    public static Position definitionCaret(@NotNull Location loc) {
        Range r = loc.getRange();
        if (r == null || r.getStart() == null) {
            // A missing range or start falls back to the file start (0, 0).
            return new Position(0, 0);
        }
        return r.getStart();
    }

    @NotNull
    public static Position definitionCaret(@NotNull LocationLink link) {
        Range targetRange = link.getTargetRange();
        Range selectionRange = link.getTargetSelectionRange();
        Position trStart = targetRange != null ? targetRange.getStart() : null;
        Position selStart = selectionRange != null ? selectionRange.getStart() : null;
        // For example, a target range starting at (4, 2) with a selection at (4, 0) yields (4, 2).
        if (trStart != null && selStart != null
                && selStart.getLine() == trStart.getLine()
                && selStart.getCharacter() == 0
                && trStart.getCharacter() > 0) {
            // Selection starts at column 0 on the same line as an indented target range: use the target range start.
            return trStart;
        }
        if (selStart != null) {
            return selStart;
        }
        if (trStart != null) {
            return trStart;
        }
        return new Position(0, 0);
    }
}
