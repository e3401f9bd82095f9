// Stands in for the IntelliJ Platform's StartupManager: post-startup work runs now once the project is open.
package com.intellij.openapi.startup;

import com.intellij.openapi.project.Project;

public class StartupManager {
    public StartupManager(Project project) { }

    public static StartupManager getInstance(Project project) { return project.getService(StartupManager.class); }

    public void registerPostStartupActivity(Runnable runnable) { runnable.run(); }

    public void runAfterOpened(Runnable runnable) { runnable.run(); }
}
