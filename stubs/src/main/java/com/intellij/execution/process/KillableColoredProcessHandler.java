// Stands in for the IntelliJ Platform's KillableColoredProcessHandler: an OS process handler whose Stop kills the process.
package com.intellij.execution.process;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;

public class KillableColoredProcessHandler extends OSProcessHandler {
    public KillableColoredProcessHandler(GeneralCommandLine commandLine) throws ExecutionException { super(commandLine); }
}
