// Stands in for the IntelliJ Platform's HighlightInfoType: a severity and its colour key.
package com.intellij.codeInsight.daemon.impl;

import com.intellij.openapi.editor.colors.CodeInsightColors;
import com.intellij.openapi.editor.colors.TextAttributesKey;

public interface HighlightInfoType {
    HighlightInfoType ERROR = () -> CodeInsightColors.ERRORS_ATTRIBUTES;
    HighlightInfoType WARNING = () -> CodeInsightColors.WARNINGS_ATTRIBUTES;
    HighlightInfoType INFO = () -> CodeInsightColors.INFORMATION_ATTRIBUTES;

    TextAttributesKey getAttributesKey();
}
