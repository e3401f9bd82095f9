// Stands in for the IntelliJ Platform's ProgramRunner (extension com.intellij.programRunner): runs a profile under an executor.
package com.intellij.execution.runners;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.RunProfile;
import com.intellij.execution.configurations.RunnerSettings;
import com.intellij.openapi.extensions.ExtensionPointName;

public interface ProgramRunner<S extends RunnerSettings> {
    ExtensionPointName<ProgramRunner<?>> PROGRAM_RUNNER_EP = ExtensionPointName.create("com.intellij.programRunner");

    String getRunnerId();

    boolean canRun(String executorId, RunProfile profile);

    void execute(ExecutionEnvironment environment) throws ExecutionException;

    /** The first registered runner that can run the profile, else the platform's own. */
    static ProgramRunner<?> getRunner(String executorId, RunProfile profile) {
        for (ProgramRunner<?> runner : PROGRAM_RUNNER_EP.getExtensionList())
            if (runner.canRun(executorId, profile)) return runner;
        BasicProgramRunner basic = new BasicProgramRunner();
        return basic.canRun(executorId, profile) ? basic : null;
    }
}
