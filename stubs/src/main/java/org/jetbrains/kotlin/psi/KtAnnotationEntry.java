// Stands in for the Kotlin plug-in's KtAnnotationEntry (also used for a declaration's name identifier).
package org.jetbrains.kotlin.psi;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;

public class KtAnnotationEntry implements PsiElement {
    private final TextRange range;
    PsiElement owner;

    KtAnnotationEntry(TextRange range, PsiElement owner) { this.range = range; this.owner = owner; }

    @Override public String getText() { return range.substring(getContainingFile().getText()); }

    @Override public TextRange getTextRange() { return range; }

    @Override public PsiElement getParent() { return owner; }

    @Override public String toString() { return "KtAnnotationEntry" + range; }
}
