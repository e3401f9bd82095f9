// Stands in for the IntelliJ Platform's FoldingDescriptor: a fold region of a node.
package com.intellij.lang.folding;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.editor.FoldingGroup;
import com.intellij.openapi.util.TextRange;
import java.util.Set;

public class FoldingDescriptor {
    public static final FoldingDescriptor[] EMPTY_ARRAY = new FoldingDescriptor[0];
    private final ASTNode element;
    private final TextRange range;
    private final FoldingGroup group;

    /**
     * The dependencies are dropped and the range is unchecked here; the platform keeps
     * dependencies and rejects an empty range.
     */
    public FoldingDescriptor(ASTNode node, TextRange range, FoldingGroup group, Set<Object> dependencies) {
        this.element = node;
        this.range = range;
        this.group = group;
    }

    public FoldingDescriptor(ASTNode node, TextRange range) { this(node, range, null, Set.of()); }

    public ASTNode getElement() { return element; }

    public TextRange getRange() { return range; }

    public FoldingGroup getGroup() { return group; }

    public String getPlaceholderText() { return null; }
}
