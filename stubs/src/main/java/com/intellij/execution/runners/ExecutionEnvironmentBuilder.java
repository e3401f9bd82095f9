// Stands in for the IntelliJ Platform's ExecutionEnvironmentBuilder.
package com.intellij.execution.runners;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.Executor;
import com.intellij.execution.RunnerAndConfigurationSettings;

public class ExecutionEnvironmentBuilder {
    private final Executor executor;
    private final RunnerAndConfigurationSettings settings;

    private ExecutionEnvironmentBuilder(Executor executor, RunnerAndConfigurationSettings settings) {
        this.executor = executor;
        this.settings = settings;
    }

    /** Fails as the IDE does when no runner can run the configuration under the executor. */
    public static ExecutionEnvironmentBuilder create(Executor executor, RunnerAndConfigurationSettings settings) throws ExecutionException {
        if (ProgramRunner.getRunner(executor.getId(), settings.getConfiguration()) == null)
            throw new ExecutionException("Cannot find runner for " + settings.getName());
        return new ExecutionEnvironmentBuilder(executor, settings);
    }

    /**
     * The platform's builder has setters such as runner and contentToReuse; this one always looks
     * the runner up again.
     */
    public ExecutionEnvironment build() {
        return new ExecutionEnvironment(executor, ProgramRunner.getRunner(executor.getId(), settings.getConfiguration()), settings,
                settings.getConfiguration(), settings.getConfiguration().getProject());
    }
}
