// Stands in for the IntelliJ Platform's BasicProgramRunner: the platform's Run runner, which executes the state and shows its console.
package com.intellij.execution.runners;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.ExecutionResult;
import com.intellij.execution.configurations.RunProfile;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.configurations.RunnerSettings;
import com.intellij.execution.executors.DefaultRunExecutor;
import com.intellij.execution.ui.RunContentDescriptor;

public class BasicProgramRunner extends GenericProgramRunner<RunnerSettings> {
    @Override public String getRunnerId() { return "Basic"; }

    @Override public boolean canRun(String executorId, RunProfile profile) { return DefaultRunExecutor.EXECUTOR_ID.equals(executorId); }

    @Override
    protected RunContentDescriptor doExecute(RunProfileState state, ExecutionEnvironment environment) throws ExecutionException {
        ExecutionResult result = state.execute(environment.getExecutor(), this);
        if (result == null) return null;
        result.getProcessHandler().startNotify();
        return new RunContentDescriptor(result.getExecutionConsole(), result.getProcessHandler(), result.getExecutionConsole().getComponent(), environment.getRunProfile().getName());
    }
}
