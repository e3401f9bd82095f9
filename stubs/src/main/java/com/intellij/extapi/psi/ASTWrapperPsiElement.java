// Stands in for the IntelliJ Platform's ASTWrapperPsiElement: the PSI of a composite node.
package com.intellij.extapi.psi;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import java.util.Arrays;

public class ASTWrapperPsiElement implements PsiElement {
    private final ASTNode node;

    public ASTWrapperPsiElement(ASTNode node) { this.node = node; }

    @Override public ASTNode getNode() { return node; }

    @Override public String getText() { return node.getText(); }

    @Override public TextRange getTextRange() { return node.getTextRange(); }

    @Override public PsiElement getParent() { return node.getTreeParent() == null ? null : node.getTreeParent().getPsi(); }

    /**
     * Every child node's PSI, leaves included; the platform's getChildren gives only the composite
     * children.
     */
    @Override public PsiElement[] getChildren() { return Arrays.stream(node.getChildren(null)).map(ASTNode::getPsi).toArray(PsiElement[]::new); }

    @Override public String toString() { return getClass().getSimpleName() + "(" + node.getElementType() + ")"; }
}
