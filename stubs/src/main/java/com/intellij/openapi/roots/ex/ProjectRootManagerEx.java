// Stands in for the IntelliJ Platform's ProjectRootManagerEx: a roots change runs its action; the stand-in keeps
// no index to rebuild.
package com.intellij.openapi.roots.ex;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectRootManager;

public class ProjectRootManagerEx extends ProjectRootManager {
    public ProjectRootManagerEx(Project project) { super(project); }

    public static ProjectRootManagerEx getInstanceEx(Project project) { return project.getService(ProjectRootManagerEx.class); }

    public void makeRootsChange(Runnable runnable, boolean fileTypes, boolean fireEvents) { runnable.run(); }
}
