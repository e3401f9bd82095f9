// Stands in for the IntelliJ Platform's ToolWindowImpl: its factory fills it on first show; the component shows
// the selected tab.
package com.intellij.openapi.wm.impl;

import com.intellij.openapi.wm.ToolWindowAnchor;
import com.intellij.openapi.wm.ToolWindowFactory;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.openapi.wm.ex.ToolWindowEx;
import com.intellij.ui.content.Content;
import com.intellij.ui.content.ContentManager;
import java.awt.BorderLayout;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class ToolWindowImpl implements ToolWindowEx {
    private final ToolWindowManager manager;
    private final String id;
    private final ToolWindowFactory factory;
    private final ToolWindowAnchor anchor;
    private final JPanel component = new JPanel(new BorderLayout());
    private final ContentManager contentManager = new ContentManager(this::showSelected);
    private volatile boolean available = true;
    private volatile boolean visible;
    private volatile boolean contentCreated;
    private boolean showStripeButton = true;
    private Icon icon;
    private String title;

    public ToolWindowImpl(ToolWindowManager manager, String id, ToolWindowFactory factory, ToolWindowAnchor anchor) {
        this.manager = manager;
        this.id = id;
        this.factory = factory;
        this.anchor = anchor;
        component.putClientProperty("project", manager.getProject());
    }

    /**
     * Shows only the selected tab's component, without the platform's tab headers.
     */
    private void showSelected() {
        component.removeAll();
        Content selected = contentManager.getSelectedContent();
        if (selected != null) component.add(selected.getComponent(), BorderLayout.CENTER);
        component.revalidate();
    }

    private void ensureContent() {
        if (contentCreated) return;
        contentCreated = true;
        factory.createToolWindowContent(manager.getProject(), this);
    }

    @Override public String getId() { return id; }

    @Override public ContentManager getContentManager() { return contentManager; }

    @Override public JComponent getComponent() { return component; }

    @Override public ToolWindowAnchor getAnchor() { return anchor; }

    @Override public boolean isAvailable() { return available; }

    @Override public void setAvailable(boolean available) { this.available = available; }

    @Override public void setAvailable(boolean available, Runnable runnable) {
        this.available = available;
        if (runnable != null) runnable.run();
    }

    @Override public boolean isVisible() { return visible; }

    @Override public boolean isActive() { return id.equals(manager.getActiveToolWindowId()); }

    @Override public void show(Runnable runnable) {
        ensureContent();
        visible = true;
        manager.fireStateChanged();
        if (runnable != null) runnable.run();
    }

    @Override public void activate(Runnable runnable) {
        ensureContent();
        visible = true;
        manager.setActiveToolWindowId(id);
        if (runnable != null) runnable.run();
    }

    @Override public void hide(Runnable runnable) {
        visible = false;
        if (isActive()) manager.setActiveToolWindowId(null);
        else manager.fireStateChanged();
        if (runnable != null) runnable.run();
    }

    @Override public Icon getIcon() { return icon; }

    @Override public void setIcon(Icon icon) { this.icon = icon; }

    @Override public String getTitle() { return title; }

    @Override public void setTitle(String title) { this.title = title; }

    @Override public void setShowStripeButton(boolean show) { showStripeButton = show; }

    @Override public boolean isShowStripeButton() { return showStripeButton; }
}
