// Stands in for the IntelliJ Platform's StartupManager: whether the project's post-startup activities have run.
package com.intellij.openapi.startup;

import com.intellij.openapi.project.Project;

public class StartupManager {
    private volatile boolean postStartupActivityPassed;

    public static StartupManager getInstance(Project project) { return project.getService(StartupManager.class); }

    public boolean postStartupActivityPassed() { return postStartupActivityPassed; }

    public void setPostStartupActivityPassed() { postStartupActivityPassed = true; }
}
