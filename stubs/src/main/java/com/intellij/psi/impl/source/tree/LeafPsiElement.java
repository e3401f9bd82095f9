// Stands in for the IntelliJ Platform's LeafPsiElement: the PSI of a token.
package com.intellij.psi.impl.source.tree;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;

public class LeafPsiElement implements PsiElement {
    private final ASTNode node;

    public LeafPsiElement(ASTNode node) { this.node = node; }

    public IElementType getElementType() { return node.getElementType(); }

    /**
     * The platform's LeafPsiElement is its own AST node; this stub wraps a separate one.
     */
    @Override public ASTNode getNode() { return node; }

    @Override public String getText() { return node.getText(); }

    @Override public TextRange getTextRange() { return node.getTextRange(); }

    @Override public PsiElement getParent() { return node.getTreeParent() == null ? null : node.getTreeParent().getPsi(); }

    @Override public String toString() { return "PsiElement(" + getElementType() + ")"; }
}
