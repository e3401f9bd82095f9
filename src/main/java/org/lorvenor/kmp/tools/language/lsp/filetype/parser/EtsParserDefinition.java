/*
 * Connects the Ets language to the IDE's parsing. It supplies the lexer, a shared parser, the root
 * file node type, and the tokens that count as whitespace or comments, then builds the PSI file
 * and wraps every other AST node in a generic element.
 */
package org.lorvenor.kmp.tools.language.lsp.filetype.parser;

import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.lang.ASTNode;
import com.intellij.lang.ParserDefinition;
import com.intellij.lang.PsiParser;
import com.intellij.lexer.Lexer;
import com.intellij.openapi.project.Project;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.TokenType;
import com.intellij.psi.tree.IFileElementType;
import com.intellij.psi.tree.TokenSet;

import org.jetbrains.annotations.NotNull;

public class EtsParserDefinition implements ParserDefinition {

    @NotNull
    @Override
    public Lexer createLexer(Project project) {
        return new EtsLexer();
    }

    @NotNull
    @Override
    public PsiParser createParser(Project project) {
        return EtsParser.INSTANCE;
    }

    @NotNull
    @Override
    public IFileElementType getFileNodeType() {
        return EtsTokenTypes.FILE;
    }

    @NotNull
    @Override
    public TokenSet getWhitespaceTokens() {
        return TokenSet.create(TokenType.WHITE_SPACE);
    }

    @NotNull
    @Override
    public TokenSet getCommentTokens() {
        // Both comment token types are listed so the parser skips them and the IDE treats them as
        // comments. A comment token type missing here would reach the parser as an ordinary token.
        return TokenSet.create(EtsTokenTypes.LINE_COMMENT, EtsTokenTypes.BLOCK_COMMENT);
    }

    @NotNull
    @Override
    public TokenSet getStringLiteralElements() {
        return TokenSet.EMPTY;
    }

    @NotNull
    @Override
    public SpaceRequirements spaceExistenceTypeBetweenTokens(ASTNode left, ASTNode right) {
        return SpaceRequirements.MAY;
    }

    @NotNull
    @Override
    public PsiFile createFile(@NotNull FileViewProvider viewProvider) {
        return new EtsPsiFile(viewProvider);
    }

    @NotNull
    @Override
    public PsiElement createElement(@NotNull ASTNode node) {
        // No node gets a language-specific PSI class; each one becomes a plain wrapper around its
        // AST node.
        return new ASTWrapperPsiElement(node);
    }
}
