// Stands in for the IntelliJ Platform's ProjectLocator: the open project whose folder holds a file.
package com.intellij.openapi.project;

import com.intellij.openapi.vfs.VirtualFile;

public class ProjectLocator {
    private static final ProjectLocator INSTANCE = new ProjectLocator();

    public static ProjectLocator getInstance() { return INSTANCE; }

    public Project guessProjectForFile(VirtualFile file) {
        for (Project p : ProjectManager.getInstance().getOpenProjects()) {
            if (file != null && (file.getPath() + "/").startsWith(p.getBasePath() + "/")) return p;
        }
        return null;
    }
}
