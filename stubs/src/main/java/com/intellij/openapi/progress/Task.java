// Stands in for the IntelliJ Platform's Task.
package com.intellij.openapi.progress;

import com.intellij.openapi.project.Project;

public abstract class Task {
    private final Project project;
    private final String title;
    private final boolean cancellable;

    protected Task(Project project, String title, boolean cancellable) {
        this.project = project;
        this.title = title;
        this.cancellable = cancellable;
    }

    public Project getProject() { return project; }

    public String getTitle() { return title; }

    public boolean isCancellable() { return cancellable; }

    public abstract void run(ProgressIndicator indicator);

    public void onSuccess() { }

    /**
     * Prints every throwable and its stack trace to standard error in this stub, where IntelliJ
     * reports the error through its logger.
     */
    public void onThrowable(Throwable error) {
        System.err.println("[ide] task '" + title + "' failed: " + error);
        error.printStackTrace();
    }

    public void onFinished() { }

    public abstract static class Backgroundable extends Task {
        public Backgroundable(Project project, String title) { this(project, title, true); }

        public Backgroundable(Project project, String title, boolean canBeCancelled) { super(project, title, canBeCancelled); }
    }
}
