// Stands in for the IntelliJ Platform's StartupManager: whether the project's post-startup activities have run.
package com.intellij.openapi.startup;

import com.intellij.openapi.project.Project;

public class StartupManager {
    private volatile boolean postStartupActivityPassed;

    public static StartupManager getInstance(Project project) { return project.getService(StartupManager.class); }

    public boolean postStartupActivityPassed() { return postStartupActivityPassed; }

    private final java.util.List<Runnable> afterStartup = new java.util.ArrayList<>();

    /** Runs post-startup work now when the start activities have run, else once they have. */
    public void registerPostStartupActivity(Runnable runnable) {
        synchronized (afterStartup) {
            if (!postStartupActivityPassed) { afterStartup.add(runnable); return; }
        }
        runnable.run();
    }

    public void setPostStartupActivityPassed() {
        java.util.List<Runnable> pending;
        synchronized (afterStartup) {
            postStartupActivityPassed = true;
            pending = new java.util.ArrayList<>(afterStartup);
            afterStartup.clear();
        }
        pending.forEach(Runnable::run);
    }
}
