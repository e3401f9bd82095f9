// Stands in for the IntelliJ Platform's EditorColorsScheme: the console font.
package com.intellij.openapi.editor.colors;

public class EditorColorsScheme {
    /** The default light scheme's colours of the keys the plug-in asks for. */
    private static final java.util.Map<String, com.intellij.openapi.editor.markup.TextAttributes> ATTRIBUTES = java.util.Map.of(
        "ERRORS_ATTRIBUTES", new com.intellij.openapi.editor.markup.TextAttributes(null, null, new java.awt.Color(0xF50000), com.intellij.openapi.editor.markup.EffectType.WAVE_UNDERSCORE, 0),
        "WARNING_ATTRIBUTES", new com.intellij.openapi.editor.markup.TextAttributes(null, null, new java.awt.Color(0xBE9117), com.intellij.openapi.editor.markup.EffectType.WAVE_UNDERSCORE, 0),
        "NOT_USED_ELEMENT_ATTRIBUTES", new com.intellij.openapi.editor.markup.TextAttributes(new java.awt.Color(0x808080), null, null, null, 0));

    public com.intellij.openapi.editor.markup.TextAttributes getAttributes(TextAttributesKey key) {
        // Only three keys have attributes, and fallback keys are not followed, so any other key
        // gives null. The platform's scheme resolves a key through its fallback chain.
        com.intellij.openapi.editor.markup.TextAttributes a = key == null ? null : ATTRIBUTES.get(key.getExternalName());
        return a == null ? null : a.clone();
    }

    public String getConsoleFontName() { return java.awt.Font.MONOSPACED; }

    public int getConsoleFontSize() { return 13; }

    public java.awt.Font getFont(EditorFontType type) {
        int style = switch (type) {
            case BOLD -> java.awt.Font.BOLD;
            case ITALIC -> java.awt.Font.ITALIC;
            case BOLD_ITALIC -> java.awt.Font.BOLD | java.awt.Font.ITALIC;
            default -> java.awt.Font.PLAIN;
        };
        return new java.awt.Font(getConsoleFontName(), style, getConsoleFontSize());
    }
}
