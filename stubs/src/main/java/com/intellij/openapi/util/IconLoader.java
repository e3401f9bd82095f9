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
            return new Frame(Color.RED, path);
        }
        return path.endsWith(".svg") ? new Frame(svgFill(url), path) : new ImageIcon(url);
    }

    /** An SVG's first fill colour, so that placeholder icons are told apart by colour. */
    private static Color svgFill(URL url) {
        try (java.io.InputStream in = url.openStream()) {
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("fill=\"#([0-9a-fA-F]{6})\"").matcher(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8));
            return m.find() ? new Color(Integer.parseInt(m.group(1), 16)) : Color.GRAY;
        } catch (java.io.IOException e) {
            return Color.GRAY;
        }
    }

    public static Icon getIcon(String path, ClassLoader loader) {
        URL url = loader.getResource(path.startsWith("/") ? path.substring(1) : path);
        return url == null ? getIcon(path, IconLoader.class) : path.endsWith(".svg") ? new Frame(svgFill(url), path) : new ImageIcon(url);
    }

    private record Frame(Color color, String path) implements Icon {
        @Override public String toString() { return path + " #" + Integer.toHexString(color.getRGB() & 0xFFFFFF); }

        @Override public void paintIcon(Component c, Graphics g, int x, int y) {
            g.setColor(color);
            g.drawRect(x, y, 15, 15);
        }

        @Override public int getIconWidth() { return 16; }

        @Override public int getIconHeight() { return 16; }
    }
}
