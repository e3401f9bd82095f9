// Stands in for the IntelliJ Platform's Presentation: an action's text, description, icon and state.
package com.intellij.openapi.actionSystem;

import javax.swing.Icon;

public final class Presentation implements Cloneable {
    private String text;
    private String description;
    private Icon icon;
    private boolean enabled = true;
    private boolean visible = true;

    private final java.util.Map<String, Object> clientProperties = new java.util.concurrent.ConcurrentHashMap<>();

    public Object getClientProperty(String key) { return clientProperties.get(key); }

    public void putClientProperty(String key, Object value) {
        if (value == null) clientProperties.remove(key); else clientProperties.put(key, value);
    }

    public String getText() { return text; }

    public void setText(String text) { this.text = text; }

    public String getDescription() { return description; }

    public void setDescription(String description) { this.description = description; }

    public Icon getIcon() { return icon; }

    public void setIcon(Icon icon) { this.icon = icon; }

    public boolean isEnabled() { return enabled; }

    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    public boolean isVisible() { return visible; }

    public void setVisible(boolean visible) { this.visible = visible; }

    public boolean isEnabledAndVisible() { return enabled && visible; }

    public void setEnabledAndVisible(boolean value) { enabled = value; visible = value; }

    @Override public Presentation clone() {
        try {
            return (Presentation) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
