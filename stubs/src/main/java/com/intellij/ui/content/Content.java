// Stands in for the IntelliJ Platform's Content: one tab of a tool window.
package com.intellij.ui.content;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.UserDataHolderBase;
import javax.swing.JComponent;

/**
 * A class here, where the platform's Content is an interface implemented by ContentImpl.
 */
public class Content extends UserDataHolderBase {
    private final JComponent component;
    private String displayName;
    private boolean closeable = true;
    private boolean pinnable = true;
    private Disposable disposer;

    public Content(JComponent component, String displayName) {
        this.component = component;
        this.displayName = displayName;
    }

    public JComponent getComponent() { return component; }

    public String getDisplayName() { return displayName; }

    public void setDisplayName(String displayName) { this.displayName = displayName; }

    public boolean isCloseable() { return closeable; }

    public void setCloseable(boolean closeable) { this.closeable = closeable; }

    public boolean isPinnable() { return pinnable; }

    public void setPinnable(boolean pinnable) { this.pinnable = pinnable; }

    public Disposable getDisposer() { return disposer; }

    public void setDisposer(Disposable disposer) { this.disposer = disposer; }
}
