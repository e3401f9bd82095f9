// Stands in for the IntelliJ Platform's Module: a name, its .iml path and its type, within a project.
package com.intellij.openapi.module;

import com.intellij.openapi.components.ComponentManager;
import com.intellij.openapi.project.Project;
import java.nio.file.Path;

public class Module extends ComponentManager {
    private final Project project;
    private final Path moduleFile;
    private final String moduleTypeId;

    public Module(Project project, Path moduleFile, String moduleTypeId) {
        super(null);
        this.project = project;
        this.moduleFile = moduleFile;
        this.moduleTypeId = moduleTypeId;
    }

    public String getName() {
        String file = moduleFile.getFileName().toString();
        return file.endsWith(".iml") ? file.substring(0, file.length() - 4) : file;
    }

    public Project getProject() { return project; }

    public Path getModuleNioFile() { return moduleFile; }

    public String getModuleTypeId() { return moduleTypeId; }

    @Override public String toString() { return "Module(" + getName() + ")"; }
}
