/*
 * Converts between LSP line/character positions and editor document offsets, clamping out-of-range
 * input instead of throwing. The character is used directly as a char count within the line, with
 * no encoding conversion. offsetFromPosition underlies both range helpers, and
 * clampedTextRangeFromLspRange builds on textRangeFromRange.
 */
package org.lorvenor.kmp.tools.language.util;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.util.TextRange;

import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;
import org.jetbrains.annotations.NotNull;

/** Maps LSP {@link Position} / {@link Range} to IntelliJ {@link Document} offsets. */
public final class LspDocumentOffsets {

    private LspDocumentOffsets() {}

    @NotNull
    public static Position positionFromOffset(@NotNull Document doc, int offset) {
        int line = doc.getLineNumber(offset);
        int lineStart = doc.getLineStartOffset(line);
        int character = offset - lineStart;
        return new Position(line, Math.max(0, character));
    }

    public static int offsetFromPosition(@NotNull Document doc, @NotNull Position pos) {
        int line = pos.getLine();
        int lineCount = doc.getLineCount();
        int safeLine = Math.min(Math.max(0, line), Math.max(0, lineCount - 1));
        int lineStart = doc.getLineStartOffset(safeLine);
        int col = Math.max(0, pos.getCharacter());
        // The column is not limited to the line's length; only the final clamp to the text length
        // bounds it, so character 50 on a 10-char line lands on a following line.
        int off = lineStart + col;
        return Math.max(0, Math.min(off, doc.getTextLength()));
    }

    /**
     * When {@code character == 0} and {@code offset} is at the start of its line, moves the offset past the
     * leading whitespace of that line; otherwise returns {@code offset} unchanged.
     */
    public static int adjustDefinitionCaretOffset(@NotNull Document doc, @NotNull Position pos, int offset) {
        if (pos.getCharacter() != 0) {
            return offset;
        }
        int line = doc.getLineNumber(offset);
        int lineStart = doc.getLineStartOffset(line);
        if (offset != lineStart) {
            return offset;
        }
        int lineEnd = doc.getLineEndOffset(line);
        CharSequence cs = doc.getCharsSequence();
        int o = offset;
        // Stops at the line end, the text end or the first non-whitespace char; on a line "
        // foo" a caret at its start moves 4 chars right.
        while (o < lineEnd && o < doc.getTextLength()) {
            char ch = cs.charAt(o);
            if (ch == '\n' || ch == '\r') {
                break;
            }
            if (!Character.isWhitespace(ch)) {
                break;
            }
            o++;
        }
        return o;
    }

    @NotNull
    public static TextRange textRangeFromRange(@NotNull Document doc, @NotNull Range r) {
        int s = offsetFromPosition(doc, r.getStart());
        int e = offsetFromPosition(doc, r.getEnd());
        // A reversed range collapses to an empty range at its start.
        if (e < s) {
            e = s;
        }
        return new TextRange(s, Math.min(e, doc.getTextLength()));
    }

    /** Range clamped to the document; an empty range is widened to one character when text follows it. */
    @NotNull
    public static TextRange clampedTextRangeFromLspRange(@NotNull Document doc, @NotNull Range r) {
        TextRange tr = textRangeFromRange(doc, r);
        // An empty range at offset 5 becomes 5..6 whenever the text is longer than 5 chars,
        // leaving one visible char; at the document end it stays empty.
        if (tr.getLength() <= 0 && doc.getTextLength() > tr.getStartOffset()) {
            tr = new TextRange(tr.getStartOffset(), tr.getStartOffset() + 1);
        }
        int len = doc.getTextLength();
        int s0 = Math.max(0, Math.min(tr.getStartOffset(), len));
        int e0 = Math.max(s0, Math.min(tr.getEndOffset(), len));
        return new TextRange(s0, e0);
    }
}
