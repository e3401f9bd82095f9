// Stands in for the IntelliJ Platform's GlobalSearchScope: the project's files.
package com.intellij.psi.search;

import com.intellij.openapi.project.Project;

public class GlobalSearchScope {
    private final Project project;

    private GlobalSearchScope(Project project) { this.project = project; }

    public static GlobalSearchScope projectScope(Project project) { return new GlobalSearchScope(project); }

    public Project getProject() { return project; }
}
