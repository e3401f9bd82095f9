// Stands in for the IntelliJ Platform's JBUI (scale 1).
package com.intellij.util.ui;

import java.awt.Insets;
import javax.swing.BorderFactory;
import javax.swing.border.Border;

public final class JBUI {
    public static Insets insets(int topBottom, int leftRight) { return new Insets(topBottom, leftRight, topBottom, leftRight); }

    public static Insets insets(int top, int left, int bottom, int right) { return new Insets(top, left, bottom, right); }

    public static final class Borders {
        public static Border empty(int top, int left, int bottom, int right) { return BorderFactory.createEmptyBorder(top, left, bottom, right); }

        public static Border empty(int all) { return empty(all, all, all, all); }

        public static Border empty() { return empty(0); }
    }
}
