// Stands in for the IntelliJ Platform's Presentation.
package com.intellij.openapi.actionSystem;

public class Presentation {
    private boolean enabled = true;
    private boolean visible = true;
    private String text;

    public boolean isEnabled() { return enabled; }

    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    public boolean isVisible() { return visible; }

    public void setVisible(boolean visible) { this.visible = visible; }

    public void setEnabledAndVisible(boolean b) { enabled = b; visible = b; }

    public String getText() { return text; }

    public void setText(String text) { this.text = text; }
}
