// Stands in for the IntelliJ Platform's HighlighterColors.
package com.intellij.openapi.editor;

import com.intellij.openapi.editor.colors.TextAttributesKey;

public interface HighlighterColors {
    TextAttributesKey TEXT = TextAttributesKey.createTextAttributesKey("TEXT");
    TextAttributesKey BAD_CHARACTER = TextAttributesKey.createTextAttributesKey("BAD_CHARACTER");
}
