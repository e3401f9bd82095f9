// Stands in for the IntelliJ Platform's ProjectFileIndex: the project's content is its base folder.
package com.intellij.openapi.roots;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public class ProjectFileIndex {
    private final Project project;

    public ProjectFileIndex(Project project) { this.project = project; }

    public static ProjectFileIndex getInstance(Project project) { return project.getService(ProjectFileIndex.class); }

    public boolean isInContent(VirtualFile file) {
        String base = project.getBasePath();
        return base != null && file != null && (file.getPath().equals(base) || file.getPath().startsWith(base + "/"));
    }
}
