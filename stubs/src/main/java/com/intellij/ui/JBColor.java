// Stands in for the IntelliJ Platform's JBColor: a light and a dark colour; the stand-in paints light.
package com.intellij.ui;

import java.awt.Color;

public class JBColor extends Color {
    public static final JBColor GRAY = new JBColor(Color.GRAY, Color.GRAY);

    public JBColor(Color regular, Color dark) { super(regular.getRGB(), true); }

    public JBColor(int rgb, int darkRgb) { super(rgb); }
}
