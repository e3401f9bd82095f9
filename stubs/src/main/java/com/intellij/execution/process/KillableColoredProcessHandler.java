// Stands in for the IntelliJ Platform's KillableColoredProcessHandler: an OS process handler whose Stop kills the process.
package com.intellij.execution.process;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import java.io.IOException;

public class KillableColoredProcessHandler extends OSProcessHandler {
    public KillableColoredProcessHandler(GeneralCommandLine commandLine) throws ExecutionException {
        super(start(commandLine), commandLine.getCommandLineString());
    }

    private static Process start(GeneralCommandLine commandLine) throws ExecutionException {
        try {
            return commandLine.createProcess();
        } catch (IOException e) {
            throw new ExecutionException("Cannot run program \"" + commandLine.getExePath() + "\": " + e.getMessage(), e);
        }
    }
}
