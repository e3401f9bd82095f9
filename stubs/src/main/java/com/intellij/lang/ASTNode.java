// Stands in for the IntelliJ Platform's ASTNode.
package com.intellij.lang;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;

/**
 * Unlike platform nodes, defaults give no element type, parent or children.
 */
public interface ASTNode {
    String getText();

    TextRange getTextRange();

    PsiElement getPsi();

    default IElementType getElementType() { return null; }

    default int getStartOffset() { return getTextRange().getStartOffset(); }

    default int getTextLength() { return getTextRange().getLength(); }

    default ASTNode getTreeParent() { return null; }

    default ASTNode[] getChildren(TokenSet filter) { return new ASTNode[0]; }

    default ASTNode getFirstChildNode() { ASTNode[] c = getChildren(null); return c.length == 0 ? null : c[0]; }
}
