// Stands in for the IntelliJ Platform's ConfigurationContext: where a run configuration is asked for (a PSI location).
package com.intellij.execution.actions;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;

public class ConfigurationContext {
    private final Project project;
    private final PsiElement location;

    public ConfigurationContext(Project project, PsiElement location) {
        this.project = project;
        this.location = location;
    }

    public Project getProject() { return project; }

    public PsiElement getPsiLocation() { return location; }
}
