/*
 * Declares, as static singletons, every token type shared by the Ets lexer and highlighter, plus
 * the root node type for Ets files. Each constant is created once when the class loads. Other code
 * compares them by identity, so a type must come from here to be recognized. The debug names
 * repeat the external names of the highlighter's color keys, but these are separate objects,
 * linked only through the highlighter's explicit checks.
 */
package org.lorvenor.kmp.tools.language.lsp.filetype.parser;

import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.IFileElementType;

import org.lorvenor.kmp.tools.language.lsp.filetype.EtsLanguage;

public final class EtsTokenTypes {
    /**
     * The constructor is private and empty, so the class only holds constants and cannot be
     * instantiated.
     */
    private EtsTokenTypes() {
    }

    /**
     * The comment types are also listed in the parser definition's comment set, which makes the
     * parser skip them.
     */
    public static final IElementType LINE_COMMENT = new IElementType("ETS_LINE_COMMENT", EtsLanguage.INSTANCE);
    public static final IElementType BLOCK_COMMENT = new IElementType("ETS_BLOCK_COMMENT", EtsLanguage.INSTANCE);
    public static final IElementType STRING = new IElementType("ETS_STRING", EtsLanguage.INSTANCE);
    public static final IElementType NUMBER = new IElementType("ETS_NUMBER", EtsLanguage.INSTANCE);
    public static final IElementType HEX_NUMBER = new IElementType("ETS_HEX_NUMBER", EtsLanguage.INSTANCE);

    public static final IElementType KEYWORD = new IElementType("ETS_KEYWORD", EtsLanguage.INSTANCE);
    public static final IElementType PRIMITIVE_TYPE_KEYWORD = new IElementType("ETS_PRIMITIVE_TYPE_KEYWORD", EtsLanguage.INSTANCE);

    /**
     * The name kinds from TYPE_CLASS to METHOD_DECLARATION are separate types rather than flags on
     * IDENTIFIER, so each can get its own color key.
     */
    public static final IElementType IDENTIFIER = new IElementType("ETS_IDENTIFIER", EtsLanguage.INSTANCE);
    public static final IElementType TYPE_CLASS = new IElementType("ETS_TYPE_CLASS", EtsLanguage.INSTANCE);
    public static final IElementType EXTENDS_TYPE_NAME = new IElementType("ETS_EXTENDS_TYPE_NAME", EtsLanguage.INSTANCE);
    public static final IElementType IMPLEMENTS_TYPE_NAME = new IElementType("ETS_IMPLEMENTS_TYPE_NAME", EtsLanguage.INSTANCE);
    public static final IElementType CLASS_DECLARATION_NAME = new IElementType("ETS_CLASS_DECLARATION_NAME", EtsLanguage.INSTANCE);
    public static final IElementType STRUCT_DECLARATION_NAME = new IElementType("ETS_STRUCT_DECLARATION_NAME", EtsLanguage.INSTANCE);
    public static final IElementType DECORATOR = new IElementType("ETS_DECORATOR", EtsLanguage.INSTANCE);
    public static final IElementType CONSTANT = new IElementType("ETS_CONSTANT", EtsLanguage.INSTANCE);
    public static final IElementType IMPORT_SPECIFIER = new IElementType("ETS_IMPORT_SPECIFIER", EtsLanguage.INSTANCE);
    public static final IElementType FUNCTION_CALL = new IElementType("ETS_FUNCTION_CALL", EtsLanguage.INSTANCE);
    public static final IElementType METHOD_DECLARATION = new IElementType("ETS_METHOD_DECLARATION", EtsLanguage.INSTANCE);

    public static final IElementType DOT = new IElementType("ETS_DOT", EtsLanguage.INSTANCE);
    public static final IElementType COMMA = new IElementType("ETS_COMMA", EtsLanguage.INSTANCE);
    public static final IElementType SEMICOLON = new IElementType("ETS_SEMICOLON", EtsLanguage.INSTANCE);
    /**
     * COLON has no color key of its own; the highlighter paints it with the DOT key.
     */
    public static final IElementType COLON = new IElementType("ETS_COLON", EtsLanguage.INSTANCE);
    public static final IElementType LPAREN = new IElementType("ETS_LPAREN", EtsLanguage.INSTANCE);
    public static final IElementType RPAREN = new IElementType("ETS_RPAREN", EtsLanguage.INSTANCE);
    public static final IElementType LBRACE = new IElementType("ETS_LBRACE", EtsLanguage.INSTANCE);
    public static final IElementType RBRACE = new IElementType("ETS_RBRACE", EtsLanguage.INSTANCE);
    public static final IElementType LBRACKET = new IElementType("ETS_LBRACKET", EtsLanguage.INSTANCE);
    public static final IElementType RBRACKET = new IElementType("ETS_RBRACKET", EtsLanguage.INSTANCE);
    public static final IElementType OPERATOR = new IElementType("ETS_OPERATOR", EtsLanguage.INSTANCE);

    public static final IElementType FRAGMENT = new IElementType("ETS_FRAGMENT", EtsLanguage.INSTANCE);

    /**
     * Root element type of every Ets file tree, returned by the parser definition as the file node
     * type.
     */
    public static final IFileElementType FILE = new IFileElementType(EtsLanguage.INSTANCE);
}
