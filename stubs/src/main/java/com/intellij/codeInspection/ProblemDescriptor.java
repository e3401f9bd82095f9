// Stands in for the IntelliJ Platform's ProblemDescriptor: a problem on an element with its fixes.
package com.intellij.codeInspection;

import com.intellij.psi.PsiElement;

/**
 * A class here; the platform's ProblemDescriptor is an interface.
 */
public class ProblemDescriptor {
    private final PsiElement element;
    private final String description;
    private final ProblemHighlightType highlightType;
    private final LocalQuickFix[] fixes;

    public ProblemDescriptor(PsiElement element, String description, ProblemHighlightType highlightType, LocalQuickFix[] fixes) {
        this.element = element;
        this.description = description;
        this.highlightType = highlightType;
        this.fixes = fixes == null ? new LocalQuickFix[0] : fixes;
    }

    public PsiElement getPsiElement() { return element; }

    public PsiElement getStartElement() { return element; }

    public String getDescriptionTemplate() { return description; }

    public ProblemHighlightType getHighlightType() { return highlightType; }

    public LocalQuickFix[] getFixes() { return fixes; }

    public int getLineNumber() { return element.getContainingFile() == null ? 0 : element.getContainingFile().getText().substring(0, element.getTextOffset()).split("\n", -1).length - 1; }
}
