// Stands in for the IntelliJ Platform's tree elements (leaf and composite nodes of a parsed file).
package com.intellij.psi.impl.source.tree;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ParserDefinition;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import java.util.ArrayList;
import java.util.List;

/**
 * One class serves for both leaves and composites here, with a non-null leaf text marking a leaf;
 * the platform splits them into LeafElement and CompositeElement under an abstract TreeElement.
 */
public class TreeElement implements ASTNode {
    private final IElementType type;
    private final int start;
    private final String leafText;
    private final List<TreeElement> children = new ArrayList<>();
    private final List<Object[]> nested = new ArrayList<>();
    private TreeElement parent;
    private ParserDefinition definition;
    private PsiElement psi;

    public TreeElement(IElementType type, int start, String leafText) { this.type = type; this.start = start; this.leafText = leafText; }

    public void setDefinition(ParserDefinition definition) { this.definition = definition; }

    public void setPsi(PsiElement psi) { this.psi = psi; }

    public void addNested(TreeElement node, int[] tokenSpan) { nested.add(new Object[]{node, tokenSpan}); }

    /** Takes the tokens [from, to) as children, grouping those that nested markers cover. */
    public void fill(List<TreeElement> tokens, int from, int to) {
        int i = from;
        while (i < to) {
            Object[] inner = null;
            for (Object[] n : nested) if (((int[]) n[1])[0] == i && ((int[]) n[1])[1] > i) { inner = n; break; }
            TreeElement child;
            if (inner != null) {
                child = (TreeElement) inner[0];
                child.fill(tokens, i, ((int[]) inner[1])[1]);
                i = ((int[]) inner[1])[1];
            } else {
                child = tokens.get(i++);
            }
            child.parent = this;
            children.add(child);
        }
    }

    @Override public IElementType getElementType() { return type; }

    @Override public String getText() {
        if (leafText != null) return leafText;
        StringBuilder b = new StringBuilder();
        for (TreeElement c : children) b.append(c.getText());
        return b.toString();
    }

    /**
     * The start is fixed when the node is built, whereas the platform works it out from the node's
     * place in the tree.
     */
    @Override public TextRange getTextRange() { return new TextRange(start, start + getText().length()); }

    @Override public int getStartOffset() { return start; }

    @Override public ASTNode getTreeParent() { return parent; }

    @Override public ASTNode[] getChildren(TokenSet filter) {
        return children.stream().filter(c -> filter == null || filter.contains(c.type)).toArray(ASTNode[]::new);
    }

    @Override public synchronized PsiElement getPsi() {
        if (psi == null) {
            ParserDefinition d = definition;
            for (TreeElement p = parent; d == null && p != null; p = p.parent) d = p.definition;
            psi = leafText != null || d == null ? new LeafPsiElement(this) : d.createElement(this);
        }
        return psi;
    }

    @Override public String toString() { return type + "(" + start + ")"; }
}
