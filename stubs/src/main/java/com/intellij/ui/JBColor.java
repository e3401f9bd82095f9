// Stands in for the IntelliJ Platform's JBColor: the light-theme colour (the stand-in IDE has the light theme).
package com.intellij.ui;

import java.awt.Color;
import javax.swing.UIManager;

public class JBColor extends Color {
    public JBColor(Color regular, Color dark) {
        super(regular.getRGB(), true);
    }

    public JBColor(int regular, int dark) { this(new Color(regular), new Color(dark)); }

    /** The Look and Feel's colour under that key, else the default. */
    public static Color namedColor(String key, Color defaultColor) {
        Color c = UIManager.getColor(key);
        return c != null ? c : defaultColor;
    }
}
