/*
 * Offers the server's "Did you mean" suggestion as an editor correction; the constructor stores
 * the wrong name, the suggestion and its offsets, and applyFix swaps the text in place only after
 * re-checking the document.
 */
package org.lorvenor.kmp.tools.language.lsp.diagnostics;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;

/**
 * Replaces the misspelled name the server reported with its "Did you mean" suggestion, unless the
 * document no longer holds the misspelled name at that range.
 */
public final class EtsDidYouMeanQuickFix implements LocalQuickFix {
    private final String wrongName;
    private final String suggestedName;
    /**
     * Offsets into the document as it was when the server reported the name; edits made since can
     * shift or shorten that text, so applyFix checks them again.
     */
    private final TextRange range;

    public EtsDidYouMeanQuickFix(@NotNull String wrongName, @NotNull String suggestedName, @NotNull TextRange range) {
        this.wrongName = wrongName;
        this.suggestedName = suggestedName;
        this.range = range;
    }

    @Override
    public @NotNull String getName() {
        return "Change to '" + suggestedName + "'";
    }

    @Override
    public @NotNull String getFamilyName() {
        return "Change to the suggested name";
    }

    @Override
    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
        PsiFile file = descriptor.getPsiElement().getContainingFile();
        Document document = file == null ? null : PsiDocumentManager.getInstance(project).getDocument(file);
        // The end bound is tested first so getText never reads past the document; if a range
        // 10..14 that held "Colr" now holds "Colo", the method returns without overwriting the
        // user's edit.
        if (document == null || range.getEndOffset() > document.getTextLength()
                || !wrongName.equals(document.getText(range))) {
            return;
        }
        document.replaceString(range.getStartOffset(), range.getEndOffset(), suggestedName);
    }
}
