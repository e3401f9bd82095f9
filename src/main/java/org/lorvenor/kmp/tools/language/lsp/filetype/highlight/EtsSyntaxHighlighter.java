/*
 * Maps each token type the Ets lexer emits to an editor color key, so the IDE can color Ets source
 * without a full parse. The IDE runs the lexer from getHighlightingLexer over the text, then calls
 * getTokenHighlights with each token's type. That method tries four grouped lookups in turn, each
 * returning null when the type is not in its group, then checks the fragment token, and otherwise
 * returns no color at all. Every key is a static constant with a fallback from the IDE's default
 * palette, so a color scheme can override any key by its external name, while schemes that don't
 * still show usable colors.
 */
package org.lorvenor.kmp.tools.language.lsp.filetype.highlight;

import com.intellij.lexer.Lexer;
import com.intellij.openapi.editor.DefaultLanguageHighlighterColors;
import com.intellij.openapi.editor.HighlighterColors;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.fileTypes.SyntaxHighlighterBase;
import com.intellij.psi.tree.IElementType;

import org.lorvenor.kmp.tools.language.lsp.filetype.parser.EtsLexer;
import org.lorvenor.kmp.tools.language.lsp.filetype.parser.EtsTokenTypes;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds no instance state, so any number of instances behave the same. Several keys share a
 * fallback: HEX_NUMBER with NUMBER, the type-name keys with CLASS_REFERENCE, CONSTANT and
 * IMPORT_SPECIFIER with IDENTIFIER, and DECORATOR with KEYWORD. They look alike by default, but a
 * scheme can recolor each one separately. PRIMITIVE_TYPE_KEYWORD falls back to CLASS_REFERENCE
 * rather than KEYWORD, so primitive type names look like class references by default.
 */
public final class EtsSyntaxHighlighter extends SyntaxHighlighterBase {
    
    // 关键字 Keyword
    public static final TextAttributesKey KEYWORD =
            TextAttributesKey.createTextAttributesKey("ETS_KEYWORD", DefaultLanguageHighlighterColors.KEYWORD);
    
    // 基础类型 primary type Keyword
    public static final TextAttributesKey PRIMITIVE_TYPE_KEYWORD =
            TextAttributesKey.createTextAttributesKey("ETS_PRIMITIVE_TYPE_KEYWORD", DefaultLanguageHighlighterColors.CLASS_REFERENCE);

    // 字符串 String
    public static final TextAttributesKey STRING =
            TextAttributesKey.createTextAttributesKey("ETS_STRING", DefaultLanguageHighlighterColors.STRING);
    
    // 数字 Number
    public static final TextAttributesKey NUMBER =
            TextAttributesKey.createTextAttributesKey("ETS_NUMBER", DefaultLanguageHighlighterColors.NUMBER);
    
    // 十六进制数字 Hex Number
    public static final TextAttributesKey HEX_NUMBER =
            TextAttributesKey.createTextAttributesKey("ETS_HEX_NUMBER", DefaultLanguageHighlighterColors.NUMBER);

    // 行注释 Line Comment
    public static final TextAttributesKey LINE_COMMENT =
            TextAttributesKey.createTextAttributesKey("ETS_LINE_COMMENT", DefaultLanguageHighlighterColors.LINE_COMMENT);
    
    // 块注释 Block Comment
    public static final TextAttributesKey BLOCK_COMMENT =
            TextAttributesKey.createTextAttributesKey("ETS_BLOCK_COMMENT", DefaultLanguageHighlighterColors.BLOCK_COMMENT);

    // 变量/属性 Indentifer
    public static final TextAttributesKey IDENTIFIER =
            TextAttributesKey.createTextAttributesKey("ETS_IDENTIFIER", DefaultLanguageHighlighterColors.IDENTIFIER);
    
    // 类型类/实现类 Type Class
    public static final TextAttributesKey TYPE_CLASS =
            TextAttributesKey.createTextAttributesKey("ETS_TYPE_CLASS", DefaultLanguageHighlighterColors.CLASS_REFERENCE);
    
    // 继承父类类型名称 Extends Indentifer
    public static final TextAttributesKey EXTENDS_TYPE_NAME =
            TextAttributesKey.createTextAttributesKey("ETS_EXTENDS_TYPE_NAME", DefaultLanguageHighlighterColors.CLASS_REFERENCE);

    // 实现接口类型名称 Implements Indentifer
    public static final TextAttributesKey IMPLEMENTS_TYPE_NAME =
            TextAttributesKey.createTextAttributesKey("ETS_IMPLEMENTS_TYPE_NAME", DefaultLanguageHighlighterColors.CLASS_REFERENCE);

    // 类声明名称 Class Indentifer
    public static final TextAttributesKey CLASS_DECLARATION_NAME =
            TextAttributesKey.createTextAttributesKey("ETS_CLASS_DECLARATION_NAME", DefaultLanguageHighlighterColors.CLASS_NAME);

    // 结构声明名称 Struct Indentifer
    public static final TextAttributesKey STRUCT_DECLARATION_NAME =
            TextAttributesKey.createTextAttributesKey("ETS_STRUCT_DECLARATION_NAME", DefaultLanguageHighlighterColors.CLASS_NAME);

    // 常量 Constant Statement
    public static final TextAttributesKey CONSTANT =
            TextAttributesKey.createTextAttributesKey("ETS_CONSTANT", DefaultLanguageHighlighterColors.IDENTIFIER);
    
    // 导入符号 Import Specifier
    public static final TextAttributesKey IMPORT_SPECIFIER =
            TextAttributesKey.createTextAttributesKey("ETS_IMPORT_SPECIFIER", DefaultLanguageHighlighterColors.IDENTIFIER);
    
    // 方法/函数调用 Function/Method Indentifer
    public static final TextAttributesKey FUNCTION_CALL =
            TextAttributesKey.createTextAttributesKey("ETS_FUNCTION_CALL", DefaultLanguageHighlighterColors.INSTANCE_METHOD);

    // 装饰器标识 Decorator Indentifer
    public static final TextAttributesKey DECORATOR =
            TextAttributesKey.createTextAttributesKey("ETS_DECORATOR", DefaultLanguageHighlighterColors.KEYWORD);

    // 方法标识 Method Indentifer
    public static final TextAttributesKey METHOD_DECLARATION =
            TextAttributesKey.createTextAttributesKey("ETS_METHOD_DECLARATION", DefaultLanguageHighlighterColors.INSTANCE_METHOD);

    // 大括号 {} Braces
    public static final TextAttributesKey BRACKETS =
            TextAttributesKey.createTextAttributesKey("ETS_BRACKETS", DefaultLanguageHighlighterColors.BRACES);
    
    // 小括号() Parentheses
    public static final TextAttributesKey PARENTHESES =
            TextAttributesKey.createTextAttributesKey("ETS_PARENTHESES", DefaultLanguageHighlighterColors.PARENTHESES);

    // 运算符 Operation Sign
    public static final TextAttributesKey OPERATION_SIGN =
            TextAttributesKey.createTextAttributesKey("ETS_OPERATION", DefaultLanguageHighlighterColors.OPERATION_SIGN);

    // 逗号 Comma
    public static final TextAttributesKey COMMA =
            TextAttributesKey.createTextAttributesKey("ETS_COMMA", DefaultLanguageHighlighterColors.COMMA);

    // 分号 SEMICOLON
    public static final TextAttributesKey SEMICOLON =
            TextAttributesKey.createTextAttributesKey("ETS_SEMICOLON", DefaultLanguageHighlighterColors.SEMICOLON);

    // 点号 Dot
    public static final TextAttributesKey DOT =
            TextAttributesKey.createTextAttributesKey("ETS_DOT", DefaultLanguageHighlighterColors.DOT);

    // 片段标识 Fragement
    public static final TextAttributesKey FRAGMENT =
            TextAttributesKey.createTextAttributesKey("ETS_FRAGMENT", HighlighterColors.TEXT);

    /**
     * The lexer emits the EtsTokenTypes constants that getTokenHighlights compares against. A new
     * instance is returned on each call, so highlighting passes share no lexer state. The parser
     * definition creates the same lexer class.
     */
    @NotNull
    @Override
    public Lexer getHighlightingLexer() {
        return new EtsLexer();
    }

    /**
     * Each group helper returns null for types outside its group, so the chain stops at the first
     * group that recognizes the type. No type is tested by two groups, so the order of the checks
     * changes no result today; a type added to two groups would take the earlier group's key. For
     * example, COLON misses the first three groups, and the punctuation group maps it to the DOT
     * key.
     */
    @Override
    public TextAttributesKey[] getTokenHighlights(IElementType tokenType) {
        TextAttributesKey[] keywordsAndLiteralsResult = highlightsForKeywordAndLiteralTokens(tokenType);
        if (keywordsAndLiteralsResult != null) {
            return keywordsAndLiteralsResult;
        }

        TextAttributesKey[] typeAndDeclarationResult = highlightsForTypeAndDeclarationTokens(tokenType);
        if (typeAndDeclarationResult != null) {
            return typeAndDeclarationResult;
        }

        TextAttributesKey[] callAndIdentifierResult = highlightsForCallDecoratorAndIdentifierTokens(tokenType);
        if (callAndIdentifierResult != null) {
            return callAndIdentifierResult;
        }

        TextAttributesKey[] punctuationResult = highlightsForPunctuationTokens(tokenType);
        if (punctuationResult != null) {
            return punctuationResult;
        }

        // 片段标记
        if (tokenType == EtsTokenTypes.FRAGMENT) {
            // FRAGMENT is checked outside the groups. Its key falls back to plain text, so
            // fragments look like ordinary text unless a scheme sets ETS_FRAGMENT.
            return pack(FRAGMENT);
        }

        // Any type not matched above gets the empty key array, so that token keeps the editor's
        // default text attributes.
        return EMPTY;
    }

    /**
     * 处理与“关键字 / 字面量”相关的高亮：
     * - 关键字 KEYWORD、基础类型关键字 PRIMITIVE_TYPE_KEYWORD
     * - 字符串 STRING、数字 NUMBER / HEX_NUMBER
     * - 行注释 LINE_COMMENT、块注释 BLOCK_COMMENT
     * 若返回 null，代表交给下一个分组处理。
     */
    @Nullable
    private static TextAttributesKey[] highlightsForKeywordAndLiteralTokens(IElementType tokenType) {
        // Comparison is by identity, which works because each token type is a single static
        // instance from EtsTokenTypes.
        if (tokenType == EtsTokenTypes.KEYWORD) {
            return pack(KEYWORD);
        }
        if (tokenType == EtsTokenTypes.PRIMITIVE_TYPE_KEYWORD) {
            return pack(PRIMITIVE_TYPE_KEYWORD);
        }
        if (tokenType == EtsTokenTypes.STRING) {
            return pack(STRING);
        }
        if (tokenType == EtsTokenTypes.NUMBER) {
            return pack(NUMBER);
        }
        // Hex literals have their own key, even though it defaults to the same color as NUMBER, so
        // a scheme can color them apart from other numbers.
        if (tokenType == EtsTokenTypes.HEX_NUMBER) {
            return pack(HEX_NUMBER);
        }
        if (tokenType == EtsTokenTypes.LINE_COMMENT) {
            return pack(LINE_COMMENT);
        }
        if (tokenType == EtsTokenTypes.BLOCK_COMMENT) {
            return pack(BLOCK_COMMENT);
        }
        // Null, not EMPTY, signals that this group does not own the type, so getTokenHighlights
        // goes on to the next group.
        return null;
    }

    /**
     * 处理“类型相关 & 声明相关”的 token 高亮：
     * - 基础标识 IDENTIFIER
     * - 类型名称 TYPE_CLASS / EXTENDS_TYPE_NAME / IMPLEMENTS_TYPE_NAME
     * - 声明名称 CLASS_DECLARATION_NAME / STRUCT_DECLARATION_NAME
     */
    @Nullable
    private static TextAttributesKey[] highlightsForTypeAndDeclarationTokens(IElementType tokenType) {
        // The specific name kinds below are separate token types chosen by the lexer. This method
        // only maps each one to its own key and does no context analysis.
        if (tokenType == EtsTokenTypes.IDENTIFIER) {
            return pack(IDENTIFIER);
        }
        if (tokenType == EtsTokenTypes.TYPE_CLASS) {
            return pack(TYPE_CLASS);
        }
        if (tokenType == EtsTokenTypes.EXTENDS_TYPE_NAME) {
            return pack(EXTENDS_TYPE_NAME);
        }
        if (tokenType == EtsTokenTypes.IMPLEMENTS_TYPE_NAME) {
            return pack(IMPLEMENTS_TYPE_NAME);
        }
        if (tokenType == EtsTokenTypes.CLASS_DECLARATION_NAME) {
            return pack(CLASS_DECLARATION_NAME);
        }
        if (tokenType == EtsTokenTypes.STRUCT_DECLARATION_NAME) {
            return pack(STRUCT_DECLARATION_NAME);
        }
        return null;
    }

    /**
     * 处理“装饰器 / 调用 / 导入 / 常量 / 方法声明”等语义相关的高亮：
     * - 装饰器 DECORATOR
     * - 常量 CONSTANT
     * - 导入符号 IMPORT_SPECIFIER
     * - 函数/方法调用 FUNCTION_CALL、方法声明 METHOD_DECLARATION
     */
    @Nullable
    private static TextAttributesKey[] highlightsForCallDecoratorAndIdentifierTokens(IElementType tokenType) {
        // DECORATOR defaults to the keyword color. METHOD_DECLARATION shares the instance-method
        // fallback with FUNCTION_CALL, so declarations and calls look the same until a scheme
        // separates them.
        if (tokenType == EtsTokenTypes.DECORATOR) {
            return pack(DECORATOR);
        }
        if (tokenType == EtsTokenTypes.CONSTANT) {
            return pack(CONSTANT);
        }
        if (tokenType == EtsTokenTypes.IMPORT_SPECIFIER) {
            return pack(IMPORT_SPECIFIER);
        }
        if (tokenType == EtsTokenTypes.FUNCTION_CALL) {
            return pack(FUNCTION_CALL);
        }
        if (tokenType == EtsTokenTypes.METHOD_DECLARATION) {
            return pack(METHOD_DECLARATION);
        }
        return null;
    }

    /**
     * 处理标点符号高亮：
     * - 大括号 {} 与方括号 [] 映射到 BRACKETS
     * - 小括号 ( ) 映射到 PARENTHESES
     * - 运算符 OPERATOR 映射到 OPERATION_SIGN
     * - 逗号 ETS_COMMA 映射到 COMMA
     * - 点号 ETS_DOT 与冒号 ETS_COLON 映射到 DOT
     * - 分号 ETS_SEMICOLON 映射到 SEMICOLON
     */
    @Nullable
    private static TextAttributesKey[] highlightsForPunctuationTokens(IElementType tokenType) {
        // Braces and square brackets share one key, so they cannot be colored apart. That key
        // defaults to the IDE's braces color.
        if (tokenType == EtsTokenTypes.LBRACE || tokenType == EtsTokenTypes.RBRACE
            || tokenType == EtsTokenTypes.LBRACKET || tokenType == EtsTokenTypes.RBRACKET) {
            return pack(BRACKETS);
        }
        if (tokenType == EtsTokenTypes.LPAREN || tokenType == EtsTokenTypes.RPAREN) {
            return pack(PARENTHESES);
        }
        if (tokenType == EtsTokenTypes.OPERATOR) {
            return pack(OPERATION_SIGN);
        }
        if (tokenType == EtsTokenTypes.COMMA) {
            return pack(COMMA);
        }
        if (tokenType == EtsTokenTypes.SEMICOLON) {
            return pack(SEMICOLON);
        }
        // COLON has no key of its own and reuses DOT, so recoloring dots in a scheme also recolors
        // colons.
        if (tokenType == EtsTokenTypes.DOT || tokenType == EtsTokenTypes.COLON) {
            return pack(DOT);
        }
        // A null here sends getTokenHighlights on to its FRAGMENT check and then to the empty
        // result.
        return null;
    }
}
