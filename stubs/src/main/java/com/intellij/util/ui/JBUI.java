// Stands in for the IntelliJ Platform's JBUI (scale 1).
package com.intellij.util.ui;

import java.awt.Insets;
import javax.swing.BorderFactory;
import javax.swing.border.Border;

public final class JBUI {
    /**
     * Plain Insets, not the platform's JBInsets that rescale with the UI.
     */
    public static Insets insets(int topBottom, int leftRight) { return new Insets(topBottom, leftRight, topBottom, leftRight); }

    public static Insets insets(int top, int left, int bottom, int right) { return new Insets(top, left, bottom, right); }

    public static final class Borders {
        public static Border empty(int top, int left, int bottom, int right) { return BorderFactory.createEmptyBorder(top, left, bottom, right); }

        public static Border empty(int all) { return empty(all, all, all, all); }

        public static Border empty(int topBottom, int leftRight) { return empty(topBottom, leftRight, topBottom, leftRight); }

        public static Border empty() { return empty(0); }

        public static Border emptyTop(int top) { return empty(top, 0, 0, 0); }

        public static Border customLine(java.awt.Color color, int thickness) { return BorderFactory.createLineBorder(color, thickness); }
    }
}
