// Stands in for the IntelliJ Platform's TokenType: the language-neutral white space and bad character tokens.
package com.intellij.psi;

import com.intellij.lang.Language;
import com.intellij.psi.tree.IElementType;

public interface TokenType {
    IElementType WHITE_SPACE = new IElementType("WHITE_SPACE", Language.ANY);
    IElementType BAD_CHARACTER = new IElementType("BAD_CHARACTER", Language.ANY);
}
