// Stands in for the IntelliJ Platform's ExecutionResult: a started run's console and process.
package com.intellij.execution;

import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.ui.ConsoleView;

public interface ExecutionResult {
    ConsoleView getExecutionConsole();

    ProcessHandler getProcessHandler();
}
