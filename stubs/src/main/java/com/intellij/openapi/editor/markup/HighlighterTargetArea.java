// Stands in for the IntelliJ Platform's HighlighterTargetArea.
package com.intellij.openapi.editor.markup;

public enum HighlighterTargetArea { EXACT_RANGE, LINES_IN_RANGE }
