// Stands in for the IntelliJ Platform's IconLoader: PNG resources load as images; an SVG resource paints as a framed
// box of its size (the stand-in has no SVG renderer); a missing resource is reported and paints as a red frame.
package com.intellij.openapi.util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.net.URL;
import javax.swing.Icon;
import javax.swing.ImageIcon;

public final class IconLoader {
    public static Icon getIcon(String path, Class<?> aClass) {
        URL url = aClass.getResource(path);
        if (url == null) {
            System.err.println("[ide] icon not found: " + path);
            return new Frame(Color.RED);
        }
        return path.endsWith(".svg") ? new Frame(Color.GRAY) : new ImageIcon(url);
    }

    public static Icon getIcon(String path, ClassLoader loader) {
        URL url = loader.getResource(path.startsWith("/") ? path.substring(1) : path);
        return url == null ? getIcon(path, IconLoader.class) : path.endsWith(".svg") ? new Frame(Color.GRAY) : new ImageIcon(url);
    }

    private record Frame(Color color) implements Icon {
        @Override public void paintIcon(Component c, Graphics g, int x, int y) {
            g.setColor(color);
            g.drawRect(x, y, 15, 15);
        }

        @Override public int getIconWidth() { return 16; }

        @Override public int getIconHeight() { return 16; }
    }
}
