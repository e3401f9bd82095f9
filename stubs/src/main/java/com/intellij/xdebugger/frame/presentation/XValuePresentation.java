// Stands in for the IntelliJ Platform's XValuePresentation: a value's type and rendered text.
package com.intellij.xdebugger.frame.presentation;

public abstract class XValuePresentation {
    public String getType() { return null; }

    public abstract void renderValue(XValueTextRenderer renderer);

    public interface XValueTextRenderer {
        void renderValue(String value);
    }
}
