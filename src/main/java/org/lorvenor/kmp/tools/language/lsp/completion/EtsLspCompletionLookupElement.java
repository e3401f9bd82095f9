/*
 * Inserts a server completion item by applying its own text edit instead of the platform's default
 * insertion. It renders the label and detail, and matches on the label or the filter text. On
 * insert it picks the primary edit, widens the span to cover the caret and tail, and strips
 * snippet placeholders and a redundant leading "this.". It replaces the text, then collapses
 * "this.this." on the caret line. Additional edits follow, with a range marker keeping the caret
 * in place, before a second collapse and the final caret move. stripSnippetPlaceholders is also
 * used by the contributor for items without an edit.
 */
package org.lorvenor.kmp.tools.language.lsp.completion;

import com.intellij.codeInsight.completion.CodeCompletionHandlerBase;
import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementPresentation;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.RangeMarker;
import com.intellij.openapi.util.TextRange;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.lorvenor.kmp.tools.language.util.LspDocumentOffsets;
import org.eclipse.lsp4j.CompletionItem;
import org.eclipse.lsp4j.InsertReplaceEdit;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.TextEdit;
import org.eclipse.lsp4j.jsonrpc.messages.Either;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Lookup element that inserts via {@link CompletionItem#getTextEdit()} so the range matches the server's. */
final class EtsLspCompletionLookupElement extends LookupElement {
    /**
     * The whole server item is kept because insertion reads its text edit, fallback texts and
     * additional edits.
     */
    private final @NotNull CompletionItem item;
    /**
     * Normalised to "" so the lookup string is never null.
     */
    private final @NotNull String label;

    EtsLspCompletionLookupElement(@NotNull CompletionItem item) {
        this.item = item;
        String l = item.getLabel();
        this.label = l != null ? l : "";
        putUserData(CodeCompletionHandlerBase.DIRECT_INSERTION, Boolean.TRUE);
    }

    /**
     * The default set holds only the label; when filterText exists and the label does not start
     * with it, both are offered. Label "get name" with filterText "name" matches typing "na".
     */
    @Override
    public @NotNull Set<String> getAllLookupStrings() {
        String ft = item.getFilterText();
        if (ft == null || ft.isEmpty()) {
            return super.getAllLookupStrings();
        }
        if (label.startsWith(ft)) {
            return super.getAllLookupStrings();
        }
        return new HashSet<>(Arrays.asList(ft, label));
    }

    @Override
    public @NotNull String getLookupString() {
        return label;
    }

    @Override
    public void renderElement(@NotNull LookupElementPresentation presentation) {
        presentation.setItemText(getLookupString());
        if (item.getDetail() != null) {
            presentation.setTypeText(item.getDetail());
        }
    }

    @Override
    public void handleInsert(@NotNull InsertionContext context) {
        // All insertion is done by applyTextEditLikeLsp4ij.
        applyTextEditLikeLsp4ij(item, context);
    }

    /**
     * Applies the item's LSP {@code textDocument/completion} TextEdit inside a {@link WriteAction}.
     */
    static void applyTextEditLikeLsp4ij(@NotNull CompletionItem item, @NotNull InsertionContext context) {
        Either<TextEdit, InsertReplaceEdit> either = item.getTextEdit();
        // Without a text edit this element changes nothing on insert.
        if (either == null) {
            return;
        }
        Document doc = context.getDocument();
        Editor editor = context.getEditor();
        // Document and caret changes need write access.
        WriteAction.run(() -> applyCompletionTextEditInWriteAction(item, context, either, doc, editor));
    }

    private static void applyCompletionTextEditInWriteAction(
            @NotNull CompletionItem item,
            @NotNull InsertionContext context,
            @NotNull Either<TextEdit, InsertReplaceEdit> either,
            @NotNull Document doc,
            @NotNull Editor editor) {
        // Null when the edit or its chosen range is missing, in which case the document is left as
        // is.
        TextEdit textEdit = resolvePrimaryCompletionTextEdit(item, either);
        if (textEdit == null) {
            return;
        }
        // The range is a clone made in resolvePrimaryCompletionTextEdit, so swapping it does not
        // alter the server's item.
        normalizeInvertedTextEditRange(textEdit.getRange());
        TextRange main = LspDocumentOffsets.textRangeFromRange(doc, textEdit.getRange());
        int len = doc.getTextLength();
        // Both ends are clamped to the document, and the end is never before the start.
        int s0 = Math.max(0, Math.min(main.getStartOffset(), len));
        int e0 = Math.max(s0, Math.min(main.getEndOffset(), len));
        // The edit's end may lag behind the caret/tail if more was typed; extend the replaced span to cover them.
        int caretNow = editor.getCaretModel().getOffset();
        int tail = context.getTailOffset();
        int extendEnd = Math.max(e0, Math.max(caretNow, tail));
        // The widened end is clamped again; an edit covering 10..12 with the caret now at 14
        // replaces 10..14.
        extendEnd = Math.max(s0, Math.min(extendEnd, len));
        main = new TextRange(s0, extendEnd);
        String newText = textEdit.getNewText() != null ? textEdit.getNewText() : "";
        newText = stripSnippetPlaceholders(newText);
        // Runs after placeholder stripping so the "this." test sees the text that will actually be
        // inserted.
        newText = stripDuplicateThisPrefix(doc, main.getStartOffset(), main.getEndOffset(), newText);
        doc.replaceString(main.getStartOffset(), main.getEndOffset(), newText);
        // The caret goes to the end of the inserted text.
        int caret = main.getStartOffset() + newText.length();
        caret = collapseThisThisOnLineAndRemapCaret(doc, caret);
        List<TextEdit> additional = item.getAdditionalTextEdits();
        if (additional != null && !additional.isEmpty()) {
            // The marker moves with additional edits made before the caret, so the caret keeps its
            // place in the text; if the marker is invalidated, the earlier offset is kept.
            RangeMarker caretMarker = doc.createRangeMarker(caret, caret);
            EtsLspCompletionContributor.applyAdditionalTextEdits(doc, additional);
            if (caretMarker.isValid()) {
                caret = caretMarker.getStartOffset();
            }
            caretMarker.dispose();
        }
        // Repeated because additional edits may produce "this.this." on the caret's line.
        caret = collapseThisThisOnLineAndRemapCaret(doc, caret);
        // Clamped because the edits may have shortened the document.
        caret = Math.max(0, Math.min(caret, doc.getTextLength()));
        editor.getCaretModel().moveToOffset(caret);
    }

    /**
     * A TextEdit is used directly; an InsertReplaceEdit uses the range picked by
     * pickInsertReplaceRange. Ranges are cloned and the new text goes through
     * resolveCompletionNewText.
     */
    private static @Nullable TextEdit resolvePrimaryCompletionTextEdit(
            @NotNull CompletionItem item, @NotNull Either<TextEdit, InsertReplaceEdit> either) {
        if (either.isLeft()) {
            TextEdit left = either.getLeft();
            if (left == null || left.getRange() == null) {
                return null;
            }
            return new TextEdit(cloneRange(left.getRange()), resolveCompletionNewText(item, left.getNewText()));
        }
        InsertReplaceEdit ir = either.getRight();
        if (ir == null) {
            return null;
        }
        Range r = pickInsertReplaceRange(ir);
        if (r == null) {
            return null;
        }
        return new TextEdit(cloneRange(r), resolveCompletionNewText(item, ir.getNewText()));
    }

    /**
     * Swaps {@code start} and {@code end} when the range is inverted.
     */
    private static void normalizeInvertedTextEditRange(@NotNull Range rng) {
        // Mutates the given range in place.
        Position start = rng.getStart();
        Position endPos = rng.getEnd();
        if (start.getLine() > endPos.getLine()
                || (start.getLine() == endPos.getLine() && start.getCharacter() > endPos.getCharacter())) {
            rng.setEnd(start);
            rng.setStart(endPos);
        }
    }

    /**
     * Ten characters; a caret-mapping step that skips a full "this.this." advances the new
     * position by five only.
     */
    private static final int LEN_THIS_THIS_DOT = "this.this.".length();

    /**
     * When {@code newText} starts with {@code this.} and the span is preceded by the last {@code this.} in the
     * buffer (directly or with only whitespace between), drops the leading {@code this.} from {@code newText},
     * unless the replaced span itself starts with {@code this.}.
     */
    private static @NotNull String stripDuplicateThisPrefix(
            @NotNull Document doc, int rangeStart, int rangeEnd, @NotNull String newText) {
        // 5 is the length of "this.". With buffer "this.  " and the span starting after the
        // spaces, "this.name" becomes "name" because only whitespace lies between.
        if (newText.length() < 5 || !newText.startsWith("this.")) {
            return newText;
        }
        int len = doc.getTextLength();
        int s = Math.max(0, Math.min(rangeStart, len));
        int e = Math.max(s, Math.min(rangeEnd, len));
        String replacedSpan = doc.getText(new TextRange(s, e));
        // A replaced span that already starts with "this." is overwritten whole, so the new text
        // keeps its own prefix.
        if (replacedSpan.startsWith("this.")) {
            return newText;
        }
        String prefix = doc.getText(new TextRange(0, s));
        // Only the last "this." before the span counts; whitespace between may include line
        // breaks.
        int lastThis = prefix.lastIndexOf("this.");
        if (lastThis < 0) {
            return newText;
        }
        int afterThis = lastThis + 5;
        if (s < afterThis) {
            return newText;
        }
        if (s == afterThis) {
            return newText.substring(5);
        }
        int j = s;
        while (j > afterThis && Character.isWhitespace(prefix.charAt(j - 1))) {
            j--;
        }
        if (j == afterThis) {
            return newText.substring(5);
        }
        return newText;
    }

    /**
     * A non-empty replace range wins, so completing inside a word overwrites its rest; otherwise
     * the insert range is used, and failing that the replace range even when empty or null.
     */
    private static @Nullable Range pickInsertReplaceRange(@NotNull InsertReplaceEdit ir) {
        Range replace = ir.getReplace();
        Range insert = ir.getInsert();
        if (replace != null && rangeHasPositiveLength(replace)) {
            return replace;
        }
        if (insert != null) {
            return insert;
        }
        return replace;
    }

    /**
     * A range spanning several lines counts as positive whatever its character offsets; missing
     * ends count as empty.
     */
    private static boolean rangeHasPositiveLength(@NotNull Range r) {
        if (r.getStart() == null || r.getEnd() == null) {
            return false;
        }
        Position s = r.getStart();
        Position e = r.getEnd();
        if (s.getLine() != e.getLine()) {
            return true;
        }
        return s.getCharacter() < e.getCharacter();
    }

    /**
     * Deep copy so that later normalisation never touches the server's Position objects.
     */
    private static @NotNull Range cloneRange(@NotNull Range r) {
        Position s = r.getStart();
        Position e = r.getEnd();
        return new Range(
                new Position(s.getLine(), s.getCharacter()),
                new Position(e.getLine(), e.getCharacter()));
    }

    /**
     * Collapses duplicate {@code this.this.} on the caret's line and remaps the caret to the collapsed text.
     */
    private static int collapseThisThisOnLineAndRemapCaret(@NotNull Document doc, int caretOffset) {
        int len = doc.getTextLength();
        // The caret is clamped first; in an empty document it comes back as 0.
        int safe = Math.max(0, Math.min(caretOffset, len));
        if (len == 0) {
            return safe;
        }
        int line = doc.getLineNumber(safe);
        int lineStart = doc.getLineStartOffset(line);
        int lineEnd = doc.getLineEndOffset(line);
        String oldLine = doc.getText(new TextRange(lineStart, lineEnd));
        if (!oldLine.contains("this.this.")) {
            return safe;
        }
        String newLine = oldLine;
        // A single replace pass is not enough: "this.this.this." becomes "this.this." and then
        // "this.".
        while (newLine.contains("this.this.")) {
            newLine = newLine.replace("this.this.", "this.");
        }
        if (newLine.equals(oldLine)) {
            return safe;
        }
        // The caret is mapped against the old line before the line is replaced.
        int relCaret = safe - lineStart;
        int newRel = mapCaretAfterThisThisCollapse(oldLine, relCaret);
        doc.replaceString(lineStart, lineEnd, newLine);
        return lineStart + Math.max(0, Math.min(newRel, newLine.length()));
    }

    /**
     * Each full "this.this." lying before the caret adds five to the new position, and any other
     * character adds one. For "this.this.x" with the caret at 11, the walk gives 6, right after
     * "x" in "this.x".
     */
    private static int mapCaretAfterThisThisCollapse(@NotNull String oldLine, int caretInLine) {
        int oldPos = 0;
        int newPos = 0;
        int n = oldLine.length();
        while (oldPos < caretInLine && oldPos < n) {
            if (oldPos + LEN_THIS_THIS_DOT <= n
                    && oldLine.startsWith("this.this.", oldPos)) {
                int nextOld = oldPos + LEN_THIS_THIS_DOT;
                // A "this.this." that the caret cuts through is counted one character at a time.
                if (nextOld <= caretInLine) {
                    oldPos = nextOld;
                    newPos += "this.".length();
                    continue;
                }
                oldPos++;
                newPos++;
            } else {
                oldPos++;
                newPos++;
            }
        }
        return newPos;
    }

    /**
     * Text is taken from the edit's newText, then the item's textEditText, then insertText, else
     * "", and is always stripped of placeholders.
     */
    private static @NotNull String resolveCompletionNewText(@NotNull CompletionItem item, @Nullable String editNewText) {
        String raw;
        if (editNewText != null) {
            raw = editNewText;
        } else {
            String te = item.getTextEditText();
            if (te != null) {
                raw = te;
            } else {
                String ins = item.getInsertText();
                raw = ins != null ? ins : "";
            }
        }
        return stripSnippetPlaceholders(raw);
    }

    /**
     * Best-effort removal of LSP snippet tabstops/placeholders ({@code ${0}}, {@code ${1:text}}, …).
     */
    static @NotNull String stripSnippetPlaceholders(@NotNull String newText) {
        // Order matters: placeholders with default text and choice lists go first, then bare
        // tabstops, then any other "${...}". Default text is removed, not kept, so
        // "log(${1:msg})$0" becomes "log()".
        if (newText.isEmpty()) {
            return newText;
        }
        String s = newText;
        s = s.replaceAll("\\$\\{[0-9]+:[^}]*}", "");
        s = s.replaceAll("\\$\\{[0-9]+\\|[^}]*\\}", "");
        s = s.replaceAll("\\$\\{[0-9]+}", "");
        s = s.replaceAll("\\$[0-9]+", "");
        s = s.replaceAll("\\$\\{[^}]*}", "");
        return s;
    }
}
