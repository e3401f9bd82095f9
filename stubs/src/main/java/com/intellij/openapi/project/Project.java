// Stands in for the IntelliJ Platform's Project: a folder on disk with its own services and message bus.
package com.intellij.openapi.project;

import com.intellij.openapi.components.ComponentManager;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

public class Project extends ComponentManager {
    private final String name;
    private final String basePath;

    public Project(String name, String basePath) {
        super(null);
        this.name = name;
        this.basePath = basePath;
    }

    public String getName() { return name; }

    public String getBasePath() { return basePath; }

    public VirtualFile getBaseDir() { return LocalFileSystem.getInstance().findFileByPath(basePath); }

    /**
     * Always null in this stub, while IntelliJ gives the project's settings file, such as misc.xml
     * under .idea.
     */
    public VirtualFile getProjectFile() { return null; }

    public String getProjectFilePath() { return basePath + "/.idea/misc.xml"; }

    public String getLocationHash() { return name + Integer.toHexString(basePath.hashCode()); }

    public boolean isOpen() { return !isDisposed(); }

    public boolean isInitialized() { return !isDisposed(); }

    public boolean isDefault() { return false; }

    @Override public String toString() { return "Project(" + name + ")"; }
}
