// Stands in for the IntelliJ Platform's ToolWindow.
package com.intellij.openapi.wm;

import com.intellij.ui.content.ContentManager;
import javax.swing.Icon;
import javax.swing.JComponent;

public interface ToolWindow {
    String getId();

    ContentManager getContentManager();

    JComponent getComponent();

    ToolWindowAnchor getAnchor();

    boolean isAvailable();

    void setAvailable(boolean available);

    void setAvailable(boolean available, Runnable runnable);

    boolean isVisible();

    boolean isActive();

    void show(Runnable runnable);

    default void show() { show(null); }

    void activate(Runnable runnable);

    void hide(Runnable runnable);

    default void hide() { hide(null); }

    Icon getIcon();

    void setIcon(Icon icon);

    void setTitle(String title);

    String getTitle();
}
