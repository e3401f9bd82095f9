// Stands in for the IntelliJ Platform's EditorColorsScheme: the console font.
package com.intellij.openapi.editor.colors;

public class EditorColorsScheme {
    public String getConsoleFontName() { return java.awt.Font.MONOSPACED; }

    public int getConsoleFontSize() { return 13; }
}
