// Stands in for the IntelliJ Platform's ToolWindowFactory.
package com.intellij.openapi.wm;

import com.intellij.openapi.project.Project;

public interface ToolWindowFactory {
    default void init(ToolWindow toolWindow) { }

    default boolean shouldBeAvailable(Project project) { return true; }

    void createToolWindowContent(Project project, ToolWindow toolWindow);
}
