// Stands in for the IntelliJ Platform's FormattingContext.
package com.intellij.formatting;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

public final class FormattingContext {
    private final PsiElement element;
    private final TextRange range;

    private FormattingContext(PsiElement element, TextRange range) { this.element = element; this.range = range; }

    /**
     * Takes no code style settings or formatting mode, which the platform's create also asks for.
     */
    public static FormattingContext create(PsiElement element, TextRange range) { return new FormattingContext(element, range); }

    public PsiElement getPsiElement() { return element; }

    public PsiFile getContainingFile() { return element.getContainingFile(); }

    public Project getProject() { return element.getProject(); }

    public TextRange getFormattingRange() { return range; }
}
