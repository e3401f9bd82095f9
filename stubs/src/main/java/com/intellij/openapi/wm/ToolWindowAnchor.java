// Stands in for the IntelliJ Platform's ToolWindowAnchor.
package com.intellij.openapi.wm;

public enum ToolWindowAnchor {
    TOP, LEFT, BOTTOM, RIGHT;

    public static ToolWindowAnchor fromText(String text) { return valueOf(text.toUpperCase(java.util.Locale.ROOT)); }
}
