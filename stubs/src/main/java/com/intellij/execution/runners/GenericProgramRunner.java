// Stands in for the IntelliJ Platform's GenericProgramRunner: gets the profile's state, then the runner's doExecute.
package com.intellij.execution.runners;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.ExecutionManager;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.configurations.RunnerSettings;
import com.intellij.execution.ui.RunContentDescriptor;

public abstract class GenericProgramRunner<S extends RunnerSettings> implements ProgramRunner<S> {
    @Override
    public void execute(ExecutionEnvironment environment) throws ExecutionException {
        // Runs at once on the caller's thread; the platform's runner hands the start to
        // ExecutionManager, which first runs before-launch tasks.
        RunProfileState state = environment.getState();
        if (state == null) return;
        RunContentDescriptor descriptor = doExecute(state, environment);
        ExecutionManager.getInstance(environment.getProject()).contentStarted(environment, descriptor);
    }

    protected RunContentDescriptor doExecute(RunProfileState state, ExecutionEnvironment environment) throws ExecutionException {
        return null;
    }
}
