// Stands in for the IntelliJ Platform's PsiNamedElement.
package com.intellij.psi;

public interface PsiNamedElement extends PsiElement {
    String getName();
}
