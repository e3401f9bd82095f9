// Stands in for the IntelliJ Platform's AllIcons: named 16x16 glyphs (a framed initial), not the IDE's artwork.
package com.intellij.icons;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import javax.swing.Icon;

public final class AllIcons {
    /** A 16x16 frame with the name's initial. */
    public record Glyph(String name) implements Icon {
        @Override public void paintIcon(Component c, Graphics g, int x, int y) {
            g.setColor(new Color(0x6E6E6E));
            g.drawRoundRect(x + 1, y + 1, 13, 13, 4, 4);
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 10));
            // Draws the first letter after the last dot, e.g. 'R' for Actions.Refresh, so
            // Debugger.Db, Db_primitive and Db_array all show 'D', unlike the IDE's distinct
            // images.
            g.drawString(name.substring(name.lastIndexOf('.') + 1, name.lastIndexOf('.') + 2), x + 5, y + 12);
        }

        @Override public int getIconWidth() { return 16; }

        @Override public int getIconHeight() { return 16; }
    }

    public static final class Actions {
        public static final Icon Refresh = new Glyph("Actions.Refresh");
        public static final Icon MoveUp = new Glyph("Actions.MoveUp");
        public static final Icon MoveDown = new Glyph("Actions.MoveDown");
        public static final Icon GroupBy = new Glyph("Actions.GroupBy");
    }

    public static final class General {
        public static final Icon Add = new Glyph("General.Add");
        public static final Icon Remove = new Glyph("General.Remove");
        public static final Icon Filter = new Glyph("General.Filter");
    }

    public static final class Nodes {
        public static final Icon Deploy = new Glyph("Nodes.Deploy");
        public static final Icon Virtual = new Glyph("Nodes.Virtual");
    }

    public static final class Toolbar {
        public static final Icon Unknown = new Glyph("Toolbar.Unknown");
    }

    public static final class Debugger {
        public static final Icon Db = new Glyph("Debugger.Db");
        public static final Icon Db_primitive = new Glyph("Debugger.Db_primitive");
        public static final Icon Db_array = new Glyph("Debugger.Db_array");
        public static final Icon Value = new Glyph("Debugger.Value");
    }
}
