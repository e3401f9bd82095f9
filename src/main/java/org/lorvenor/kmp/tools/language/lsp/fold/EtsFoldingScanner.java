/*
 * Finds foldable regions in ETS source with one left-to-right character scan: multiline block
 * comments, and balanced brace pairs whose body crosses a line break. Line comments, quoted
 * strings and template literals are skipped so their braces never count; each helper returns the
 * index just past what it consumed, and scan() resumes there. Open braces are kept as a stack of
 * offsets, a '}' pops the nearest one, and unmatched closers are ignored. An unterminated block
 * comment stops the scan early, and the collected spans are sorted by start offset.
 */
package org.lorvenor.kmp.tools.language.lsp.fold;

import com.intellij.openapi.util.TextRange;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Shared ETS folding region scanner (brace / multiline comment spans).
 */
final class EtsFoldingScanner {

    private EtsFoldingScanner() {
    }

    @NotNull
    static List<FoldSpan> scan(@NotNull String text) {
        List<FoldSpan> out = new ArrayList<>();
        // Offsets of '{' still waiting for a '}'; any left when the scan ends produce no span.
        Deque<Integer> braceStack = new ArrayDeque<>();
        int n = text.length();
        int i = 0;
        while (i < n) {
            int next = advanceScanIndex(text, n, i, braceStack, out);
            if (next < 0) {
                break;
            }
            i = next;
        }
        // Brace spans are added when their '}' is reached, so inner blocks precede outer ones; for
        // "{\n{\n}\n}" the inner [2,5) is added before the outer [0,7), and this sort puts the
        // outer first, with the stable List.sort keeping equal starts in insertion order.
        out.sort((a, b) -> Integer.compare(a.start, b.start));
        return out;
    }

    /** Returns next {@code i} to continue scanning, or {@code -1} if comment block never closed (stop scan). */
    private static int advanceScanIndex(
        @NotNull String text,
        int n,
        int i,
        @NotNull Deque<Integer> braceStack,
        @NotNull List<FoldSpan> out
    ) {
        // Comment and string openers are tested first and every branch returns, so a brace inside
        // a comment, string or template literal never reaches the stack.
        char c = text.charAt(i);
        if (c == '/' && i + 1 < n && text.charAt(i + 1) == '/') {
            // Scanning resumes at the line break itself, which is then treated as an ordinary
            // character.
            return skipLineComment(text, n, i + 2);
        }
        if (c == '/' && i + 1 < n && text.charAt(i + 1) == '*') {
            return consumeBlockComment(text, n, i, out);
        }
        if (c == '"') {
            return skipDoubleQuotedString(text, i + 1);
        }
        if (c == '\'') {
            return skipSingleQuotedString(text, i + 1);
        }
        if (c == '`') {
            return skipTemplateLiteral(text, i + 1);
        }
        if (c == '{') {
            braceStack.push(i);
            return i + 1;
        }
        // A '}' with an empty stack advances without producing a span.
        if (c == '}') {
            if (!braceStack.isEmpty()) {
                int open = braceStack.pop();
                // The span covers both braces: start is the '{' offset and the end is exclusive,
                // one past '}'.
                int closeExclusive = i + 1;
                // A pair on one line such as "{ a }" gives no span; only bodies containing '\n' or
                // '\r' fold.
                if (containsNewline(text, open, closeExclusive)) {
                    out.add(new FoldSpan(open, closeExclusive, "{...}"));
                }
            }
            return i + 1;
        }
        return i + 1;
    }

    private static int skipLineComment(@NotNull String text, int n, int i) {
        int pos = i;
        while (pos < n && text.charAt(pos) != '\n' && text.charAt(pos) != '\r') {
            pos++;
        }
        return pos;
    }

    private static int consumeBlockComment(@NotNull String text, int n, int start, @NotNull List<FoldSpan> out) {
        int i = start + 2;
        while (i + 1 < n) {
            if (text.charAt(i) == '*' && text.charAt(i + 1) == '/') {
                i += 2;
                int end = i;
                if (containsNewline(text, start, end)) {
                    out.add(new FoldSpan(start, end, "/* ... */"));
                }
                return i;
            }
            i++;
        }
        return -1;
    }

    /**
     * Checks the half-open range [start, end) for '\n' or '\r'; the length bound keeps reads
     * inside the text even if end lies beyond it.
     */
    private static boolean containsNewline(@NotNull String text, int start, int end) {
        for (int p = start; p < end && p < text.length(); p++) {
            char ch = text.charAt(p);
            if (ch == '\n' || ch == '\r') {
                return true;
            }
        }
        return false;
    }

    /**
     * A backslash skips itself and the next character, so an escaped quote does not end the
     * string; returns the index after the closing quote, or the text length if none is found,
     * which ends the scan.
     */
    private static int skipDoubleQuotedString(@NotNull String text, int i) {
        int n = text.length();
        int pos = i;
        while (pos < n) {
            char ch = text.charAt(pos);
            if (ch == '\\' && pos + 1 < n) {
                pos += 2;
                continue;
            }
            if (ch == '"') {
                return pos + 1;
            }
            pos++;
        }
        return n;
    }

    /**
     * Same rules as the double-quoted skipper, with '\'' as the delimiter.
     */
    private static int skipSingleQuotedString(@NotNull String text, int i) {
        int n = text.length();
        int pos = i;
        while (pos < n) {
            char ch = text.charAt(pos);
            if (ch == '\\' && pos + 1 < n) {
                pos += 2;
                continue;
            }
            if (ch == '\'') {
                return pos + 1;
            }
            pos++;
        }
        return n;
    }

    /**
     * Escapes work as in the quoted skippers, and each "${" is handed to skipTemplateInterpolation
     * so braces in the embedded expression are consumed here and never pushed on the brace stack.
     */
    private static int skipTemplateLiteral(@NotNull String text, int i) {
        int n = text.length();
        int pos = i;
        while (pos < n) {
            char ch = text.charAt(pos);
            if (ch == '\\' && pos + 1 < n) {
                pos += 2;
                continue;
            }
            if (ch == '`') {
                return pos + 1;
            }
            if (ch == '$' && pos + 1 < n && text.charAt(pos + 1) == '{') {
                pos = skipTemplateInterpolation(text, n, pos + 2);
                continue;
            }
            pos++;
        }
        return n;
    }

    /**
     * Starts at depth 1 for the '{' of "${" already consumed and returns the index just past the
     * brace that brings depth to 0, or n if none does; for "`${f({})}`" it starts at 3, rises to 2
     * at 5, falls back at 6 and 8, and returns 9, the closing backtick.
     */
    private static int skipTemplateInterpolation(@NotNull String text, int n, int i) {
        int depth = 1;
        int pos = i;
        while (pos < n && depth > 0) {
            char inner = text.charAt(pos);
            if (inner == '{') {
                depth++;
            }
            else if (inner == '}') {
                depth--;
            }
            pos++;
        }
        return pos;
    }

    /**
     * A half-open [start, end) offset range in the scanned text plus the text shown while it is
     * folded.
     */
    static final class FoldSpan {
        final int start;
        final int end;
        @NotNull
        final String placeholder;

        FoldSpan(int start, int end, @NotNull String placeholder) {
            this.start = start;
            this.end = end;
            this.placeholder = placeholder;
        }

        @NotNull
        TextRange range() {
            return new TextRange(start, end);
        }
    }
}
