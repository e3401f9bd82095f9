// Stands in for the IntelliJ Platform's FakePsiElement: a PSI element that is not part of a tree.
package com.intellij.psi.impl;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNamedElement;

public abstract class FakePsiElement implements PsiNamedElement {
    @Override public String getText() { return null; }

    @Override public TextRange getTextRange() { return null; }

    @Override public String getName() { return null; }

    public void navigate(boolean requestFocus) { }

    public boolean canNavigate() { return true; }
}
