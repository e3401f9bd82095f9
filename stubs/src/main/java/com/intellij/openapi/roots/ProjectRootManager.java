// Stands in for the IntelliJ Platform's ProjectRootManager.
package com.intellij.openapi.roots;

import com.intellij.openapi.project.Project;

public class ProjectRootManager {
    protected final Project project;

    public ProjectRootManager(Project project) { this.project = project; }

    public static ProjectRootManager getInstance(Project project) { return project.getService(ProjectRootManager.class); }

    public ProjectFileIndex getFileIndex() { return ProjectFileIndex.getInstance(project); }
}
