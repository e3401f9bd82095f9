// Stands in for the IntelliJ Platform's PsiBuilder: the lexer's tokens (white space and comments skipped
// for the parser) and markers that become the nodes of the tree.
package com.intellij.lang;

import com.intellij.lexer.Lexer;
import com.intellij.psi.impl.source.tree.TreeElement;
import com.intellij.psi.tree.IElementType;
import java.util.ArrayList;
import java.util.List;

/**
 * A class here, whereas the platform's PsiBuilder is an interface.
 */
public class PsiBuilder {
    private final ParserDefinition definition;
    private final CharSequence text;
    private final List<TreeElement> tokens = new ArrayList<>();
    private final List<int[]> done = new ArrayList<>();
    private final List<IElementType> doneTypes = new ArrayList<>();
    private int current;

    public PsiBuilder(ParserDefinition definition, Lexer lexer, CharSequence text) {
        this.definition = definition;
        this.text = text;
        lexer.start(text, 0, text.length(), 0);
        while (lexer.getTokenType() != null) {
            tokens.add(new TreeElement(lexer.getTokenType(), lexer.getTokenStart(), text.subSequence(lexer.getTokenStart(), lexer.getTokenEnd()).toString()));
            lexer.advance();
        }
        skip();
    }

    private boolean skipped(int i) {
        IElementType t = tokens.get(i).getElementType();
        return definition.getWhitespaceTokens().contains(t) || definition.getCommentTokens().contains(t);
    }

    private void skip() { while (current < tokens.size() && skipped(current)) current++; }

    public boolean eof() { return current >= tokens.size(); }

    public IElementType getTokenType() { return eof() ? null : tokens.get(current).getElementType(); }

    public String getTokenText() { return eof() ? null : tokens.get(current).getText(); }

    public int getCurrentOffset() { return eof() ? text.length() : tokens.get(current).getStartOffset(); }

    public void advanceLexer() { if (!eof()) { current++; skip(); } }

    /**
     * Messages are dropped, while the platform adds an error element there.
     */
    public void error(String message) { }

    public Marker mark() {
        int start = current;
        return new Marker() {
            @Override public void done(IElementType type) { done.add(new int[]{start, current}); doneTypes.add(type); }

            @Override public void drop() { }

            // Only the position rewinds; markers done since then stay, whereas the platform drops
            // them.
            @Override public void rollbackTo() { current = start; }

            // Does nothing, whereas the platform completes the marker as an error element.
            @Override public void error(String message) { }
        };
    }

    /** The tree: every done marker becomes a node over its tokens; the outermost one is the root. */
    public ASTNode getTreeBuilt() {
        TreeElement root = null;
        List<TreeElement> stack = new ArrayList<>();
        List<int[]> open = new ArrayList<>();
        for (int i = done.size() - 1; i >= 0; i--) {
            int[] span = done.get(i);
            int start = i == done.size() - 1 ? 0 : span[0] < tokens.size() ? tokens.get(span[0]).getStartOffset() : text.length();
            TreeElement node = new TreeElement(doneTypes.get(i), start, null);
            node.setDefinition(definition);
            while (!open.isEmpty() && !(open.get(open.size() - 1)[0] <= span[0] && span[1] <= open.get(open.size() - 1)[1])) { open.remove(open.size() - 1); stack.remove(stack.size() - 1); }
            if (stack.isEmpty()) root = node; else stack.get(stack.size() - 1).addNested(node, span);
            stack.add(node);
            open.add(span);
        }
        if (root == null) return null;
        root.fill(tokens, 0, tokens.size());
        return root;
    }

    public interface Marker {
        void done(IElementType type);

        void drop();

        void rollbackTo();

        void error(String message);
    }
}
