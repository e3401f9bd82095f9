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
    public static JBColor namedColor(String key, Color defaultColor) {
        Color c = UIManager.getColor(key);
        Color color = c != null ? c : defaultColor;
        return color instanceof JBColor jb ? jb : new JBColor(color, color);
    }

    public static JBColor border() { return namedColor("Component.borderColor", Color.GRAY); }

    public static JBColor background() { return namedColor("Panel.background", Color.WHITE); }

    public static JBColor foreground() { return namedColor("Label.foreground", Color.BLACK); }
}
