// Stands in for the IntelliJ Platform's EditorFontType.
package com.intellij.openapi.editor.colors;

public enum EditorFontType { PLAIN, BOLD, ITALIC, BOLD_ITALIC, CONSOLE_PLAIN }
