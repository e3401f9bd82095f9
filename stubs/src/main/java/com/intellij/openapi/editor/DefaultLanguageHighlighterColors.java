// Stands in for the IntelliJ Platform's DefaultLanguageHighlighterColors: the base colour keys.
package com.intellij.openapi.editor;

import com.intellij.openapi.editor.colors.TextAttributesKey;

public interface DefaultLanguageHighlighterColors {
    TextAttributesKey KEYWORD = k("DEFAULT_KEYWORD");
    TextAttributesKey STRING = k("DEFAULT_STRING");
    TextAttributesKey NUMBER = k("DEFAULT_NUMBER");
    TextAttributesKey LINE_COMMENT = k("DEFAULT_LINE_COMMENT");
    TextAttributesKey BLOCK_COMMENT = k("DEFAULT_BLOCK_COMMENT");
    TextAttributesKey IDENTIFIER = k("DEFAULT_IDENTIFIER");
    TextAttributesKey CLASS_NAME = k("DEFAULT_CLASS_NAME");
    TextAttributesKey CLASS_REFERENCE = k("DEFAULT_CLASS_REFERENCE");
    TextAttributesKey INSTANCE_METHOD = k("DEFAULT_INSTANCE_METHOD");
    TextAttributesKey OPERATION_SIGN = k("DEFAULT_OPERATION_SIGN");
    TextAttributesKey BRACES = k("DEFAULT_BRACES");
    TextAttributesKey PARENTHESES = k("DEFAULT_PARENTHS");
    TextAttributesKey COMMA = k("DEFAULT_COMMA");
    TextAttributesKey SEMICOLON = k("DEFAULT_SEMICOLON");
    TextAttributesKey DOT = k("DEFAULT_DOT");

    /**
     * Every key here falls back to plain text; in the IDE the keyword, string and number keys have
     * no fallback.
     */
    private static TextAttributesKey k(String name) { return TextAttributesKey.createTextAttributesKey(name, HighlighterColors.TEXT); }
}
