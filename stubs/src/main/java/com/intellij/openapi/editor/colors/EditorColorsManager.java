// Stands in for the IntelliJ Platform's EditorColorsManager: one scheme, as the default light scheme colours it.
package com.intellij.openapi.editor.colors;

import com.intellij.openapi.editor.markup.EffectType;
import com.intellij.openapi.editor.markup.TextAttributes;
import java.awt.Color;
import java.util.Map;

public class EditorColorsManager {
    private static final EditorColorsManager INSTANCE = new EditorColorsManager();
    private final EditorColorsScheme scheme = new EditorColorsScheme(Map.of(
        "ERRORS_ATTRIBUTES", new TextAttributes(null, null, new Color(0xF50000), EffectType.WAVE_UNDERSCORE, 0),
        "WARNING_ATTRIBUTES", new TextAttributes(null, null, new Color(0xBE9117), EffectType.WAVE_UNDERSCORE, 0),
        "NOT_USED_ELEMENT_ATTRIBUTES", new TextAttributes(new Color(0x808080), null, null, null, 0)));

    public static EditorColorsManager getInstance() { return INSTANCE; }

    public EditorColorsScheme getGlobalScheme() { return scheme; }
}
