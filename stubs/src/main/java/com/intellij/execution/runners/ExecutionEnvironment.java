// Stands in for the IntelliJ Platform's ExecutionEnvironment: what runs (profile), how (executor) and by whom (runner).
package com.intellij.execution.runners;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.Executor;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.execution.configurations.RunProfile;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.openapi.project.Project;

public class ExecutionEnvironment {
    private final Executor executor;
    private final ProgramRunner<?> runner;
    private final RunnerAndConfigurationSettings settings;
    private final RunProfile runProfile;
    private final Project project;

    public ExecutionEnvironment(Executor executor, ProgramRunner<?> runner, RunnerAndConfigurationSettings settings, RunProfile runProfile, Project project) {
        this.executor = executor;
        this.runner = runner;
        this.settings = settings;
        this.runProfile = runProfile;
        this.project = project;
    }

    public Executor getExecutor() { return executor; }

    public ProgramRunner<?> getRunner() { return runner; }

    public RunnerAndConfigurationSettings getRunnerAndConfigurationSettings() { return settings; }

    public RunProfile getRunProfile() { return runProfile; }

    public Project getProject() { return project; }

    /**
     * Always null here, so no earlier run tab is reused, while the platform can return a
     * descriptor to reuse.
     */
    public RunContentDescriptor getContentToReuse() { return null; }

    public RunProfileState getState() throws ExecutionException { return runProfile.getState(executor, this); }
}
