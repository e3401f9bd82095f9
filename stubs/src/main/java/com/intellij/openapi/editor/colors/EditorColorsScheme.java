// Stands in for the IntelliJ Platform's EditorColorsScheme: attributes by key name.
package com.intellij.openapi.editor.colors;

import com.intellij.openapi.editor.markup.TextAttributes;
import java.util.Map;

public class EditorColorsScheme {
    private final Map<String, TextAttributes> attributes;

    public EditorColorsScheme(Map<String, TextAttributes> attributes) { this.attributes = attributes; }

    public TextAttributes getAttributes(TextAttributesKey key) {
        TextAttributes a = key == null ? null : attributes.get(key.getExternalName());
        return a == null ? null : a.clone();
    }
}
