package org.lorvenor.kmp.tools.language.lsp.filetype.parser;

import com.intellij.lang.ASTNode;
import com.intellij.lang.PsiBuilder;
import com.intellij.lang.PsiParser;
import com.intellij.psi.tree.IElementType;

/**
 * Builds the flat tree: one root node over every token. Structure comes from the language server,
 * not from this parser.
 */
public final class EtsParser implements PsiParser {
    public static final EtsParser INSTANCE = new EtsParser();

    private EtsParser() {
    }

    @Override
    public ASTNode parse(IElementType root, PsiBuilder builder) {
        PsiBuilder.Marker marker = builder.mark();
        while (!builder.eof()) {
            builder.advanceLexer();
        }
        marker.done(root);
        return builder.getTreeBuilt();
    }
}
