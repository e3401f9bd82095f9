/*
 * Turns stored language-server diagnostics whose message carries a "Did you mean" suggestion into
 * an error with a rename quick fix on an ETS file. The visitor acts only at file level: it reads
 * the file's latest diagnostics from EtsLspDiagnosticService, and for each one it applies the
 * relative-import filter, parses the message with ArkTsDidYouMeanParser, and narrows the LSP range
 * to the exact wrong name. Diagnostics without a range, message, parsable suggestion or matching
 * text in the document produce no problem.
 */
package org.lorvenor.kmp.tools.language.lsp.diagnostics;

import com.intellij.codeInspection.LocalInspectionTool;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;

import java.util.List;

import org.lorvenor.kmp.tools.language.lsp.filetype.parser.EtsPsiFile;
import org.lorvenor.kmp.tools.language.util.LspDocumentOffsets;
import org.eclipse.lsp4j.Diagnostic;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Adds typo repair from LSP diagnostics that include {@code Did you mean …?} (ASCII or typographic quotes).
 * <p>
 * Reads diagnostics from {@link EtsLspDiagnosticService}.
 */
public final class EtsLspDidYouMeanInspection extends LocalInspectionTool implements DumbAware {

    @Override
    @NotNull
    public String getShortName() {
        return "EtsLspDidYouMean";
    }

    @Override
    public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
        // Only visitFile is overridden, so all the work runs once when the file element itself is
        // visited; visits to child elements do nothing.
        return new PsiElementVisitor() {
            @Override
            public void visitFile(@NotNull PsiFile file) {
                EtsLspDidYouMeanInspection.visitEtsPsiFileForDidYouMean(holder, file);
            }
        };
    }

    private static void visitEtsPsiFileForDidYouMean(@NotNull ProblemsHolder holder, @NotNull PsiFile file) {
        if (!(file instanceof EtsPsiFile)) {
            return;
        }
        if (file.getVirtualFile() == null) {
            return;
        }
        EtsLspDiagnosticService svc = EtsLspDiagnosticService.getInstance(file.getProject());
        // Lookup tries several URI key variants for the same file and returns the first non-empty
        // list, or an empty list.
        List<Diagnostic> diagnostics = svc.getDiagnosticsForVirtualFile(file.getVirtualFile());
        Document document = PsiDocumentManager.getInstance(file.getProject()).getDocument(file);
        if (document == null) {
            return;
        }

        // Null entries in the stored list are skipped rather than failing the whole file.
        for (Diagnostic diagnostic : diagnostics) {
            if (diagnostic == null) {
                continue;
            }
            registerDidYouMeanForDiagnostic(holder, file, document, diagnostic);
        }
    }

    private static void registerDidYouMeanForDiagnostic(
            @NotNull ProblemsHolder holder,
            @NotNull PsiFile file,
            @NotNull Document document,
            @NotNull Diagnostic diagnostic
    ) {
        if (diagnostic.getRange() == null) {
            return;
        }
        // Suppression is checked before parsing, so a filtered diagnostic gets neither a highlight
        // nor a fix.
        if (EtsLspRelativeImportFalsePositiveFilter.shouldSuppressDiagnostic(file.getVirtualFile(), document, diagnostic)) {
            return;
        }
        String msg = diagnostic.getMessage();
        if (msg == null) {
            return;
        }
        ArkTsDidYouMeanParser.Suggestion suggestion = ArkTsDidYouMeanParser.parse(msg);
        if (suggestion == null) {
            return;
        }

        // The LSP line and character range is converted to document offsets and clamped, so a
        // stale range cannot point past the current text.
        TextRange range = LspDocumentOffsets.clampedTextRangeFromLspRange(document, diagnostic.getRange());
        String span = document.getText(range);
        // A null result means the wrong name is not in the highlighted text, for example after an
        // edit, and the diagnostic is dropped.
        TextRange fixRange = alignWrongNameInSpan(range, span, suggestion.wrongName);
        if (fixRange == null) {
            return;
        }
        range = fixRange;

        int start = range.getStartOffset();
        PsiElement anchor = file.findElementAt(start);
        // When no leaf element sits at the start offset, the file itself anchors the problem.
        if (anchor == null) {
            anchor = file;
        }

        // The fix receives the narrowed range, so applying it replaces only the misspelled
        // identifier.
        holder.registerProblem(
                anchor,
                msg,
                ProblemHighlightType.GENERIC_ERROR,
                new LocalQuickFix[]{new EtsDidYouMeanQuickFix(suggestion.wrongName, suggestion.suggestedName, range)}
        );
    }

    /**
     * Prefers the replaceable range to be exactly the offending identifier inside LSP's {@code range},
     * avoiding ranges that start on leading text before the token.
     */
    @Nullable
    private static TextRange alignWrongNameInSpan(@NotNull TextRange range, @NotNull String span, @NotNull String wrongName) {
        if (span.equals(wrongName)) {
            return range;
        }
        // The last occurrence is taken. For a span "foo.hypiu" at offset 10 with wrong name
        // "hypiu", idx is 4 and the result is 14 to 19.
        int idx = span.lastIndexOf(wrongName);
        if (idx < 0) {
            idx = span.indexOf(wrongName);
        }
        if (idx < 0 || idx + wrongName.length() > span.length()) {
            return null;
        }
        // The match is case-sensitive, which the parser's case-insensitive patterns do not
        // guarantee on their own.
        if (!span.regionMatches(idx, wrongName, 0, wrongName.length())) {
            return null;
        }
        return new TextRange(range.getStartOffset() + idx, range.getStartOffset() + idx + wrongName.length());
    }

    @Override
    public @Nullable String getStaticDescription() {
        return "Offers a quick fix when ArkTS reports a typo with 'Did you mean …?'.";
    }
}
