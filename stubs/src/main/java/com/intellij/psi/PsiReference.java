// Stands in for the IntelliJ Platform's PsiReference.
package com.intellij.psi;

public interface PsiReference {
    PsiElement getElement();

    PsiElement resolve();
}
