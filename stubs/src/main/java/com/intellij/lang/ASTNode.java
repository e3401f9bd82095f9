// Stands in for the IntelliJ Platform's ASTNode.
package com.intellij.lang;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;

public interface ASTNode {
    String getText();

    TextRange getTextRange();

    PsiElement getPsi();
}
