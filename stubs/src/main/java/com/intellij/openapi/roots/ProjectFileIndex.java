// Stands in for the IntelliJ Platform's ProjectFileIndex: the project's content is its base folder.
package com.intellij.openapi.roots;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public class ProjectFileIndex {
    private final Project project;

    public ProjectFileIndex(Project project) { this.project = project; }

    public static ProjectFileIndex getInstance(Project project) { return project.getService(ProjectFileIndex.class); }

    /** Libraries are not modelled here: no file is in one. */
    public boolean isInLibraryClasses(VirtualFile file) { return false; }

    public boolean isInLibrarySource(VirtualFile file) { return false; }

    public boolean isInSourceContent(VirtualFile file) { return isInContent(file); }

    public boolean isInContent(VirtualFile file) {
        String base = project.getBasePath();
        return base != null && file != null && (file.getPath().equals(base) || file.getPath().startsWith(base + "/"));
    }
}
