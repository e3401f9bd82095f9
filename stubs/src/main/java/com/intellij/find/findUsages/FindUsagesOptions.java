// Stands in for the IntelliJ Platform's FindUsagesOptions.
package com.intellij.find.findUsages;

import com.intellij.openapi.project.Project;

public class FindUsagesOptions {
    public boolean isUsages = true;
    private final Project project;

    public FindUsagesOptions(Project project) { this.project = project; }

    public Project getProject() { return project; }
}
