// Stands in for the IntelliJ Platform's ToolWindowManager: the tool windows the descriptor registers for a project,
// and which one is active; state changes go to ToolWindowManagerListener on the project bus.
package com.intellij.openapi.wm;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ex.ToolWindowManagerListener;
import com.intellij.openapi.wm.impl.ToolWindowImpl;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ToolWindowManager {
    private final Project project;
    private final Map<String, ToolWindowImpl> windows = new ConcurrentHashMap<>();
    private volatile String activeId;

    public ToolWindowManager(Project project) { this.project = project; }

    public static ToolWindowManager getInstance(Project project) { return project.getService(ToolWindowManager.class); }

    public ToolWindow getToolWindow(String id) { return id == null ? null : windows.get(id); }

    public String[] getToolWindowIds() { return windows.keySet().toArray(new String[0]); }

    public String getActiveToolWindowId() { return activeId; }

    public Project getProject() { return project; }

    /** What the IDE does for each toolWindow element of a descriptor. */
    public ToolWindow registerToolWindow(String id, ToolWindowFactory factory, ToolWindowAnchor anchor) {
        ToolWindowImpl window = new ToolWindowImpl(this, id, factory, anchor);
        windows.put(id, window);
        factory.init(window);
        window.setAvailable(factory.shouldBeAvailable(project));
        project.getMessageBus().syncPublisher(ToolWindowManagerListener.TOPIC).toolWindowsRegistered(List.of(id), this);
        return window;
    }

    public void setActiveToolWindowId(String id) {
        activeId = id;
        fireStateChanged();
    }

    public void fireStateChanged() {
        ToolWindowManagerListener publisher = project.getMessageBus().syncPublisher(ToolWindowManagerListener.TOPIC);
        publisher.stateChanged();
        publisher.stateChanged(this);
    }
}
