// Stands in for the IntelliJ Platform's IconLoader: an icon from a resource (SVG shown as a square of its fill colour).
package com.intellij.openapi.util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.swing.Icon;

public final class IconLoader {
    public static Icon getIcon(String path, Class<?> aClass) {
        try (InputStream in = aClass.getResourceAsStream(path)) {
            if (in == null) throw new IllegalStateException("icon not found: " + path);
            String svg = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            Matcher m = Pattern.compile("fill=\"#([0-9a-fA-F]{6})\"").matcher(svg);
            return new ResourceIcon(path, m.find() ? new Color(Integer.parseInt(m.group(1), 16)) : Color.GRAY);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** An icon loaded from a resource path. */
    public record ResourceIcon(String path, Color color) implements Icon {
        @Override public void paintIcon(Component c, Graphics g, int x, int y) { g.setColor(color); g.fillRect(x, y, 16, 16); }

        @Override public int getIconWidth() { return 16; }

        @Override public int getIconHeight() { return 16; }

        @Override public String toString() { return path; }
    }
}
