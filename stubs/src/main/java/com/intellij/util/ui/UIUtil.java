// Stands in for the IntelliJ Platform's UIUtil: colours and fonts from the Swing Look and Feel.
package com.intellij.util.ui;

import java.awt.Color;
import java.awt.Font;
import javax.swing.UIManager;

public final class UIUtil {
    public static <T> T getParentOfType(Class<? extends T> type, java.awt.Component component) {
        for (java.awt.Component c = component; c != null; c = c.getParent()) if (type.isInstance(c)) return type.cast(c);
        return null;
    }

    public static Color getTextFieldBackground() { return UIManager.getColor("TextField.background"); }

    public static Color getTextFieldForeground() { return UIManager.getColor("TextField.foreground"); }

    public static Color getLabelForeground() { return UIManager.getColor("Label.foreground"); }

    /**
     * A plain Font, without the platform's composite fallback for missing glyphs.
     */
    public static Font getFontWithFallback(String familyName, int style, int size) { return new Font(familyName, style, size); }
}
